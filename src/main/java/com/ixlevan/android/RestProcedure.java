/*
 * Adds an ordered queue of startup REST requests on top of RestApis, plus success hooks that
 * subclasses can override; the base hooks only log, except the extension-info hook, which also
 * updates VoIP provider flags. resetRequestQueue fills a Stack with RestRequest2 entries and sets
 * a placeholder currentRequest. popNextRequest moves the top entry into currentRequest, and
 * processNextRequest hands control to the subclass's executeRequest while entries remain. Changes
 * to the queue lock on this, and getRequestName turns type codes into names for logging.
 */
package com.ixlevan.android;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

public abstract class RestProcedure extends RestApis
{
  private static String logTag = "[RC]RestAPIsProcedure";
  /**
   * Because this is a Stack, the last entry pushed is served first; every access except
   * findRequest locks on this.
   */
  protected Stack<RestRequest2> pendingRequests = new Stack<>();
  /**
   * Holds the entry last popped: type 0 right after a reset and type -1 after a pop from an empty
   * stack.
   */
  protected RestRequest2 currentRequest = null;

  protected void onDownloadPhoneDataXmlSuccess()
  {
    Logger3.info(logTag, "restDownloadPhoneDataXMLSuccess");
  }

  protected void onGetApiVersionSuccess()
  {
    Logger3.info(logTag, "restGetApiVersionSuccess");
  }

  protected void onGetServiceInfoSuccess()
  {
    Logger3.info(logTag, "restGetServiceInfoSuccess");
  }

  protected void onGetExtensionInfoSuccess()
  {
    Logger3.info(logTag, "restGetExtensionInfoSuccess");
    Context context = IxleVanApp.getAppContext();
    // Marks VoIP as enabled, with the tier flag read from the user info.
    RcmProviderHelper.setVoipEnabledEnvAcc(context, true, UserInfoUtils.hasTierFlag(context), true);
  }

  /**
   * The base hook never throws, but overrides may report failure by throwing TaskException.
   */
  protected void onClientInfoSuccess()
    throws RestProcedure.TaskException
  {
    Logger3.info(logTag, "restClientInfoSuccess");
  }

  protected void onSpecialNumberSuccess()
  {
    Logger3.info(logTag, "restSpecialNumberSuccess");
  }

  protected void onPhoneNumberSuccess()
  {
    Logger3.info(logTag, "restPhoneNumberSuccess");
  }

  protected void onDialingPlanListSuccess()
  {
    Logger3.info(logTag, "dialingPlanListSuccess");
  }

  /**
   * The subclass decides how currentRequest is carried out and when the next entry is popped.
   */
  protected abstract void executeRequest();

  // Requests are pushed in reverse order; the last pushed is popped first.
  protected void resetRequestQueue()
  {
    synchronized (this)
    {
      this.pendingRequests.clear();
      this.pendingRequests.push(new RestRequest2(24, false));
      this.pendingRequests.push(new RestRequest2(20, false));
      this.pendingRequests.push(new RestRequest2(19, false));
      this.pendingRequests.push(new RestRequest2(18, false));
      this.pendingRequests.push(new RestRequest2(17, false));
      this.pendingRequests.push(new RestRequest2(16, false));
      this.pendingRequests.push(new RestRequest2(15, false));
      this.pendingRequests.push(new RestRequest2(23, false));
      this.pendingRequests.push(new RestRequest2(14, false));
      this.pendingRequests.push(new RestRequest2(12, false));
      this.pendingRequests.push(new RestRequest2(11, false));
      this.pendingRequests.push(new RestRequest2(10, false));
      this.pendingRequests.push(new RestRequest2(8, false));
      this.pendingRequests.push(new RestRequest2(7, false));
      this.pendingRequests.push(new RestRequest2(6, false));
      this.pendingRequests.push(new RestRequest2(5, false));
      this.pendingRequests.push(new RestRequest2(4, false));
      this.pendingRequests.push(new RestRequest2(22 , false));
      this.pendingRequests.push(new RestRequest2(3, false));
      this.pendingRequests.push(new RestRequest2(2, false));
      this.pendingRequests.push(new RestRequest2(25, false));
      this.pendingRequests.push(new RestRequest2(1, false));
      // Pushed last, so type 21 (restSyncBLFList) is popped first, followed by 1, 25, 2, 3, 22, 4
      // and so on, down to 24 (restDownloadCallerId).
      this.pendingRequests.push(new RestRequest2(21, false));
      // Type 0 maps to UnknownTaskName and stays as currentRequest until the first pop.
      this.currentRequest = new RestRequest2(0, false);
      return;
    }
  }

