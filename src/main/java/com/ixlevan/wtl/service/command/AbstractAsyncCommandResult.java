/*
 * Gives default handlers for the outcome of an asynchronous command: local success, local failure,
 * a remote SIP status code and a call-control response. Each handler only writes verbose log lines
 * between start and stop markers, so a subclass need override only the callbacks it cares about.
 */
package com.ixlevan.wtl.service.command;

import com.ixlevan.wtl.client.Logger;

abstract class AbstractAsyncCommandResult {
    /** 
     * Local operation success 来自本地运行结果
     */
    public void onLocalSuccess() {
        Logger.v("onLocalSuccess start");
        Logger.v("AbstractAsyncCommandResult result success");
        Logger.v("onLocalSuccess stop");
    }

    /** 
     * Local operation fail 来自本地运行结果
     * @param reason
     */
    public void onLocalFailed(String reason) {
        Logger.v("onLocalFailed start");
        Logger.v(String.format("AbstractAsyncCommandResult result failed: %s", reason));
        Logger.v("onLocalFailed stop");
    }
    
    /** 远端sip响应状态码*/ 
    public void onRemoteResult(int code) {
        Logger.v("onRemoteResult start");
        // Only exactly 200 counts as SUCCESS. Any other code, such as 202 or 486, is labelled
        // FAILURE.
        String msg = code == 200 ? "SUCCESS" : "FAILURE";
        Logger.v(String.format("AbstractAsyncCommandResult remote sip response: %d %s", code, msg));
        Logger.v("onRemoteResult stop");
    }

    public void onCallControlResult(
            String command, final int code, String description,
            String parkedExt, String flipIsSucc, String RemoteBusy) {
        Logger.v("onCallControlResult start");
        Logger.v(String.format("AbstractAsyncCommandResult call control response, command:%s, code:%d, desc:%s, parkExt:%s, FlipTarget:%s"
                , command, code, description, parkedExt, flipIsSucc));
        Logger.v("onCallControlResult stop");
    }
    
    
    
}
