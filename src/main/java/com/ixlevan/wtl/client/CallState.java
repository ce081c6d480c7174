package com.ixlevan.wtl.client;

/**
 * States of a call, in the order a call passes through them: created, ringing, media routed,
 * talking, then finished (hung up here) or terminated (ended by the other side or the stack).
 */
public enum CallState {
    INITIAL,
    IN_PROGRESS,
    MEDIA_ROUTED,
    TALK,
    FINISHED,
    TERMINATED
}
