/*
 * Holds one entry of an error list decoded with Gson, pairing an error code with its message text.
 */
package com.ixlevan.android.model.errorResponce;

import com.google.gson.annotations.SerializedName;

public class ErrorDescription {
    /**
     * Both keys match the field names; absent keys leave the field null.
     */
    @SerializedName("errorCode")
    public String errorCode;

    @SerializedName("message")
    public String message;
}
