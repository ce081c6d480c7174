/*
 * Revokes a Box account's OAuth token and reports the outcome once to registered listeners.
 * execute checks state on the calling thread, then runs the revocation in an AsyncTask. Each path
 * past that check ends in finish, which clears active at most once. finish then either posts
 * notifyResult through the storage's Handler or calls it directly on the current thread.
 * notifyResult maps the result, tells the storage when the account counts as unlinked, and passes
 * the result to every listener. The active and canceled flags are read both from the background
 * task and from the caller's thread.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.requests.requestobjects.BoxOAuthRequestObject;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.AppLogger;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

public class BoxUnlinkingOperation implements CloudOperation
{
   /**
    * Taken from the Box storage at construction; finish(true, ...) posts through it, and when it
    * is null those results reach no listener.
    */
   private Handler handler;
   private BoxCloudAccount account;
   private Vector<CloudAccount.AccountResultListener> listeners;
   /**
    * True until finish runs and isRunning reports it; cancel does not clear it.
    */
   private boolean active;
   /**
    * Set by cancel; once true, addListener, execute and finish do nothing, so no listener hears a
    * result, although a revocation already started keeps running.
    */
   private boolean canceled;

   BoxUnlinkingOperation(BoxCloudAccount account)
   {
      this.active = true;
      this.listeners = new Vector();
      this.account = account;
      this.handler = account.getBoxStorage().getHandler();
   }

   void addListener(CloudAccount.AccountResultListener listener)
   {
      // Listeners added after the operation finished or was canceled are ignored, as are nulls and
      // ones already registered (matched by equals).
      if(this.active && !this.canceled && listener != null && !this.listeners.contains(listener))
      {
         this.listeners.add(listener);
      }

   }

   void execute()
   {
      if(SharedState.debugEnabled)
      {
         AppLogger.debug("[RC]BoxUnlinkingCloudOperation", "execute : " + this.account.toString());
      }

      // A finished or canceled operation returns without calling finish, so listeners get nothing;
      // the warning is logged only when debug logging is on.
      if(!this.active || this.canceled)
      {
         if(SharedState.debugEnabled)
         {
            AppLogger.warn("[RC]BoxUnlinkingCloudOperation", "execute : operation is not active : " + this.account.toString());
         }

      }
      else if(!this.account.isLinked())
      {
         AppLogger.warn("[RC]BoxUnlinkingCloudOperation", "execute : account is not linked : " + this.account.toString());
         // Posted through the handler; NOT_LINKED counts as unlinked in notifyResult, so the
         // storage still receives onAccountUnlinked.
         this.finish(true, CloudStorageResult.NOT_LINKED);
      }
      else {
        // revoke the OAuth token at Box in the background
        new AsyncTask() {
          @Override
          protected Object doInBackground(Object[] objects) {
            // The cast holds because execute passes an empty ObjectUtils.Null array.
            return this.revokeAccess((ObjectUtils.Null[])objects);
          }

          protected BoxAndroidCollection revokeAccess(ObjectUtils.Null ... params) {
            try {
              BoxOAuthToken accountAuthToken = account.getToken();
              if(accountAuthToken != null) {
                BoxAndroidClient boxClient = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                // The client is authenticated with the account's stored token before the revoke
                // request is built from that token's access token.
                boxClient.authenticate(accountAuthToken);
                boxClient.setConnectionTimeOut(10000);

                BoxOAuthRequestObject requestObject = BoxOAuthRequestObject.revokeOAuthRequestObject(accountAuthToken.getAccessToken(), "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET");
                boxClient.getOAuthManager().revokeOAuth(requestObject);
                // A cancel during the network call only suppresses the result; the revoke request
                // has already completed.
                if(active && !canceled) {
                  // Passing false makes notifyResult run right here on the background thread, so
                  // listeners are called off the main thread for this result.
                  finish(false, CloudStorageResult.OK);
                } else {
                  AppLogger.verbose("[RC]BoxUnlinkingCloudOperation", "onComplete : canceled");
                }
              } else {
                AppLogger.error("[RC]BoxUnlinkingCloudOperation", "execute : error : accountAuthToken null");
                finish(true, CloudStorageResult.INTERNAL_ERROR);
              }
            } catch(NullPointerException e) {
              // A NullPointerException anywhere in the revocation is reported as OK, so the
              // account is still treated as unlinked.
              finish(false, CloudStorageResult.OK);
            } catch(Throwable throwable) {
              if(account != null && account.unlinkOperation != null) {
                account.unlinkOperation = null;
              }

              AppLogger.errorWithStack("[RC]BoxUnlinkingCloudOperation", "execute : error : " + throwable.toString(), throwable);
              // notifyResult later turns NETWORK_CONNECTION_ERROR into the device's network state
              // or SERVICE_UNAVAILABLE before listeners see it.
              finish(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
            }

            return null;
          }
        }.execute(new ObjectUtils.Null[0]);
      }
   }

   private void finish(boolean bMainThread, final CloudStorageResult result)
   {
      AppLogger.verbose("[RC]BoxUnlinkingCloudOperation", "onCompletion : result " + result.name());
      // This guard makes delivery one-shot: the first finish clears active, so any later call, or
      // any call after cancel, is dropped.
      if(this.active && !this.canceled)
      {
         this.active = false;
         if(bMainThread)
         {
            if(this.handler != null)
            {
               this.handler.post(new Runnable() {
                  public void run()
                  {
                     notifyResult(result);
                  }
               });
            }
         }
         else
         {
            this.notifyResult(result);
         }

      }
   }

   private void notifyResult(CloudStorageResult result)
   {
      // Any of these four results triggers the storage's onAccountUnlinked; other results leave
      // the storage untouched.
      boolean unlinked = result == CloudStorageResult.OK || result == CloudStorageResult.APPLICATION_DISABLED || result == CloudStorageResult.PROVIDER_ERROR || result == CloudStorageResult.NOT_LINKED;
      if(unlinked)
      {
         try
         {
            this.account.getBoxStorage().onAccountUnlinked(this.account);
         }
         catch (Throwable t)
         {
            AppLogger.errorWithStack("[RC]BoxUnlinkingCloudOperation", "onCompletionRoutine : onAccountUnlinked : error : " + t.toString(), t);
         }
      }
      else if (result == CloudStorageResult.NETWORK_CONNECTION_ERROR)
      {
         try
         {
            // Listeners see this network-state result instead of the raw connection error; if the
            // check itself throws, SERVICE_UNAVAILABLE is used.
            CloudStorageResult networkResult = com.lorsatec.android.cloud.storage.CloudStorageManager.checkNetworkState(this.account.getBoxStorage().getContext());
            // with a working network the service itself is reported as unavailable
            if (networkResult == CloudStorageResult.OK)
            {
               networkResult = CloudStorageResult.SERVICE_UNAVAILABLE;
            }
            result = networkResult;
         }
         catch (Throwable t)
         {
            AppLogger.errorWithStack("[RC]BoxUnlinkingCloudOperation", "onCompletionRoutine : error : " + t.toString(), t);
            result = CloudStorageResult.SERVICE_UNAVAILABLE;
         }
      }

      // INTERNAL_ERROR and any other result not mapped above reach listeners unchanged.
      if(this.listeners != null && !this.listeners.isEmpty())
      {
         Iterator i = this.listeners.iterator();

         while(i.hasNext())
         {
            CloudAccount.AccountResultListener listener = (CloudAccount.AccountResultListener)i.next();

            // Each listener is called in its own try block, so one that throws does not stop the
            // rest from being called.
            try
            {
               listener.onResult(this.account, result);
            }
            catch (Throwable t)
            {
               AppLogger.debugWithException("[RC]BoxUnlinkingCloudOperation", "onCompletion : onUnlink : error : " + t.toString(), t);
            }
         }
      }

   }

   @Override
   public boolean isRunning()
   {
      return this.active;
   }

   @Override
   public void cancel()
   {
      // Only raises the flag; it neither interrupts the AsyncTask nor notifies listeners.
      if(!this.canceled)
      {
         this.canceled = true;
      }

   }
}
