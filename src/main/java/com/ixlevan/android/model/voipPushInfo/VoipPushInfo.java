/*
 * Top-level holder for an int enable value, an int Id and an array of Versions. Unset ints read as
 * 0 and the array reads as null.
 */
package com.ixlevan.android.model.voipPushInfo;

public class VoipPushInfo {

    int enable;
    int Id;
    Versions[] versions;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public Versions[] getVersions() {
        return versions;
    }

    public void setVersions(Versions[] versions) {
        this.versions = versions;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }
}
