/*
 * Holds one company contact as read from contact replies or change events: identity and names,
 * status, a hidden flag, its account, its phone numbers and a profile image. Most fields have both
 * a getter and a setter, so code can also build or edit a contact. eventType has only a getter and
 * is compared with the EVENT_TYPE_ constants at the end of the class. A new object has every
 * reference null and hidden false.
 */
package com.ixlevan.android.model.contact;

import com.ixlevan.android.model.extensioninfo.ProfileImage;
import java.util.List;

/**
 * A company contact (an extension of the federation), also as a change event.
 */
public class FederatedContact {
    private String id;
    /**
     * Set only from outside the class; for a change event it carries the kind of change, to be
     * matched against the EVENT_TYPE_ constants.
     */
    private String eventType;
    private String extensionNumber;
    private String name;
    private String type;
    private String firstName;
    private String lastName;
    private String department;
    private String email;
    private String status;
    private boolean hidden;
    private FederatedContactAccount account;
    /**
     * May be null when never set; setPhoneNumbers stores the given list itself, so later changes
     * to that list show through getPhoneNumbers.
     */
    private List<FederatedContactPhoneNumber> phoneNumbers;
    private ProfileImage profileImage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public void setExtensionNumber(String extensionNumber) {
        this.extensionNumber = extensionNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public FederatedContactAccount getAccount() {
        return account;
    }

    public void setAccount(FederatedContactAccount account) {
        this.account = account;
    }

    public List<FederatedContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<FederatedContactPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public ProfileImage getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(ProfileImage profileImage) {
        this.profileImage = profileImage;
    }

    /**
     * Exact, case-sensitive strings to compare with getEventType(). For example,
     * EVENT_TYPE_DELETE.equals(contact.getEventType()) also works when eventType is null.
     */
    public static final String EVENT_TYPE_CREATE = "Create";
    public static final String EVENT_TYPE_UPDATE = "Update";
    public static final String EVENT_TYPE_DELETE = "Delete";
}
