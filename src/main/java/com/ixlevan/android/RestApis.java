/*
 * Thin wrapper over the app's REST services: each method logs and then either looks up a service
 * from ServiceFactory by its class name and triggers it, or calls a static sync helper with the
 * application context. Methods that take a ServiceListener attach it to the service before
 * triggering the work, so results reach the caller through that listener rather than a return
 * value. Most methods that need the application context stop with an error log when it is null.
 * The two static BLF methods can run without an instance, and RestProcedure builds its request
 * queue on top of these calls.
 */
package com.ixlevan.android;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.ixlevan.android.contacts.CloudContactSyncService;
import com.ixlevan.android.blflist.BlfListDataStore;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.account.BusinessHoursRuleService;
import com.ixlevan.android.service.account.GetAccountService;
import com.ixlevan.android.service.account.GetFederatedAccountService;
import com.ixlevan.android.service.account.GetServiceInfoService;
import com.ixlevan.android.service.apiversion.GetApiVersionService;
import com.ixlevan.android.service.sync.SyncCallerIdService;
import com.ixlevan.android.service.sync.SyncDigitalLineService;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.conference.ConferenceService;
import com.ixlevan.android.service.dialingplans.DialingPlansService;
import com.ixlevan.android.service.extensions.ExtensionContactsService;
import com.ixlevan.android.service.blf.BlfListService;
import com.ixlevan.android.service.blf.BlfPresenceRequest;
import com.ixlevan.android.service.permission.PermissionInfoService;
import com.ixlevan.android.service.phone.PhoneDataDownloadService;
import com.ixlevan.android.service.phone.PhoneNumberService;
import com.ixlevan.android.service.specialnumbers.SpecialNumbersService;
import com.ixlevan.android.service.updateextension.AppServiceStarter;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.phoneparser.PhoneParserUtil;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.android.encryption.UserSettings;

import java.util.ArrayList;

public class RestApis
{
  private static String logTag = "[RC]RestAPIs";

  /**
   * No listener is attached here, so the caller gets no report of the outcome; whatever the
   * service does with the result stays inside it.
   */
  public void getServiceInfo()
  {
    Logger2.debug(logTag, "restGetServiceInfo");
    ((GetServiceInfoService)ServiceFactory.getInstance().getService(GetServiceInfoService.class.getName())).fetch();
  }

  public void getExtensionInfo(ServiceListener listener)
  {
    Logger2.debug(logTag, "restGetExtensionInfo");
    AppServiceStarter service = (AppServiceStarter)ServiceFactory.getInstance().getService(AppServiceStarter.class.getName());
    // The listener is attached before start(), so it is in place for any result the run reports.
    service.setListener(listener);
    service.start();
  }

  public void downloadCallerId()
  {
    Logger2.debug(logTag, "downloadCallerId");
    ((SyncCallerIdService)ServiceFactory.getInstance().getService(SyncCallerIdService.class.getName())).downloadCallerId();
  }

  public void updateBusinessHoursRule()
  {
    Logger2.debug(logTag, "updateBusinessHoursRule");
    // Static call with no listener; whether any request is actually made is decided inside
    // updateIfNeeded.
    BusinessHoursRuleService.updateIfNeeded();
  }

  public void getAccount(ServiceListener listener)
  {
    Logger2.debug(logTag, "restGetAccount");
    GetAccountService service = (GetAccountService)ServiceFactory.getInstance().getService(GetAccountService.class.getName());
    service.setListener(listener);
    service.fetch();
  }

  public void getClientInfo(ServiceListener listener)
  {
    Logger2.debug(logTag, "restClientInfo");
    ClientInfoService service = (ClientInfoService)ServiceFactory.getInstance().getService(ClientInfoService.class.getName());
    service.setListener(listener);
    service.fetch();
  }

  public void getPermissions(ServiceListener listener)
  {
    Logger2.debug(logTag, "restPermissions");
    PermissionInfoService service = (PermissionInfoService)ServiceFactory.getInstance().getService(PermissionInfoService.class.getName());
    service.setListener(listener);
    service.refresh();
  }

  public void getSpecialNumber(ServiceListener listener)
  {
    Logger2.debug(logTag, "restSpecialNumber");
    SpecialNumbersService service = (SpecialNumbersService)ServiceFactory.getInstance().getService(SpecialNumbersService.class.getName());
    service.setListener(listener);
    // The application context and the flag true are passed through unchanged to fetch.
    service.fetch(IxleVanApp.getAppContext(), true);
  }

  public void getPhoneNumber(ServiceListener listener)
  {
    Logger2.debug(logTag, "restPhoneNumber");
    PhoneNumberService service = (PhoneNumberService)ServiceFactory.getInstance().getService(PhoneNumberService.class.getName());
    service.setListener(listener);
    service.refresh();
  }

