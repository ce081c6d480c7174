/*
 * Orders ConversationKey objects by status, then message id, then conversation id, all ascending,
 * and the first key that differs decides. The raw compare casts both arguments, so any other type
 * throws ClassCastException.
 */
package com.ixlevan.android.messages;

import java.util.Comparator;

public class MessageItemComparator implements Comparator {

  @Override public int compare(Object lhs, Object rhs) {
    return compareItems((ConversationKey) lhs, (ConversationKey) rhs);
  }

  public int compareItems(ConversationKey leftHand, ConversationKey rightHand) {
    // For example, equal statuses with message ids 5 and 9 give -1.
    if (leftHand.getStatus() != rightHand.getStatus()) {
      return leftHand.getStatus() > rightHand.getStatus() ? 1 : -1;
    } else if (leftHand.getMessageId() != rightHand.getMessageId()) {
      return leftHand.getMessageId() > rightHand.getMessageId() ? 1 : -1;
    } else if (leftHand.getConversationId() != rightHand.getConversationId()) {
      return leftHand.getConversationId() > rightHand.getConversationId() ? 1 : -1;
    } else {
      return 0;
    }
  }
}
