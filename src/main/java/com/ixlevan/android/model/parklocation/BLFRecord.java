/*
 * Wraps one monitored extension (id, uri, extension number and type), reached through
 * getExtension(), which is null when the record carried none.
 */
package com.ixlevan.android.model.parklocation;

/**
 * One entry of the BLF (busy lamp field) list.
 */
public class BLFRecord {
    private Extension extension;

    public Extension getExtension() {
        return extension;
    }

    /** The monitored extension. */
    public static class Extension {
        /**
         * All four are Strings, the extension number included, so it is kept exactly as given.
         */
        private String id;
        private String uri;
        private String extensionNumber;
        private String type;

        public String getId() {
            return id;
        }

        public String getUri() {
            return uri;
        }

        public String getExtensionNumber() {
            return extensionNumber;
        }

        public String getType() {
            return type;
        }
    }
}
