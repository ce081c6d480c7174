/*
 * Holds a process-wide static map from integer keys to callback objects, so that a parcelled
 * command can find its callback again.
 */
package com.ixlevan.wtl.service.command;

import java.util.HashMap;
import java.util.Map;

class CommandHandlerSrore {
    static final Map<Integer, Object> handlers = new HashMap<Integer, Object>();
    
    private static void onLocalSuccess(long callId) {
        
    }
    private static void onLocalFailed(long callId, String reason) {
        
    }
    private static void onRemoteSuccess(long callId, int code) {
        
    }
}
