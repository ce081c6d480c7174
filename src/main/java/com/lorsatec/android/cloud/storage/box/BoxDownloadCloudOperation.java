/*
 * Downloads one Box file into a local file on a background AsyncTask and reports the result once
 * to a CloudFile.FileTransferListener. The constructor resolves the account and its storage
 * handler, and execute checks link state and file type before building an authenticated client.
 * The worker first reads the file's metadata so the size is known, then starts the download. The
 * download callbacks turn byte counts into throttled percentages posted on the handler. Every
 * outcome goes through complete, which clears active so that only the first result reaches the
 * listener, and none does once cancel has set its flag.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class BoxDownloadCloudOperation implements CloudOperation {

  /**
   * Starts true and is cleared by complete; isRunning returns it, and complete drops any result
   * that arrives after it is false.
   */
  private boolean active = true;
  /**
   * Set by cancel; complete then reports nothing, and the next progress callback runs onCanceled
   * instead of notifying.
   */
  private boolean canceled;

  private BoxCloudFile cloudFile;
  private File localFile;
  private CloudFile.FileTransferListener listener;
  private BoxCloudAccount account;

  /**
   * Taken from the account's storage; progress updates and completions with handler=true are
   * posted on it.
   */
  private Handler handler;
  /**
   * Set when the constructor could not resolve the account or handler, so that execute reports
   * INVALID_STATE_ERROR at once.
   */
  private boolean failed;
  /**
   * Together with lastNotifyTime, holds the last percentage posted to the listener so that
   * progress updates can be throttled.
   */
  private int lastPercent;
  private long lastNotifyTime;



  BoxDownloadCloudOperation(BoxCloudFile cloudFile, File localFile, CloudFile.FileTransferListener listener) {
    this.cloudFile = cloudFile;
    this.localFile = localFile;
    this.listener = listener;

    // The cast or the storage lookup may throw; any throwable leaves both fields null, so the
    // failure is reported by execute rather than thrown from the constructor.
    try {
      this.account = (BoxCloudAccount)cloudFile.getAccount();
      this.handler = this.account.getBoxStorage().getHandler();
    }
    catch(Throwable ignored) {
      this.account = null;
      this.handler = null;
    }

    if (this.account == null || this.handler == null) {
      this.failed = true;
    }
  }

  void execute() {
    Logger3.debug("[RC]BoxDownloadCloudOperation", "execute : " + cloudFile.toString());
    // Reported with handler=false, so the listener runs on the calling thread, because the handler
    // may be null here.
    if (this.failed) {
      this.complete(false, CloudStorageResult.INVALID_STATE_ERROR);
      return;
    }
    if (this.active && !this.canceled) {
      if (!account.isLinked()) {
        complete(true, CloudStorageResult.NOT_LINKED);
        return;
      }
      
      // Folders cannot be downloaded and are reported as INTERNAL_ERROR.
      if (cloudFile.isFolder()) {
        complete(true, CloudStorageResult.INTERNAL_ERROR);
        return;
      }

      try {
        BoxOAuthToken accountAuthToken = account.getToken();
        if (accountAuthToken != null) {
          final BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
          client.authenticate(accountAuthToken);
          client.setConnectionTimeOut(10000);
          // All network calls run in doInBackground; every outcome is reported through complete,
          // and the returned Boolean is not read.
          new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              try
              {
                
                // The size is stored on cloudFile before the download starts, because onProgress
                // computes percentages from it.
                BoxFile boxFile = client.getFilesManager().getFile("" + cloudFile.boxId, null);
                cloudFile.size = boxFile.getSize().longValue();
                client.getFilesManager().downloadFile("" + cloudFile.boxId, localFile, new IFileTransferListener() {
                  @Override
                  public void onIOException(IOException e) {
                    // An I/O failure during the transfer is reported as NETWORK_CONNECTION_ERROR.
                    complete(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                  }

                  @Override
                  public void onComplete(boolean status) {
                    if (!active || canceled) {
                      Logger3.debug("[RC]BoxDownloadCloudOperation", "onComplete : canceled : status " + status);
                      return;
                    }
                    if (status) {
                      complete(true, CloudStorageResult.OK);
                      return;
                    }

                    Logger3.debug("[RC]BoxDownloadCloudOperation", "onComplete : failed");
                    // A transfer that ends with status false is reported as NOT_FOUND.
                    complete(true, CloudStorageResult.NOT_FOUND);
                  }

                  @Override
                  public void onProgress(long l) {
                    // After cancel, the next progress callback runs onCanceled, which interrupts
                    // the worker thread; its complete call then does nothing, because canceled is
                    // already set.
                    if (!active || canceled) {
                      Logger3.debug("[RC]BoxDownloadCloudOperation", "onProgress : but canceled");
                      try {
                        onCanceled();
                      }
                      catch(Throwable thr) {
                        Logger3.debug("[RC]BoxDownloadCloudOperation", "onProgress : canceled : cancel : error : " + thr. toString());
                      }
                      return;
                    }

                    try {

                      // clamp the transferred byte count to [0, file size]
                      long transferred = l;
                      if (transferred < 0 ) {
                        transferred = 0;
                      }
                      if (transferred > cloudFile.getSize()) {
                        transferred = cloudFile.getSize();
                      }

                      int percent;
                      // Example: with a size of 2,000,000 and 500,000 bytes moved, the percentage
                      // is 500,000*100/2,000,000 = 25. When the size is 0 or below but some bytes
                      // have moved, a fixed 40 is reported instead.
                      if (transferred > 0) {
                        final long length = cloudFile.getSize();
                        if (length > 0) {
                          percent = (int) (((transferred > length) ? cloudFile.getSize() : transferred) * 100 / length);
                        }
                        else {
                          percent = 40;
                        }
                      }
                      else {
                        percent = 0;
                      }

                      long nowTime = SystemClock.elapsedRealtime();
                      // Notifies only when at least 1000 ms have passed and the percentage has
                      // changed. Example: if the last post was at 0 ms with 20%, then 25% at 1500
                      // ms is posted, while 30% at 1800 ms is only logged.
                      boolean shouldNotify = (nowTime - lastNotifyTime >= 1000L);
                      if (shouldNotify) {
                        if (lastPercent != percent) {
                          lastPercent = percent;
                          lastNotifyTime = nowTime;
                        }
                        else {
                          shouldNotify = false;
                        }
                      }

                      if (shouldNotify) {
                        Logger3.debug("[RC]BoxDownloadCloudOperation", "onProgress : " + FileUtils.formatFileSize(l) + "; " + percent + "%; notify");
                        if (handler != null) {
                          // Copied into a final local so the posted Runnable sees this call's
                          // value.
                          final int percentToPost = percent;
                          handler.post(new Runnable() {
                            @Override
                            public void run() {
                              listener.onProgress(cloudFile, localFile, percentToPost);
                            }
                          });
                        }
                      }
                      else {
                        Logger3.debug("[RC]BoxDownloadCloudOperation", "onProgress : " + FileUtils.formatFileSize(l) + "; " + percent + "%");
                      }
                    }
                    catch(Throwable thr) {
                      Logger3.errorWithStack("[RC]BoxDownloadCloudOperation", "onProgress : error : " + thr.toString(), thr);
                    }
                  }

                  @Override
                  public void onCanceled() {
                    try {
                      // complete runs without the handler and reports CANCELED only if cancel was
                      // never called, because complete ignores every result once canceled is set.
                      Thread.currentThread().interrupt();
                      complete(false, CloudStorageResult.CANCELED);
                    }
                    catch(Exception ignored) {
                    }
                  }
                }, null);
              }
              catch (AuthFatalFailureException ex) {
                // A fatal auth failure removes the account from storage before reporting
                // UNAUTHORIZED.
                Logger3.error("[RC]BoxDownloadCloudOperation", "onProgress : error : " + ex.getCause());
                if (account != null) {
                  account.removeFromStorage();
                }
                complete(true, CloudStorageResult.UNAUTHORIZED);
              }
              catch (Exception ex) {
                Logger3.error("[RC]BoxDownloadCloudOperation", "onProgress : error : " + ex.getCause());
                // A server 404 becomes NOT_FOUND; every other exception is reported as
                // NETWORK_CONNECTION_ERROR.
                if (ex instanceof BoxServerException) {
                  if( ((BoxServerException)ex).getStatusCode() == 404 ) {
                    complete(true, CloudStorageResult.NOT_FOUND);
                  }
                  else {
                    complete(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                  }
                }
                else {
                  complete(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                }
              }
              return true;
            }
          }.execute();
        }
        else {
          Logger3.error("[RC]BoxDownloadCloudOperation", "execute : error : accountAuthToken is null  ");
          complete(true, CloudStorageResult.INTERNAL_ERROR);
        }
      }
      catch(Throwable thr) {
        Logger3.errorWithStack("[RC]BoxDownloadCloudOperation", "execute : error : " + thr.toString(), thr);
        complete(true, CloudStorageResult.INTERNAL_ERROR);
      }
    }
  }


  /**
   * The handler argument selects between posting to the stored Handler and calling the listener on
   * the current thread.
   */
  private void complete(boolean handler,final CloudStorageResult result) {

    Logger3.debug("[RC]BoxDownloadCloudOperation", "onCompletion : result " + result.name());

    // This guard lets only the first result through, and none at all after cancel.
    if (!this.active || this.canceled) {
      return;
    }

    this.active = false;

    // When handler=true but no Handler is stored, active is still cleared and the listener is not
    // called.
    if (handler) {
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              listener.onComplete(cloudFile, localFile, result);
            }
            catch (Throwable thr) {
              Logger3.debugWithException("[RC]BoxDownloadCloudOperation", "onCompletion : error : " + thr.toString(), thr);
            }
          }
        });
      }
    }
    else {
      try {
        this.listener.onComplete(this.cloudFile, this.localFile, result);
      }
      catch (Throwable thr) {
        Logger3.debugWithException("[RC]BoxDownloadCloudOperation", "onCompletion : error : " + thr.toString(), thr);
      }
    }
  }

  @Override
  public boolean isRunning() {
    return this.active;
  }

  @Override
  public void cancel() {
    // Only sets the flag and logs it the first time; the transfer itself stops only when a
    // callback checks the flag.
    if (!this.canceled) {
      this.canceled = true;
      Logger3.debug("[RC]BoxDownloadCloudOperation", "cancel : " + cloudFile.toString());
    }
  }
}
