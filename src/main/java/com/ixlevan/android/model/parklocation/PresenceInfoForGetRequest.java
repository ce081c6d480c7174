package com.ixlevan.android.model.parklocation;

/**
 * Presence info that additionally carries the "extension" property.
 */
public class PresenceInfoForGetRequest extends BasicPresenceInfo {
    /**
     * An Extension instance needs an enclosing BasicPresenceInfo, such as this object.
     */
    private Extension extension;

    public Extension getExtension() {
        return extension;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }
}