  public void syncCloudContacts()
  {
    Logger2.debug(logTag, "restSyncCloudContacts");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    // Same entry point as syncCloudFavorites; the two methods differ only in the code passed, 102
    // here and 103 there.
    CloudContactSyncService.startSync(context, 102);
  }

  public void syncCloudFavorites()
  {
    Logger2.debug(logTag, "restSyncCloudFavorite");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    CloudContactSyncService.startSync(context, 103);
  }

  public void downloadPhoneDataXml(ServiceListener listener)
  {
    Logger2.debug(logTag, "restDownloadPhoneDataXML");
    PhoneDataDownloadService service = (PhoneDataDownloadService)ServiceFactory.getInstance().getService(PhoneDataDownloadService.class.getName());
    service.setListener(listener);
    // The download target is a temporary path that PhoneParserUtil derives from the application
    // context.
    service.download(PhoneParserUtil.getPhoneDataTempPath(IxleVanApp.getAppContext()));
  }

  public void getApiVersion(ServiceListener listener)
  {
    Logger2.debug(logTag, "restGetApiVersion");
    GetApiVersionService service = (GetApiVersionService)ServiceFactory.getInstance().getService(GetApiVersionService.class.getName());
    service.setListener(listener);
    service.fetch();
  }

  public void getDialingPlansList(ServiceListener listener)
  {
    Logger2.debug(logTag, "restDialingPlansList");
    DialingPlansService service = (DialingPlansService)ServiceFactory.getInstance().getService(DialingPlansService.class.getName());
    service.setListener(listener);
    service.fetch();
  }

  public void getExtensionList()
  {
    Logger2.debug(logTag, "restExtensionList");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    ((ExtensionContactsService)ServiceFactory.getInstance().getService(ExtensionContactsService.class.getName())).sync(context);
  }

  public void getConference()
  {
    Logger2.debug(logTag, "restConference");
    ((ConferenceService)ServiceFactory.getInstance().getService(ConferenceService.class.getName())).fetch();
  }

  public void refreshCallFlipList()
  {
    Logger2.debug(logTag, "restCallFlipList");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    // The current mailbox id scopes both the forwarding check and the update below.
    long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
    // Both conditions must hold; otherwise the method returns without sending any request and
    // without logging why.
    if ((UserInfoUtils.isAvailableOnDevice(context)) && (RcmProviderHelper.isCallForwardingEnabled(context, mailboxId)))
    {
      RestCallFlip.updateCallFlipList(context, mailboxId, false);
      return;
    }
  }

  public void syncCallLog()
  {
    Logger2.debug(logTag, "restCallLogSync");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    // The values 0 and 50 are passed unchanged to CallLogAPI.
    CallLogAPI.getInstance().refreshCallLogAutomatically(context, 0, 50);
  }

