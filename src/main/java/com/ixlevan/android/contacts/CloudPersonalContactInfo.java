package com.ixlevan.android.contacts;

/**
 * A contact of the server's personal address book, as Gson reads and writes it.
 */
public class CloudPersonalContactInfo {

    /** A postal address of the contact. */
    public static class AddressInfo {
        public String street;
        public String city;
        public String state;
        public String zip;
        public String country;
    }

    public long id;
    /** "Alive", or "Deleted" in an incremental sync. */
    public String availability;
    public String firstName;
    public String middleName;
    public String lastName;
    public String nickName;
    public String company;
    public String jobTitle;
    public String email;
    public String email2;
    public String email3;
    public String birthday;
    public String webPage;
    public String notes;
    public String homePhone;
    public String homePhone2;
    public String businessPhone;
    public String businessPhone2;
    public String mobilePhone;
    public String businessFax;
    public String companyPhone;
    public String assistantPhone;
    public String carPhone;
    public String otherPhone;
    public String otherFax;
    public String callbackPhone;
    public AddressInfo homeAddress;
    public AddressInfo businessAddress;
    public AddressInfo otherAddress;
}
