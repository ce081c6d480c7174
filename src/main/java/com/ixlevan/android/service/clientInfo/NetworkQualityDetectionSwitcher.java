/*
 * Plain holder for a network quality detection switch. It has an int enable flag and a list of
 * Version entries. Each Version has a version string, a from/to version range and a list of CID
 * entries, and each CID lists MID entries, each with a name. Members are getters and setters only,
 * with no checks or defaults.
 */
package com.ixlevan.android.service.clientInfo;

import java.util.List;

public class NetworkQualityDetectionSwitcher {
    /**
     * Package-private, so classes in this package can read or set it directly; no range or meaning
     * is checked here.
     */
    int enable;
    List<Version> versions;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<Version> getVersions() {
        return versions;
    }

    public void setVersions(List<Version> versions) {
        this.versions = versions;
    }

    /**
     * Version, CID and MID are non-static inner classes, so Java code creating one needs an
     * instance of the enclosing class.
     */
    class Version {
        String version;
        String availableVersionFrom;
        String availableVersionTo;
        List<CID> CIDs;

        public void setVersion(String version) {
            this.version = version;
        }

        public void setAvailableVersionFrom(String availableVersionFrom) {
            this.availableVersionFrom = availableVersionFrom;
        }

        public void setAvailableVersionTo(String availableVersionTo) {
            this.availableVersionTo = availableVersionTo;
        }

        public void setCIDs(List<CID> CIDs) {
            this.CIDs = CIDs;
        }

        public String getVersion() {
            return version;
        }

        public String getAvailableVersionFrom() {
            return availableVersionFrom;
        }

        public String getAvailableVersionTo() {
            return availableVersionTo;
        }

        public List<CID> getCIDs() {
            return CIDs;
        }

        class CID{
            String CID;
            List<MID> MIDs;

            public void setCID(String CID) {
                this.CID = CID;
            }

            public void setMIDs(List<MID> MIDs) {
                this.MIDs = MIDs;
            }

            public String getCID() {
                return CID;
            }

            public List<MID> getMIDs() {
                return MIDs;
            }

            /**
             * Name and MID are independent strings; nothing here checks them or links them.
             */
            class MID{
                String Name;
                String MID;

                public void setName(String name) {
                    Name = name;
                }

                public void setMID(String MID) {
                    this.MID = MID;
                }

                public String getName() {
                    return Name;
                }

                public String getMID() {
                    return MID;
                }
            }
        }
    }
}