  protected void clearRequests()
  {
    synchronized (this)
    {
      this.pendingRequests.clear();
    }
  }

  protected String getRequestName(int requestType)
  {
    String str;
    switch (requestType)
    {
    // Codes 0, 9 and 13, the -1 set by popNextRequest and any unlisted value all get the default
    // name.
    case 0:
    case 9:
    case 13:
    default:
    	str = "UnknownTaskName";
    	break;
    case 1:
    	str = "restDownloadPhoneDataXML";
    	break;
    case 2:
    	str = "restGetApiVersion";
    	break;
    case 3:
		str = "restGetAccount";
		break;
	case 4:
		str = "restGetExtensionInfo";
		break;
	case 5:
		str = "restClientInfo";
		break;
	case 6:
		str = "restPermissions";
		break;
	case 7:
		str = "restSyncCloudContacts";
		break;
	case 8:
		str = "restPhoneNumber";
		break;
	case 10:
		str = "restDialingPlansList";
		break;
	case 11:
		str = "HttpRegister";
		break;
	case 12:
		str = "restSpecialNumber";
		break;
	case 14:
		str = "restGetConference";
		break;
	case 15:
		str = "restGetExtensionList";
		break;
	case 16:
		str = "restCallLogSync";
		break;
	case 17:
		str = "restGetBlockNumberList";
		break;
	case 18:
		str = "restGetCallFlipList";
		break;
	case 19:
		str = "restReloadLoadingMessages";
		break;
	case 20:
		str = "restSyncCloudFavorites";
		break;
	case 21:
		str = "restSyncBLFList";
		break;
	case 22:
		str = "restGetServiceInfo";
		break;
	case 23:
		str = "restGetFederatedAccountList";
		break;
	case 24:
		str = "restDownloadCallerId";
		break;
	case 25:
		str = "restDownloadDigitalLine";
		break;
    }
    
    return str;
  }

  protected void processNextRequest()
  {
    // Emptiness is checked under the lock, but the lock is released before executeRequest runs.
    if (!isQueueEmpty())
      executeRequest();
  }

  protected boolean isQueueEmpty()
  {
    synchronized (this)
    {
      return this.pendingRequests.size() <= 0;
    }
  }

  protected void removeRequest(int requestType)
  {
    synchronized (this)
    {
      Logger3.verbose(logTag, "removeRequest requestType:" + getRequestName(requestType));
      // Only the first matching entry is removed; resetRequestQueue never pushes the same type
      // twice.
      RestRequest2 request = findRequest(requestType);
      if (request != null)
        this.pendingRequests.removeElement(request);
    }
  }

  /**
   * Not synchronized itself; call it only while holding the lock on this, as removeRequest does.
   */
  protected RestRequest2 findRequest(int requestType)
  {
    Iterator iterator = this.pendingRequests.iterator();
    while (iterator.hasNext())
    {
      RestRequest2 request = (RestRequest2)iterator.next();
      if (request.getRequestType() == requestType)
        return request;
    }
    return null;
  }

  /**
   * Rebuilds the whole queue, so requests that already finished are queued again.
   */
  protected void restartRequests()
  {
    resetRequestQueue();
  }

  protected void popNextRequest()
  {
    synchronized (this)
    {
      try
      {
        // Popping an empty stack throws EmptyStackException, which is logged, and currentRequest
        // becomes type -1.
        this.currentRequest = ((RestRequest2)this.pendingRequests.pop());
      }
      catch (EmptyStackException e)
      {
        this.currentRequest = new RestRequest2(-1, false);
        Logger3.error(logTag, e.toString());
      }
    }
  }

  protected class RestRequest2
  {
    /**
     * Set only by the constructor; resetRequestQueue always passes false.
     */
    boolean enabled;
    int requestType;

    public RestRequest2(int requestType, boolean enabled)
    {
      this.requestType = requestType;
      this.enabled = enabled;
    }

    public int getRequestType()
    {
      return this.requestType;
    }

    public boolean getEnabled()
    {
      return this.enabled;
    }
  }

  protected class TaskException extends Exception
  {
    public TaskException(String message)
    {
      super(message);
    }
  }
}
