/*
 * Keeps one server-side notification subscription in step with a local list of ApiPath event
 * filters. The public request methods post numbered commands to CommandExecuter's handler;
 * onExecutePlatformConnection runs those commands, builds a create, renew, get, delete or
 * filter-change request through createConnection, and sends it on the current mailbox's
 * RestSession. onPlatformConnectionCallback takes the response, stores the subscription, arms an
 * exact renewal alarm and posts 32, 33 or 34 to the handler; failed responses increase
 * failureCount, which onPlatformConnectionTry uses to choose between retrying and giving up.
 * pendingRequestType is set when a request is executed and cleared by the callback or by
 * handleErrorCode, and onSessionChanged and onNetworkChanged do nothing while it is set.
 */
package com.ixlevan.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.restapi.notification.PlfCreateSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfDeletesSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfFilterChangedReq;
import com.lorsatec.android.restapi.notification.PlfGetSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfRenewSubscriptionReq;
import com.lorsatec.android.restapi.notification.PlfSubscribeBaseRequest;
import com.lorsatec.android.restapi.notification.PlfSubscriptionInfo;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.service.gcm.GcmSubscribeService;

import java.util.ArrayList;
import java.util.Iterator;

public class PlatformConnection
{
  /**
   * SystemClock.elapsedRealtime() of the last Active response, in milliseconds; 0 after
   * construction or disconnect().
   */
  private long lastRenewTime = 0;
  private PlfSubscriptionInfo subscriptionInfo;
  private ArrayList<ApiPath> eventFilters;
  /**
   * Request type being executed, or -1 when none is in flight; guards onSessionChanged and
   * onNetworkChanged.
   */
  private int pendingRequestType = -1;
  /**
   * Failed responses since the last reset; onPlatformConnectionTry keeps retrying while this is at
   * most maxFailureCount.
   */
  private int failureCount = 0;
  private int maxFailureCount = 1;
  /**
   * Milliseconds that onPlatformConnectionTry passes as the delay before a retried create.
   */
  private int retryInterval = 10000;
  private Context context = null;

  /**
   * The context is needed to arm and cancel renewal alarms and to find the current mailbox's
   * session; with a null context no alarm is ever set.
   */
  public PlatformConnection(Context context)
  {
    this.context = context;
    eventFilters = new ArrayList<ApiPath>();
  }

  public boolean isSubscriptionValid()
  {
    if (subscriptionInfo != null && subscriptionInfo.isValidate())
    {
      return true;
    }
    return false;
  }

  /**
   * Due once more than 780000 ms (900000 - 120000) have passed since lastRenewTime; with
   * lastRenewTime = 1,000,000 it becomes true only when now exceeds 1,780,000. That matches the
   * 780000 ms delay of the renewal alarm.
   */
  private boolean isRenewalDue()
  {
    long now = SystemClock.elapsedRealtime();
    if (now > (lastRenewTime + 900000L - 120000L))
    {
      return true;
    }
    return false;
  }

