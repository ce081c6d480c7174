/*
 * Lists the items of one Box folder and delivers them as BoxCloudFile entries to a
 * CloudFile.TreeListener. When no folder is given, the root folder (id 0) is listed. execute
 * checks the link state, then an AsyncTask fetches every page of items in the background and
 * converts them on onPostExecute. Fetch errors are reported from the worker through complete and
 * posted on the handler, while success is reported directly from handleItems. complete clears
 * active, so the listener gets at most one result and none after cancel.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class BoxGetTreeCloudOperation implements CloudOperation {

  private boolean active = true;
  private boolean canceled;

  private Handler handler;
  private BoxCloudAccount account;
  private CloudFile.TreeListener treeListener;
  private BoxCloudFile cloudFile;

  /**
   * Reads the handler from account, so account must not be null.
   */
  BoxGetTreeCloudOperation(BoxCloudFile cloudFile, CloudFile.TreeListener treeListener, BoxCloudAccount account) {
    this.cloudFile = cloudFile;
    this.account = account;
    this.treeListener = treeListener;
    this.handler = account.getBoxStorage().getHandler();

    // A null folder is replaced by a synthetic root entry with boxId 0, named "Box", so that the
    // listener always receives a parent.
    if (this.cloudFile == null){
      this.cloudFile = new BoxCloudFile();
      this.cloudFile.boxId = 0;
      this.cloudFile.folder = true;
      this.cloudFile.account = account;
      this.cloudFile.name = "Box";
      this.cloudFile.extension = "";
      this.cloudFile.mimeType = "";
    }
  }

  void execute() {
    Logger3.debug("[RC]BoxGetTreeCloudOperation", "execute : " + cloudFile);
    // An operation that has already completed or been canceled does nothing and never notifies.
    if (!this.active || this.canceled) {
      return;
    }

    if (!account.isLinked()) {
      complete(true, CloudStorageResult.NOT_LINKED, null);
      return;
    }

    new AsyncTask<ObjectUtils.Null, ObjectUtils.Null, BoxAndroidCollection>() {

      @Override
      protected BoxAndroidCollection doInBackground(ObjectUtils.Null... params) { return fetchItems(params);
      }

      // onPostExecute runs on the main thread, so the listener is called there when complete is
      // called with handler=false.
      @Override
      protected void onPostExecute(BoxAndroidCollection result) { handleItems(result); }

      protected BoxAndroidCollection fetchItems(ObjectUtils.Null... params) { 

        BoxAndroidCollection boxFolder = null;
        try {
          BoxOAuthToken accountAuthToken = account.getToken();
          if (accountAuthToken != null) {
            BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
            client.authenticate(accountAuthToken);
            client.setConnectionTimeOut(10000);

            // Only name, size and modified_at are requested for each item.
            List<String> fields = new ArrayList<String>();
            fields.add("name");
            fields.add("size");
            fields.add("modified_at");

            // The first page holds up to 1000 items starting at offset 0.
            BoxFolderRequestObject requestObject = (BoxFolderRequestObject) BoxFolderRequestObject.getFolderItemsRequestObject(1000,0).addFields(fields);

            boxFolder = (BoxAndroidCollection) client.getFoldersManager().getFolderItems(String.valueOf(cloudFile.boxId), requestObject);

            int pos = boxFolder.getEntries().size();

            // fetch the remaining pages of folder items
            while (pos < boxFolder.getTotalCount()) {
              BoxFolderRequestObject fillRequestObject = (BoxFolderRequestObject) BoxFolderRequestObject.getFolderItemsRequestObject(1000, pos).addFields(fields);

              BoxAndroidCollection fillRes = (BoxAndroidCollection) client.getFoldersManager().getFolderItems(String.valueOf(cloudFile.boxId), fillRequestObject);
              boxFolder.getEntries().addAll(fillRes.getEntries());

              pos = boxFolder.getEntries().size();
            }

            return boxFolder;
          }
          else {
            Logger3.error("[RC]BoxGetTreeCloudOperation", "execute : error : accountAuthToken null ");
            // After UNAUTHORIZED is reported, null is returned, so the complete call in
            // handleItems does nothing because active is already false.
            complete(true, CloudStorageResult.UNAUTHORIZED, null);
          }
        }
        catch (com.box.a.b.a_2 | BoxServerException ex) {
          // Failures in the listed exception types are reported as NETWORK_CONNECTION_ERROR.
          complete(true, CloudStorageResult.NETWORK_CONNECTION_ERROR, null);
        }
        catch (AuthFatalFailureException ex) {
          // A fatal auth failure removes the account from storage before reporting UNAUTHORIZED.
          if (account != null) {
            account.removeFromStorage();
          }
          complete(true, CloudStorageResult.UNAUTHORIZED, null);
        }
        catch (Throwable thr) {
          Logger3.errorWithStack("[RC]BoxGetTreeCloudOperation", "execute : error : " + thr.toString(), thr);
          complete(true, CloudStorageResult.INTERNAL_ERROR, null);
        }

        // A null result reaches handleItems, whose INTERNAL_ERROR report does nothing when an
        // error was already reported here.
        return null;
      }

      protected void handleItems(BoxAndroidCollection items) {

        ArrayList<CloudFile> files = new ArrayList<CloudFile>();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        if (items != null) {

          // Entries that are neither files nor folders are skipped.
          for (BoxTypedObject it : items.getEntries()) {
            if (it instanceof BoxAndroidFile) {
              BoxAndroidFile boxFile = (BoxAndroidFile) it;
              BoxCloudFile cloudFile = new BoxCloudFile();
              cloudFile.account = account;
              cloudFile.boxId = Long.parseLong(boxFile.getId());
              cloudFile.name = boxFile.getName();
              String extension = null;
              String mimeType = null;

              if (!TextUtils.isEmpty(cloudFile.name)) {
                // Spaces are encoded so the name is passed to getFileExtensionFromUrl in URL form.
                extension = MimeTypeMap.getFileExtensionFromUrl(cloudFile.name.replace(" ", "%20"));
                if (extension != null) {
                  extension = extension.toLowerCase();
                  mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                }
              }

              // Falls back to the text after the last dot, if at least one character follows it.
              // For example, "report.final.PDF" gives "pdf", while "notes." gives "".
              if (TextUtils.isEmpty(extension)) {
                int idx = cloudFile.name.lastIndexOf(".");
                if ((idx != -1) && (idx <= cloudFile.name.length() - 2)) {
                  extension = cloudFile.name.substring(idx + 1).toLowerCase();
                }
                else {
                  extension = "";
                }
              }
              // A missing MIME type is stored as an empty string rather than null.
              if (TextUtils.isEmpty(mimeType)) {
                mimeType = "";
              }

              cloudFile.extension = extension;
              cloudFile.mimeType = mimeType;

              if (boxFile.getSize() != null) {
                cloudFile.size = boxFile.getSize().longValue();
              }
              if (boxFile.getModifiedAt() != null) {
                try {
                  // Converts the ISO 8601 timestamp to epoch milliseconds; if parsing fails, the
                  // error is logged and modifiedTime is left unchanged.
                  cloudFile.modifiedTime = (ISO8601DateParser.parse(boxFile.getModifiedAt())).getTime();
                }
                catch (ParseException e) {
                  Logger3.errorWithException("[RC]BoxGetTreeCloudOperation", e.getCause());
                }
              }
              files.add(cloudFile);
            }
            else if (it instanceof BoxAndroidFolder) {
              BoxAndroidFolder boxFolder = (BoxAndroidFolder) it;
              BoxCloudFile cloudFolder = new BoxCloudFile();
              cloudFolder.account = account;
              cloudFolder.folder = true;
              cloudFolder.boxId = Long.parseLong(it.getId());
              cloudFolder.name = boxFolder.getName();

              if (boxFolder.getSize() != null) {
                cloudFolder.size = boxFolder.getSize().longValue();
              }
              if (boxFolder.getModifiedAt() != null) {
                try {
                  cloudFolder.modifiedTime = (ISO8601DateParser.parse(boxFolder.getModifiedAt())).getTime();
                }
                catch (ParseException e) {
                  Logger3.errorWithException("[RC]BoxGetTreeCloudOperation", e.getCause());
                }
              }
              cloudFolder.extension = "";
              cloudFolder.mimeType = "";

              // Each child folder's state is the listed folder's state plus one; for example, 0
              // becomes 1.
              cloudFolder.state = cloudFile.state + 1;
              files.add(cloudFolder);
            }
          }

          // Success is reported on the main thread without posting to the handler.
          complete(false, CloudStorageResult.OK, files);
        }
        else {
          Logger3.error("[RC]BoxGetTreeCloudOperation", "onComplete : boxFolder is null");
          complete(true, CloudStorageResult.INTERNAL_ERROR, null);
        }
      }
    }.execute();
  }

  /**
   * The handler argument selects between posting to the stored Handler and calling the tree
   * listener on the current thread.
   */
  private void complete(boolean handler, final CloudStorageResult result, final List<CloudFile> list) {

    Logger3.debug("[RC]BoxGetTreeCloudOperation", "onCompletion : result " + result.name());

    if (!this.active  || this.canceled) {
      return;
    }

    this.active = false;

    if (handler) {
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              treeListener.onTreeLoaded(account, result, cloudFile, list);
            } catch (Throwable thr) {
              Logger3.debugWithException("[RC]BoxGetTreeCloudOperation", "onGetTree : error : " + thr.toString(), thr);
            }
          }
        });
      }
    }
    else {
      try {
        this.treeListener.onTreeLoaded(this.account, result, cloudFile, list);
      } catch (Throwable thr) {
        Logger3.debugWithException("[RC]BoxGetTreeCloudOperation", "onGetTree : error : " + thr.toString(), thr);
      }
    }
  }

  @Override
  public boolean isRunning() {
    return this.active;
  }

  @Override
  public void cancel() {
    // Only sets the flag; a fetch already in progress keeps running, but complete drops its
    // result.
    this.canceled = true;
  }
}
