/*
 * Plain caller-details holder whose four fields start as empty strings, not null.
 */
package com.lorsatec.android.restapi;

public class CallerInfoData {

    public String phoneNumber;
    public String extensionNumber;
    public String location;
    public String name;

    public CallerInfoData() {
        phoneNumber = "";
        extensionNumber = "";
        location = "";
        name = "";
    }
}