  /**
   * Compares the filters the server reported with the local list: a size difference or any server
   * path missing locally counts as changed. Only called after isSubscriptionValid(), because
   * subscriptionInfo is dereferenced unchecked.
   */
  private boolean isFilterChanged()
  {
    ArrayList<ApiPath> paths = subscriptionInfo.getEventFilters();
    if (eventFilters.size() != paths.size())
    {
      return true;
    }

    for (ApiPath path : paths)
    {
      if (false == hasEventFilter(path))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear search using ApiPath.equals.
   */
  private boolean hasEventFilter(ApiPath expected)
  {
    boolean hasRegister = false;
    for (ApiPath path : eventFilters)
    {
      if (expected.equals(path))
      {
        hasRegister = true;
        break;
      }
    }
    if (hasRegister)
    {
      return true;
    }
    return false;
  }

  public int getRetryInterval()
  {
    return retryInterval;
  }

  /**
   * This and the two getters below dereference subscriptionInfo unchecked, so they need a
   * subscription to be held.
   */
  public boolean isEncryptionEnabled()
  {
    return subscriptionInfo.getEncryption();
  }

  public String getEncryptionKey()
  {
    return subscriptionInfo.getEncryptionKey();
  }

  public String getEncryptionAlgorithm()
  {
    return subscriptionInfo.getEncryptionAlgorithm();
  }

  public int getEventFilterCount()
  {
    return eventFilters.size();
  }

  /**
   * Duplicates are skipped, both against existing filters and within the list itself, so
   * eventFilters holds each path once. A null list does nothing. Only the local list changes; the
   * server learns of it through requestChangeEventFilters.
   */
  public void addEventFilters(ArrayList<ApiPath> list)
  {
    PubNubLog.debug("[RC]PlatformConnection", "addSubscriptionFilter: begin");
    if (null != list)
    {
      for (ApiPath s : list)
      {
        if (hasEventFilter(s))
        {
          continue;
        }
        PubNubLog.debug("[RC]PlatformConnection", "add filter:" + s.toString());
        eventFilters.add(s);
      }

      Iterator<ApiPath> iterator = eventFilters.iterator();
      while (iterator.hasNext())
      {
        PubNubLog.debug("[RC]PlatformConnection", "Filters:" + iterator.next().toString());
      }

      PubNubLog.debug("[RC]PlatformConnection", "addSubscriptionFilter: end");
    }
  }

  /**
   * Removes the first equal local entry for each given path; a path that is not held is ignored.
   */
  public void removeEventFilters(ArrayList<ApiPath> list)
  {
    PubNubLog.debug("[RC]PlatformConnection", "removeSubscriptionFilter: begin");
    for (ApiPath s : list)
    {
      for (ApiPath incoming : eventFilters)
      {
        if (s.equals(incoming))
        {
          PubNubLog.debug("[RC]PlatformConnection", "remove filter:" + incoming.toString());
          // The break after remove stops the for-each loop over eventFilters right away, so the
          // changed list is never iterated again.
          eventFilters.remove(incoming);
          break;
        }
      }
    }
    PubNubLog.debug("[RC]PlatformConnection", "removeSubscriptionFilter: end");
  }


  /**
   * Only the local list is cleared; no request reaches the server.
   */
  public void clearEventFilters()
  {
    PubNubLog.debug("[RC]PlatformConnection", "removeAllSubscriptionFitlers");
    for (ApiPath s : eventFilters)
    {
      PubNubLog.debug("[RC]PlatformConnection", "Filters:" + s.toString());
    }
    eventFilters.clear();
  }

  private void setPendingRequestType(int requestType)
  {
    pendingRequestType = requestType;
  }

  /**
   * Names used only in log output; the codes match enqueueRequest's request types, except that 4
   * has no name here.
   */
  private static String getRequestTypeName(int requestType)
  {
    String name = "UNKNOW";
    switch (requestType)
    {
      case 0:
        name = "SUBSCRIPTION";
        break;
      case 1:
        name = "RENEWSUBSCRIPTION";
        break;
      case 2:
        name = "GETSUBSCRIPTION";
        break;
      case 3:
        name = "DELETESUBSCRIPTION";
        break;
    }
    return name;
  }

  /**
   * Converts a request type into a handler command whose arg1 carries the type, either now or
   * after interval milliseconds. Returns with nothing queued when
   * GcmSubscribeService.isGoogleServiceAvailable() is true or the command handler is null.
   */
  private void enqueueRequest(int requestType, long interval)
  {
    if (GcmSubscribeService.isGoogleServiceAvailable())
    {
      PubNubLog.debug("[RC]PlatformConnection", "PubNub should disabled due to GCM can work");
      return;
    }

    PubNubLog.debug("[RC]PlatformConnection", "requestConnection:requst_type=" + requestType);
    Handler commandHandler = CommandExecuter.getInstance().getHandler();
    if (null == commandHandler)
    {
      PubNubLog.debug("[RC]PlatformConnection", "requestConnection:cmd thread occured an exception, handler:null");
      return;
    }
    // maps the request type to the command handler's message code
    int command = -1;
    switch (requestType)
    {
      // Create (0) and filter change (4) cancel the renewal alarm and drop any queued message 1
      // before posting; renew (1) cancels only the alarm.
      case 0:
        cancelRenewSubscription();
        commandHandler.removeMessages(1);
        command = 2;
        break;
      case 1:
        cancelRenewSubscription();
        command = 4;
        break;
      case 2:
        command = 8;
        break;
      case 3:
        command = 10;
        break;
      case 4:
        cancelRenewSubscription();
        commandHandler.removeMessages(1);
        command = 6;
        break;
    }
    // Reached for any request type other than 0 through 4.
    if (-1 == command)
    {
      PubNubLog.debug("[RC]PlatformConnection", "requestConnection: invalidate cmd");
      return;
    }

    // Dropping any earlier queued copy of this command keeps only the newest one, so a repeated
    // request restarts its delay instead of running twice.
    commandHandler.removeMessages(command);
    Message msg = commandHandler.obtainMessage(command);
    // onExecutePlatformConnection reads the request type back from arg1.
    msg.arg1 = requestType;
    if (interval > 0)
    {
      commandHandler.sendMessageDelayed(msg, interval);
    }
    else
    {
      commandHandler.sendMessage(msg);
    }
  }

  public void requestCreateSubscription(long interval)
  {
    PubNubLog.debug("[RC]PlatformConnection", "requestCreateSubscription");
    // Nothing is queued while IboUtils reports a dialing plan selection is required;
    // onExecutePlatformConnection checks the same condition again when the command runs.
    if (IboUtils.isDialingPlanSelectionRequired())
    {
      PubNubLog.debug("[RC]PlatformConnection", "notifications disabled. IBO dialing plan not selected");
    }
    else
    {
      enqueueRequest(0, interval);
    }
  }

  public void requestRenewSubscription(long interval)
  {
    PubNubLog.debug("[RC]PlatformConnection", "requestRenewSubscription");
    // Each explicit renewal starts with a fresh failure budget for onPlatformConnectionTry.
    failureCount = 0;
    enqueueRequest(1, interval);
  }

  public void requestChangeEventFilters(long interval)
  {
    PubNubLog.debug("[RC]PlatformConnection", "requestChangeEventFilters");
    enqueueRequest(4, interval);
  }

  // 0 = available, 1 = expired, 2 = filter changed, 3 = invalidate
  private int getSubscriptionState()
  {
    // Starts as 3 (invalid); a held valid subscription is 2 if the filters differ, 1 if renewal is
    // due, and 0 otherwise.
    int state = 3;
    if (isSubscriptionValid())
    {
      // A filter difference wins over expiry because the filter-change request also refreshes the
      // subscription through the callback.
      if (isFilterChanged())
      {
        state = 2;
      }
      else if (isRenewalDue())
      {
        state = 1;
      }
      else
      {
        state = 0;
      }
    }
    PubNubLog.debug("[RC]PlatformConnection", "getSubscriptionState() state=" + getStateName(state));
    return state;
  }

  private static String getStateName(int state)
  {
    String name = "UNKNOW";
    switch (state)
    {
      case 3:
        name = "invalidate";
        break;
      case 2:
        name = "filter changed";
        break;
      case 1:
        name = "expired";
        break;
      case 0:
        name = "available";
        break;
    }
    return name;
  }

  /**
   * Tears down all local subscription state without sending a delete request.
   */
  public void disconnect()
  {
    try
    {
      PubNubLog.debug("[RC]PlatformConnection", "disconnection()");

      cancelRenewSubscription();

      // Resetting lastRenewTime and subscriptionInfo makes getSubscriptionState report 3 until a
      // new subscription is created.
      lastRenewTime = 0;
      eventFilters.clear();

      subscriptionInfo = null;

      // Removes every command that enqueueRequest can post (2, 4, 6, 8, 10) plus 20; any
      // exception, including a null handler, is logged and swallowed by the catch.
      Handler handler = CommandExecuter.getInstance().getHandler();

      handler.removeMessages(2);
      handler.removeMessages(4);
      handler.removeMessages(6);
      handler.removeMessages(8);
      handler.removeMessages(10);
      handler.removeMessages(20);

    }
    catch (Throwable e)
    {
      PubNubLog.error("[RC]PlatformConnection", "disconnection, error:" + e.toString());
    }
  }

  /**
   * Decides from getSubscriptionState which request to queue when the session changes. State 0
   * needs nothing here, and state 3 creates a subscription only if there are filters to subscribe
   * to.
   */
  public void onSessionChanged()
  {
    PubNubLog.debug("[RC]PlatformConnection", "onSessionChanged: begin.");
    if (-1 != pendingRequestType)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onSessionChanged: ending, due to current pre-request is executing");
      return;
    }

    Handler commandHandler = CommandExecuter.getInstance().getHandler();
    if (null == commandHandler)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onSessionChanged:cmd thread occured an exception, handler:null");
      return;
    }

    int state = getSubscriptionState();
    switch (state)
    {
      case 2:
      {
        requestChangeEventFilters(0);
        break;
      }
      case 1:
      {
        // Before renewing an expired subscription, posts 22 with arg1 = 2 to the handler.
        Message message = commandHandler.obtainMessage(22);
        message.arg1 = 2;
        commandHandler.sendMessage(message);
        requestRenewSubscription(0);
        break;
      }
      case 3:
      {
        if (getEventFilterCount() > 0)
        {
          requestCreateSubscription(0);
        }
        break;
      }
    }
  }

