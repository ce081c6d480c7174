package com.ixlevan.android.messages;

/**
 * The messages state kept in memory beside the database: the queued attachment downloads, the
 * newest thread id and the list selections. Cleared when the database is about to be cleared.
 */
public class MessageCache {
    private MessageCache() {
    }

    public static void clear() {
        MessageHandler.clearQueue();
        TextMessageUtils.latestId = 0;
        if (MessageSelectionAdapter.selectedMessages != null) {
            MessageSelectionAdapter.selectedMessages.clear();
        }
        if (MessageSelectionAdapter.selectedItems != null) {
            MessageSelectionAdapter.selectedItems.clear();
        }
        if (MessageAdapter.checkedStates != null) {
            MessageAdapter.checkedStates.clear();
        }
    }
}