  public void refreshBlockedNumbersList()
  {
    Logger2.debug(logTag, "restBlockNumberList");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    // Only the blocked-number list of the currently selected mailbox is refreshed.
    RestBlockedNumbers.updateBlockedNumbersList(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
  }

  /**
   * Static, so it can be called without a RestApis instance.
   */
  public static void syncBlfList()
  {
    Logger2.debug(logTag, "restBLFListRequest");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    ((BlfListService)ServiceFactory.getInstance().getService(BlfListService.class.getName())).refresh(context);
  }

  public static void fetchBlfListPresence()
  {
    Logger3.verbose(logTag, "fetchBLFListPresenceInfo() ");
    Cursor cursor = null;
    try
    {
      // Reads the locally stored BLF extensions; a null or empty cursor leaves the id list empty.
      cursor = BlfListDataStore.getExtensionList(IxleVanApp.getAppContext());
      ArrayList extensionIds = new ArrayList();
      if ((cursor != null) && (cursor.moveToFirst()))
      {
        do
          extensionIds.add(cursor.getString(cursor.getColumnIndex("extension_id")));
        while (cursor.moveToNext());
        cursor.close();
      }
      // Presence is requested in chunks of 30 extension ids
      int chunkCount;
      // Rounds the chunk count up: for 65 ids, 65 % 30 is 5, so the count is 1 + 65 / 30 = 3
      // chunks, while 60 ids give exactly 2.
      if (extensionIds.size() % 30 == 0)
        chunkCount = extensionIds.size() / 30;
      else
        chunkCount = 1 + extensionIds.size() / 30;
      // Reuses the session for the current mailbox and creates one only when none exists; if
      // creation also fails, the method logs error -202 and sends nothing.
      RestSession session = RestSession.get(UserSettings.getInstanceFor(IxleVanApp.getAppContext()).getCurrentMailboxId());
      if (session == null)
      {
        session = RestSession.createSession(UserSettings.getInstanceFor(IxleVanApp.getAppContext()).getCurrentMailboxId());
        if (session == null)
        {
          Logger3.error(logTag, "fetchBLFListPresenceInfo() failed: error -202; Invalid Session State");
          return;
        }
        // Token authorization runs only on a newly created session, not on one that was reused.
        session.authorizeTokensOnly();
      }
      // With no ids the chunk count is 0 and no request is sent, although the session lookup above
      // still happens.
      for (int j = 0; j < chunkCount; j++)
      {
        StringBuilder builder = new StringBuilder();
        // k starts at the first index of chunk j and stops at the chunk end or the list end; for
        // 65 ids and j = 2 it covers indexes 60 to 64.
        int k = 30 * j;
        while ((k < 30 * (j + 1)) && (k < extensionIds.size()))
        {
          builder.append((String)extensionIds.get(k)).append(",");
          k++;
        }
        // Drops the trailing comma. Each chunk holds at least one id because 30 * j < size
        // whenever j < chunkCount, so a comma is always found.
        builder.deleteCharAt(builder.lastIndexOf(","));
        BlfPresenceRequest request = new BlfPresenceRequest(builder.toString());
        // The first failed chunk ends the method, so later chunks are never sent; the request's
        // result code is only logged.
        if (!session.sendRequest(request))
        {
          int result = request.getResult();
          Logger3.error(logTag, "fetchBLFListPresenceInfo() failed: error: " + result);
          return;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception is logged and swallowed, so the caller gets no failure signal.
      Logger3.error(logTag, e.getMessage());
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  public void reloadLoadingMessages()
  {
    Logger2.debug(logTag, "restReloadLoadingMessages");
    Context context = IxleVanApp.getAppContext();
    if (context == null)
    {
      Logger3.error(logTag, "context = null");
      return;
    }
    // In each row, column 0 is the message id and column 1 holds a string whose presence decides
    // whether the transcription status is also reset.
    Cursor cursor = MessagesQuery.queryPendingSync(context);
    try
    {
      if (cursor.moveToFirst())
      {
        do
        {
          long messageId = cursor.getLong(0);
          String str = cursor.getString(1);
          Logger3.info(logTag, "restReloadLoadingMessages, reload unloaded message " + messageId);
          // sync_status is reset to 0 before the body is enqueued again.
          MessageUtils.updateMessageIntField(context, messageId, "sync_status", 0);
          // The transcription sync status is reset only when column 1 is non-empty.
          if (!TextUtils.isEmpty(str))
            MessageUtils.updateTranscriptionSyncStatus(context, messageId, 0);
          // The id is read again from column 0, so it is the same value as messageId.
          MessageHandler.enqueueBody(context, cursor.getLong(0), 1);
        }
        while (cursor.moveToNext());
      }
    }
    finally
    {
      // The cursor is closed only if it is still open.
      if ((cursor != null) && (!cursor.isClosed()))
        cursor.close();
    }
    return;
  }

  public void getFederatedAccount()
  {
    // The federation permission is checked first; without it only a verbose log is written and no
    // request is made.
    if (RcmProviderHelper.isAccountFederationEnabled(IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId()))
    {
      Logger2.debug(logTag, "restFederatedAccount");
      if (IxleVanApp.getAppContext() == null)
      {
        Logger3.error(logTag, "context = null");
        return;
      }
      ((GetFederatedAccountService)ServiceFactory.getInstance().getService(GetFederatedAccountService.class.getName())).fetch();
      return;
    }
    Logger3.verbose(logTag, "No federation permission, skip this API");
  }

  public void startHttpRegistration()
  {
    Logger3.info(logTag, "startHttpReg");
    // The manager is disposed before getInstance, so the activity check below is made on whatever
    // instance getInstance returns after disposal.
    HttpRegistrationManager.dispose();
    HttpRegistrationManager manager = HttpRegistrationManager.getInstance();
    if (!manager.isHttpRegistrationActive())
    {
      // Registration starts only when the VoIP account flag is enabled; otherwise the method
      // returns without logging.
      if (RcmProviderHelper.isVoipAccountFlagEnabled(IxleVanApp.getAppContext()))
      {
        // WtlInstance is initialized first when needed, so registration does not start on an
        // uninitialized instance.
        if (!WtlInstance.isInitialized())
        {
          Logger.d("LoginScreen: Initialize WTLInstance before start HttpRegistrationService");
          WtlInstance.initialize(IxleVanApp.getAppContext(), false);
        }
        Logger3.info(logTag, "startHttpReg : HTTP Registration");
        manager.startHttpRegistration();
      }
      return;
    }
    Logger3.verbose(logTag, "http registration already in progress");
  }

  public void downloadDigitalLine(ServiceListener listener)
  {
    Logger2.debug(logTag, "downloadDigitalLine");
    SyncDigitalLineService service = (SyncDigitalLineService)ServiceFactory.getInstance().getService(SyncDigitalLineService.class.getName());
    service.setListener(listener);
    service.fetch();
  }
}