  /**
   * Same dispatch as onSessionChanged, with two differences: the failure count is reset first, and
   * a still valid subscription (state 0) posts 33.
   */
  public void onNetworkChanged()
  {
    PubNubLog.debug("[RC]PlatformConnection", "onNetworkChanged: begin.");
    if (-1 != pendingRequestType)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onNetworkChanged: ending, due to current pre-request is executing");
      return;
    }

    Handler commandHandler = CommandExecuter.getInstance().getHandler();
    if (null == commandHandler)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onNetworkChanged:cmd thread occured an exception, handler:null");
      return;
    }

    failureCount = 0;

    int state = getSubscriptionState();
    switch (state)
    {
      case 2:
        requestChangeEventFilters(0);
        break;
      case 1:
        Message message = commandHandler.obtainMessage(22);
        message.arg1 = 2;
        commandHandler.sendMessage(message);
        requestRenewSubscription(0);
        break;
      case 3:
        if (getEventFilterCount() > 0)
        {
          requestCreateSubscription(0);
        }
        break;
      case 0:
        commandHandler.sendEmptyMessage(33);
        break;
    }
  }

  /**
   * Handles response messages 3, 5 and 7 that carry a PlfSubscriptionInfo; any other message only
   * clears pendingRequestType.
   */
  public void onPlatformConnectionCallback(Message message)
  {
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionCallback: begin");

    if (null == message)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionCallback: msg = null");
      return;
    }

    // Defaults mean a first subscription never counts as identical to a previous one, so it
    // reaches the 32 branch.
    PlfSubscriptionInfo.DeliveryMode previousDeliveryMode = null;
    String previousId = "-1";
    String previousAddr = "-1";
    boolean isIdIdentification = false;
    boolean isAddrIdentification = false;
    boolean isEncryptionChanged = false;

    Handler commandHandler = CommandExecuter.getInstance().getHandler();
    if (null == commandHandler)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onFinishRenewSubscription thread occured an exception, handler:null");
      return;
    }

    // Clears the in-flight marker before inspecting the response, so a failed or unrecognised
    // response also unblocks onSessionChanged and onNetworkChanged.
    setPendingRequestType(-1);
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionCallback:callback=" + message.what);

    switch (message.what)
    {
      case 3:
      case 5:
      case 7:
        if (message.obj != null && (message.obj instanceof PlfSubscriptionInfo))
        {
          PlfSubscriptionInfo resSubscription = (PlfSubscriptionInfo) message.obj;
          // Success needs result code 0, isValidate() and a status equal to "Active" ignoring
          // case; anything else is handled as a failure.
          if (resSubscription.getResultCode() == 0 && resSubscription.isValidate())
          {
            String status = resSubscription.getStatus();
            if (status != null && status.equalsIgnoreCase("Active"))
            {
              failureCount = 0;
              /* record the last renew time */
              lastRenewTime = SystemClock.elapsedRealtime();
              // The previous mode, id and address are kept before replacement to decide which
              // notification to post.
              if (null != subscriptionInfo)
              {
                previousDeliveryMode = subscriptionInfo.getDeliveryMode();
                previousId = subscriptionInfo.getId();
                previousAddr = subscriptionInfo.getAddress();
              }
              subscriptionInfo = resSubscription;

              // Renewal is armed 780000 ms ahead, which is the point where isRenewalDue turns
              // true.
              scheduleRenewSubscription(780000L);
              // Id and address are compared only when the old subscription had a delivery mode;
              // otherwise both flags stay false.
              if (null != previousDeliveryMode)
              {
                isIdIdentification = resSubscription.getId().equals(previousId);
                isAddrIdentification = resSubscription.getAddress().equals(previousAddr);
              }
              // Same id and address: 34 if the encryption settings differ from the previous mode,
              // otherwise 33.
              if (isIdIdentification && isAddrIdentification)
              {
                isEncryptionChanged = previousDeliveryMode.isEncryptionChange(resSubscription.getEncryption(), resSubscription.getEncryptionKey(), resSubscription.getEncryptionAlgorithm());
                if (isEncryptionChanged)
                {
                  commandHandler.sendEmptyMessage(34);
                }
                else
                {
                  commandHandler.sendEmptyMessage(33);
                }
              }// end identification
              else
              {
                // A new or different subscription is handed to the handler as message 32 with the
                // subscription object.
                commandHandler.sendMessage(commandHandler.obtainMessage(32, resSubscription));
              }
            }// end Active
            else
            {
              PubNubLog.debug("[RC]PlatformConnection", "status error");
              // A non-Active status drops the subscription, so getSubscriptionState returns 3,
              // counts a failure and posts 12.
              subscriptionInfo = null;
              failureCount++;
              commandHandler.sendEmptyMessage(12);
              return;
            }
          }
          else
          {
            PubNubLog.debug("[RC]PlatformConnection", "response error code:" + resSubscription.getResultCode());
            // Same failure handling for a non-zero result code or an invalid response.
            subscriptionInfo = null;
            failureCount++;
            commandHandler.sendEmptyMessage(12);
            return;
          }
        }
        break;
    }// end switch
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionCallback: end");
  }

  /**
   * Arms a wake-up alarm on the elapsed-realtime clock, the same clock used by lastRenewTime, that
   * broadcasts to PlatformRenewSubscriptionReceiver after delay milliseconds.
   */
  private void scheduleRenewSubscription(long delay)
  {
    PubNubLog.debug("[RC]PlatformConnection", "scheduleRenewSubscription begin");
    if (null != context)
    {
      long triggerTime = SystemClock.elapsedRealtime() + delay;
      Intent renewSubscriptionIntent = new Intent(context, PlatformRenewSubscriptionReceiver.class);
      // Request code 0 and the same explicit intent give the same PendingIntent identity that
      // cancelRenewSubscription builds, so cancel and set act on one alarm.
      PendingIntent subscriptionPendingIntent = PendingIntent.getBroadcast(context, 0, renewSubscriptionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Cancelling first replaces any alarm already armed, leaving at most one.
      am.cancel(subscriptionPendingIntent);
      am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, subscriptionPendingIntent);
    }
  }

  /**
   * Builds the same PendingIntent as scheduleRenewSubscription, because AlarmManager.cancel
   * matches alarms by intent.
   */
  private void cancelRenewSubscription()
  {
    Logger3.info("[RC]PlatformConnection", "cancelRenewSubscription begin");
    if (null != context)
    {
      Intent renewSubscriptionIntent = new Intent(context, PlatformRenewSubscriptionReceiver.class);
      PendingIntent subscriptionPendingIntent = PendingIntent.getBroadcast(context, 0, renewSubscriptionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(subscriptionPendingIntent);
    }
  }

  /**
   * Maps the outcome from onExecutePlatformConnection: 0 (no valid subscription for the request)
   * queues an immediate create; -1, 1, 2 and 3 clear pendingRequestType. Any other value, such as
   * 4 after a successful send, leaves the marker set until onPlatformConnectionCallback clears it.
   */
  private void handleErrorCode(int errorCode)
  {
    PubNubLog.debug("[RC]PlatformConnection", "handleErrorCode() errorCode:" + errorCode);

    switch (errorCode)
    {
      case -1:
        setPendingRequestType(-1);
        break;

      case 0:
        requestCreateSubscription(0);
        break;

      case 1:
        setPendingRequestType(-1);
        break;

      case 2:
        setPendingRequestType(-1);
        break;

      case 3:
        setPendingRequestType(-1);
        break;
    }
  }

  /**
   * Runs a command posted by enqueueRequest: arg1 gives the request type, which is checked against
   * the current subscription state, built into a request and sent.
   */
  public void onExecutePlatformConnection(Message cmd)
  {
    PubNubLog.debug("[RC]PlatformConnection", "onExecutePlatformConnection, begin");

    if (IboUtils.isDialingPlanSelectionRequired())
    {
      PubNubLog.debug("[RC]PlatformConnection", "onExecutePlatformConnection notifications disabled. IBO dialing plan not selected");
      return;
    }

    if (null == cmd)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onExecutePlatformConnection, msg:null");
      return;
    }

    int connectionState;
    int state = getSubscriptionState();
    // Example: arg1 = 4 while state is 3 turns into a create (target_type 0), because there is no
    // subscription whose filters could be changed.
    final int requestType = cmd.arg1;
    int target_type = requestType;
    switch (requestType)
    {
      case 0:
        PubNubLog.debug("[RC]PlatformConnection", "current requet type: SUBSCRIPTION");
        break;
      case 1:
        PubNubLog.debug("[RC]PlatformConnection", "current requet type: RENEWSUBSCRIPTION");
        break;
      // Get (2) and delete (3) need a subscription; with state 3 they are dropped and the marker
      // is cleared.
      case 2:
        if (3 == state)
        {
          setPendingRequestType(-1);
          return;
        }
        break;
      case 3:
        if (3 == state)
        {
          setPendingRequestType(-1);
          return;
        }
        break;
      case 4:
        if (3 == state)
        {
          target_type = 0;
        }
        break;
      // Unknown request types are dropped.
      default:
        setPendingRequestType(-1);
        return;
    }

    PubNubLog.debug("[RC]PlatformConnection", "onExecutePlatformConnection, current= " + getRequestTypeName(target_type));
    // The marker is set before sending, so state events that arrive while waiting for the response
    // are ignored.
    setPendingRequestType(target_type);

    // createConnection's state decides the path: a built request is sent, and any other state goes
    // straight to handleErrorCode.
    ConnectionInfo connectionInfo = createConnection(target_type);
    connectionState = connectionInfo.getState();

    // state 4: the request was built and can be sent
    if (connectionState == 4)
    {
      // Sends only when a RestSession exists for the current mailbox and RestUtils validates the
      // session.
      final RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
      if ((session != null) && RestUtils.validateSession(context))
      {
        // A failed send maps to 2 and an invalid session to 1; handleErrorCode clears the marker
        // for both. A successful send keeps 4, so the marker stays set.
        if (!session.sendRequest(connectionInfo.getRequest()))
        {
          // sending the request failed
          int errCode = connectionInfo.getRequest().getResult();
          Logger3.error("[RC]PlatformConnection", "onExecutePlatformConnection() failed: error " + errCode + ": " + RestApiErrorCodes.getMsg(errCode));
          connectionInfo.setConnectionState(4);
          connectionState = 2;
        }
        else
        {
          connectionInfo.setConnectionState(3);
        }
      }
      else
      {
        Logger3.error("[RC]PlatformConnection", "onExecutePlatformConnection() failed: error -202 Invalid Session State Request code:" + connectionInfo.getConnectionType());
        connectionState = 1;
        connectionInfo.setConnectionState(2);
      }
    }
    else
    {
      connectionInfo.setConnectionState(2);
    }

    // The connection state, not a server error code, is what handleErrorCode receives.
    handleErrorCode(connectionState);

    PubNubLog.debug("[RC]PlatformConnection", "onExecutePlatformConnection, end");
  }

  /**
   * Retries a create after retryInterval while failureCount is at most maxFailureCount. Example:
   * the first failure gives count 1 and a retry; the second gives 2, and 22 with arg1 = 1 is
   * posted instead.
   */
  public void onPlatformConnectionTry()
  {
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionTry, begin");
    if (failureCount <= maxFailureCount)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionTry, current tries=" + failureCount);
      requestCreateSubscription(getRetryInterval());
    }
    else
    {
      PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionTry, current tries is max, cmd:stop,start polling");

      Handler commandHandler = CommandExecuter.getInstance().getHandler();
      if (null != commandHandler)
      {
        Message message = commandHandler.obtainMessage(22);
        message.arg1 = 1;
        commandHandler.sendMessage(message);
      }
    }
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformConnectionTry, finished");
  }

  /**
   * arg1 = 1 adds and arg1 = 2 removes the ApiPath list in obj, then queues a filter change at
   * once; arg1 = 3 clears the filters without any request.
   */
  public void onPlatformEventFilterChanged(Message cmd)
  {
    PubNubLog.debug("[RC]PlatformConnection", "onPlatformEventFilterChanged, begin");

    if (null == cmd)
    {
      PubNubLog.debug("[RC]PlatformConnection", "onPlatformEventFilterChanged, cmd=null");
      return;
    }

    switch (cmd.arg1)
    {
      case 1:
      {
        // The list is cast unchecked, so obj must hold ApiPath elements.
        if (cmd.obj != null && cmd.obj instanceof ArrayList)
        {
          addEventFilters((ArrayList<ApiPath>) cmd.obj);
          requestChangeEventFilters(0);
        }
        break;
      }
      case 2:
      {
        if (cmd.obj != null && cmd.obj instanceof ArrayList)
        {
          removeEventFilters((ArrayList<ApiPath>) cmd.obj);
          requestChangeEventFilters(0);
        }
        break;
      }
      case 3:
      {
        clearEventFilters();
        return;
      }
      default:
      {
        PubNubLog.debug("[RC]PlatformConnection", "onPlatformEventFilterChanged, cmd.arg1=unknow");
        return;
      }
    }

    PubNubLog.debug("[RC]PlatformConnection", "onPlatformEventFilterChanged, finished");
  }

  /**
   * Builds the request for a type and records in the ConnectionInfo state why none was built: 3
   * means no filters, 0 means no valid subscription, and -1 means an unknown type.
   */
  private ConnectionInfo createConnection(int requestType)
  {
    PubNubLog.debug("[RC]PlatformConnection", "createConnection, = requet type:" + requestType);

    // The ConnectionInfo creation time is reused below as the request's connection id.
    ConnectionInfo connectionInfo = new ConnectionInfo(requestType);

    PlfSubscribeBaseRequest req = null;
    switch (requestType)
    {
      case 0:
        // An empty filter list gives state 3, which handleErrorCode treats as done without
        // retrying.
        if (!eventFilters.isEmpty())
        {
          req = new PlfCreateSubscriptionReq(3, eventFilters);
        }
        else
        {
          connectionInfo.setState(3);
        }
        break;

      // Filter change sends the full current list, not a difference.
      case 4:
        if (isSubscriptionValid())
        {
          req = new PlfFilterChangedReq(7, eventFilters);
        }
        else
        {
          // State 0 makes handleErrorCode queue a create subscription instead.
          connectionInfo.setState(0);
        }
        break;

      // Get, delete and renew each address the held subscription by its id.
      case 2:
        if (isSubscriptionValid())
        {
          req = new PlfGetSubscriptionReq(3, subscriptionInfo.getId());
        }
        else
        {
          connectionInfo.setState(0);
        }
        break;

      case 3:
        if (isSubscriptionValid())
        {
          req = new PlfDeletesSubscriptionReq(30, subscriptionInfo.getId());
        }
        else
        {
          connectionInfo.setState(0);
        }
        break;

      case 1:
        if (isSubscriptionValid())
        {
          req = new PlfRenewSubscriptionReq(5, subscriptionInfo.getId());
        }
        else
        {
          connectionInfo.setState(0);
        }
        break;

      default:
        connectionInfo.setState(-1);
        break;
    }// end switch

    // A null request is still stored; onExecutePlatformConnection sends only when the state is 4.
    if (req != null)
    {
      req.setConnectionId(connectionInfo.getCreatedTime());
    }
    connectionInfo.setRequest(req);
    return connectionInfo;
  }

}
