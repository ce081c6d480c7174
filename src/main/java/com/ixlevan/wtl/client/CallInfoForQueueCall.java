package com.ixlevan.wtl.client;

/**
 * The "callInfo" JSON of a queue call push message, read with Gson.
 */
class CallInfoForQueueCall {
    private Item primary;
    private Item additional;

    Item getPrimary() {
        return primary;
    }

    Item getAdditional() {
        return additional;
    }

    static class Item {
        private String type;
        private String value;

        String getType() {
            return type;
        }

        String getValue() {
            return value;
        }
    }
}
