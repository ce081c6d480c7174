/*
 * Holds client properties as nullable strings and serializes them by hand, without a JSON library,
 * into one flat JSON object. Callers fill fields through the setters and then call toJson. Fields
 * that are still null are skipped, and a comma is written only between fields that were actually
 * emitted. Field order in the output is fixed by toJson, not by the order in which setters were
 * called.
 */
package com.lorsatec.android.utils;

public class ClientInfoData {
    String os;
    String manufacturer;
    String osVersion;
    String model;
    String locale;
    String brand;
    String uniqueId;
    String carrier;
    String appId;
    String appVersion;
    String buildNumber;

    public void setOs(String os) {
        this.os = os;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;

    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }


    /**
     * Null is ignored here, so a build number that has been set cannot be cleared. The other
     * setters all accept null.
     */
    public void setBuildNumber(String buildNumber) {
        if (buildNumber != null) {
            this.buildNumber = buildNumber;
        }
    }

    /**
     * Writes a single "key":"value" pair, with both sides quoted and the text copied verbatim
     * without escaping. Nothing is written if the buffer, key or value is null, and this method
     * never adds a separator.
     */
    void appendJsonField(StringBuffer json, String key, String value) {
        if (json != null && key != null && value != null) {
            json.append("\"");
            json.append(key);
            json.append("\"");

            json.append(":");

            json.append("\"");
            json.append(value);
            json.append("\"");
        }
    }

    /**
     * Emits fields in the fixed order os, osVersion, model, locale, manufacturer, brand, uniqueId,
     * carrier, appId, appVersion, buildNumber. needSeperate becomes true after the first emitted
     * field, and every later field is preceded by a comma. For example, with only model and
     * carrier set, the output is { pair , pair }. With every field null, the result is {}.
     */
    String toJson() {
        StringBuffer json = new StringBuffer();
        boolean needSeperate = false;

        json.append("{");

        // 1
        if (os != null) {
            appendJsonField(json, "", os);
            // From this point on, every emitted field needs a leading comma.
            needSeperate = true;
        }

        // 2
        if (osVersion != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", osVersion);
            needSeperate = true;
        }

        // 3
        if (model != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", model);
            needSeperate = true;
        }

        // 4
        if (locale != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", locale);
            needSeperate = true;
        }

        // 5
        if (manufacturer != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", manufacturer);
            needSeperate = true;
        }

        // 6
        if (brand != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", brand);
            needSeperate = true;
        }

        // 7
        if (uniqueId != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", uniqueId);
            needSeperate = true;
        }

        // 8
        if (carrier != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", carrier);
            needSeperate = true;
        }

        // 9
        if (appId != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", appId);
            needSeperate = true;
        }

        // 10
        if (appVersion != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", appVersion);
            needSeperate = true;
        }

        // 11
        if (buildNumber != null) {
            if (needSeperate) {
                json.append(",");
            }
            appendJsonField(json, "", buildNumber);
            needSeperate = true;
        }

        json.append("}");
        return json.toString();
    }
}
