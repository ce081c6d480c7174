/*
 * Reads and changes one call's media state (hold, mute, recording and whether its media route is
 * set up) and sends DTMF. Only setHold takes a listener, an AsyncCommandResult.
 */
package com.ixlevan.wtl.client.media;

import com.ixlevan.wtl.service.command.AsyncCommandResult;

/**
 * Media controls of one call: hold, mute, DTMF and recording.
 */
public interface MediaControls {
    boolean isHold();

    void setHold(boolean newState, AsyncCommandResult listener);

    boolean isMute();

    void setMute(boolean newState);

    void sendDtmf(String dtmf);

    boolean isRecording();

    void setRecording(boolean newState);

    boolean isMediaRouteInitialized();

    void setMediaRouteInitialized(boolean isMediaRouteInitialized);
}
