/*
 * Switches the telephony service into or out of foreground mode and reports completion
 * asynchronously. Each call takes a new request id and registers a one-shot listener that reacts
 * only to that id and then removes itself. Only after that does it send the start or stop command
 * to the service.
 */
package com.ixlevan.wtl.client;

import android.content.Intent;
import android.os.Bundle;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.command.StartForegroundActionCommand;
import com.ixlevan.wtl.service.command.StopForegroundActionCommand;

public class CallingMode {

    public void enable(final OnCallingModeListener listener) {
        // The listener is added before runRequest so that a callback arriving right away is not
        // missed; callbacks for other request ids are ignored.
        final int requestId = WtlInstance.getServiceHelper().createId();
        WtlInstance.getServiceHelper().addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int callbackRequestId, Intent intent, int resultCode, Bundle bundle) {
                if (requestId == callbackRequestId) {
                    if (listener != null) {
                        // The value reported is fixed per method (true here, false in disable),
                        // whatever resultCode the service returned.
                        listener.onComlete(true);
                    }
                    WtlInstance.getServiceHelper().removeListener(this);
                }
            }
        });

        Logger.d("WTL start foreground mode");
        Intent command = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new StartForegroundActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, command);
    }

    public void disable(final OnCallingModeListener listener) {
        final int requestId = WtlInstance.getServiceHelper().createId();
        WtlInstance.getServiceHelper().addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int callbackRequestId, Intent intent, int resultCode, Bundle bundle) {
                if (requestId == callbackRequestId) {
                    if (listener != null) {
                        listener.onComlete(false);
                    }
                    WtlInstance.getServiceHelper().removeListener(this);
                }
            }
        });

        Logger.d("WTL stop foreground mode");
        Intent command = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new StopForegroundActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, command);
    }

    public interface OnCallingModeListener {
        void onComlete(boolean isForeground);
    }
}
