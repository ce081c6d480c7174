/*
 * Fetches registration-time data from the REST server over OkHttp and decodes JSON replies with
 * Gson: upgrade info, a reset-password URL from client info, and the country list. Authorized
 * calls first obtain a class-wide cached access token from a client-credentials grant, which is
 * refetched after 59 minutes or after invalidation. A separate refresh-token grant returns its
 * token together with a retry classification and does not cache it. The fetch methods close their
 * response in a finally block, report 5xx replies to the registration-error reporter, and turn
 * caught failures into null or an empty list.
 */
package com.lorsatec.android.restapi;

import android.content.Context;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.device.DeviceIdentity;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.model.AuthInfo;
import com.ixlevan.android.model.clientInfo.Provisioning;
import com.ixlevan.android.model.clientInfo.UpgradeInfo;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CommonHttpRequest
{
    private static final String TAG = "[RC]" + CommonHttpRequest.class.getSimpleName();
    /**
     * Cached token shared by every authorized call. It is read and written only inside the
     * synchronized static methods, so the class object acts as its lock.
     */
    private static String mAccessToken;
    /**
     * Wall-clock milliseconds when mAccessToken was last fetched. It is stamped even when that
     * fetch returned null.
     */
    private static long mAccessTokenTime;

    /**
     * Unauthenticated GET of the upgrade URL built for brand 1. A 2xx body decodes to UpgradeInfo;
     * a non-2xx reply or any exception yields null.
     */
    public static UpgradeInfo getForceUpgradeRelatedInfo()
    {
        final Context context = IxleVanApp.getAppContext();
        String[] brandArray = context.getResources().getStringArray(R.array.brand_array);

        Logger3.verbose(TAG, "Get upgrade related info from AWS");
        Response response = null;

        try
        {
        	// Brand id 1 makes getUrl use brandArray[0].
        	String strURL = getUrl(1, brandArray);
			Request.Builder builder = new Request.Builder()
            							.url(strURL);
			com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4.a(builder);
            response = RCMOkHttpClient.execute(builder.build());
        	int code = response.code();

            if (response.isSuccessful())
            {
                // The body is read here, before the finally block closes the response, because
                // reading it after close would fail.
                String json = response.body().string();
                Type type = new TypeToken<UpgradeInfo>() { }.getType();
                return new Gson().fromJson(json, type);
            }
            else
            {
                if (isServerError(code))
                {
                    AppdynamicsReporter.reportRegistrationError(code);
                }

                return null;
            }
        }
        catch(Exception e)
        {
            Logger3.errorWithStack(TAG, "getForceUpgradeRelatedInfo error", e);
            return null;
        }
        finally
        {
            // Closing releases the connection. The response stays null if execute threw, so this
            // check avoids a NullPointerException.
            if (null != response)
            {
                try
                {
                    response.close();
                }
                catch(Exception e)
                {
                    Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
                }
            }
        }
    }

    /**
     * Integer division keeps only the hundreds digit: 503/100 = 5 gives true, while 499/100 = 4
     * and 600/100 = 6 give false.
     */
    private static boolean isServerError(int code)
    {
        return code / 100 == 5;
    }

    /**
     * brandId is 1-based: the format argument is brandArray[brandId - 1], so 0 or a value above
     * the array length throws ArrayIndexOutOfBoundsException.
     */
    private static String getUrl(int brandId, String[] brandArray)
    {
    	String url = EnvConfig.getUpgradeUrl(IxleVanApp.getAppContext(),false); 
        String strURL = String.format(url, brandArray[brandId - 1]);
        return DeviceIdentity.prepareUrl(strURL);
    }
    
    /**
     * Takes the cached or freshly fetched token and asks client-info for the reset-password URL. A
     * null token is still passed through.
     */
    public static String getClientInfoUrl()
    {
    	String accessToken = getAccessToken();
    	return getClientInfo(accessToken);
    }

    /**
     * Client-credentials grant: posts a form to the oauth/token endpoint with Basic app
     * credentials and returns access_token from the JSON. It returns null on a non-2xx reply, an
     * empty body or an exception. Only getAccessToken calls it, and that method handles the
     * caching.
     */
    private static String getNewAccessToken()
    {
        Logger3.verbose(TAG, "Get new Access Token by code");
        Context context = IxleVanApp.getAppContext();
        String rcServer = EnvConfig.getRestUrl(context);
        // The brand id comes from the reset-password brand resource, not from the brand_array that
        // getUrl uses.
        int brandId         = getCurrentBrandId(context);
        String authUrl = rcServer + "/restapi/oauth/token";
        Response response = null;
        try
        {
            Request.Builder request = new Request.Builder();
            request.url(authUrl);
            // header replaces any earlier Authorization value, while the addHeader calls below
            // append values.
            request.header("Authorization", Credentials.basic("YOUR_APP_KEY","YOUR_APP_SECRET"));
            request.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            request.addHeader("Connection","keep-alive");
            request.addHeader("Accept","application/json");
            request.post(new FormBody.Builder()
                                 .add("access_token_ttl","7200")
                                 .add("grant_type", "client_credentials")
                                 .add("brand_id", ""+ brandId)
                                 .add("endpoint_id", DeviceIdentity.getEndpointId())
                                 .build());
            com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4.a(request);
            response = RCMOkHttpClient.execute(request.build());

            int code = response.code();
            Logger3.verbose(TAG, "getNewAccessToken code=" + code + "brandId=" + brandId);

            if (response.isSuccessful())
            {
                String json = response.body().string();
                Type type = new TypeToken<AuthInfo>() { }.getType();
                AuthInfo info = new Gson().fromJson(json, type);

                // Gson returns null for an empty body, so this check avoids calling a method on
                // null.
                if(null == info)
                {
                    return null;
                }
                return info.getAccess_token();
            }
            else
            {
                if (isServerError(code))
                {
                    AppdynamicsReporter.reportRegistrationError(code);
                }

                return null;
            }
        }
        catch(Exception e)
        {
            Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
            return null;
        }
        finally
        {
            if (null != response)
            {
                try
                {
                    response.close();
                }
                catch(Exception e)
                {
                    Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
                }
            }
        }
    }

    /**
     * Refresh-token grant against the same endpoint with the same credentials; it never touches
     * the cache. The result always carries a state and a token, and the token is empty unless the
     * reply was classed SUCCESS and decoded.
     */
    public static AccessTokenResult getAccessTokenViaRefreshToken(String refreshToken, long refreshTokenTtl)
    {
        Logger3.verbose(TAG, "Get new Access Token by Refresh Token");
        String rcServer = EnvConfig.getRestUrl(IxleVanApp.getAppContext());
        String appKey = "YOUR_APP_KEY";
        String appSecret = "YOUR_APP_SECRET";
        String authUrl = rcServer + "/restapi/oauth/token";
        Response response = null;
        ResponseState responseState;
        // Starts empty, so callers receive "" rather than null when no token is decoded.
        String accessToken = "";

        AccessTokenResult result = new AccessTokenResult();
        try
        {
            Request.Builder request = new Request.Builder();
            request.url(authUrl);
            request.header("Authorization", Credentials.basic(appKey,appSecret));
            request.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            request.addHeader("Connection","keep-alive");
            request.addHeader("Accept","application/json");
            FormBody body = new FormBody.Builder()
                            .add("grant_type", "refresh_token")
                            .add("refresh_token", ""+ refreshToken)
                            .add("endpoint_id", DeviceIdentity.getEndpointId())
                            .add("refresh_token_ttl","" + refreshTokenTtl)
                            .build();

            request.post(body);
            com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4.a(request);

            response = RCMOkHttpClient.execute(request.build());

            int code = response.code();
            Logger3.verbose(TAG, "getNewAccessToken code=" + code);
            // The status is classified before the body is read, and only SUCCESS reads the body.
            responseState = dealWithGcmUnsubscribeRequestCode(code);

            if (responseState == ResponseState.SUCCESS)
            {
                String json = response.body().string();
                Type type = new TypeToken<AuthInfo>() { }.getType();
                AuthInfo info = new Gson().fromJson(json, type);
                // A SUCCESS reply whose body decodes to null leaves accessToken empty while the
                // state stays SUCCESS.
                if(null != info)
                {
                    accessToken = info.getAccess_token();
                }
            }
        }
        catch(Exception e)
        {
            Logger3.errorWithStack(TAG, "getNewAccessToken error", e);

            // Any exception, including a network failure before any status arrives, is classed as
            // retryable.
            responseState = ResponseState.NEED_RETRY;
        }
        finally
        {
            if (null != response)
            {
                try
                {
                    response.close();
                }
                catch(Exception e)
                {
                    Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
                }
            }
        }

        // These setters run after finally, so both paths return one populated object.
        // responseState is assigned on every path because each exception lands in the catch.
        result.setAccessToken(accessToken);
        result.setResponseState(responseState);
        return result;
    }

    /**
     * Maps a status to an outcome: 200, 201, 204 and 207 succeed; 408, 429, 500, 502, 503 and 504
     * are retryable; anything else, such as 400 or 401, needs no retry. For example, 501 falls to
     * DONOT_NEED_RETRY even though isServerError counts it as 5xx.
     */
    private static ResponseState dealWithGcmUnsubscribeRequestCode(int code)
    {
        switch (code)
        {
            case 200:
            case 201:
            case 207:
            case 204:
                return ResponseState.SUCCESS;

            case 408:
            case 429:
            case 500:
            case 503:
            case 504:
            case 502:
                return ResponseState.NEED_RETRY;
        }

        return ResponseState.DONOT_NEED_RETRY;
    }

    /**
     * Returns the cached token, fetching a new one when it is empty or older than 3,540,000 ms (59
     * × 60,000). Example: for a token fetched at t=0, calls up to t=3,540,000 reuse it and a call
     * at 3,540,001 refetches. Because the method is synchronized, concurrent callers wait for one
     * fetch instead of each posting a grant. A failed fetch stores null, so the next call tries
     * again regardless of age.
     */
    private synchronized static String getAccessToken()
    {
        Logger3.info(TAG, "getAccessToken");
        // Refresh the cached token after 59 minutes
        if(StringUtils.isEmpty(mAccessToken) || System.currentTimeMillis() - mAccessTokenTime > 3540000L)
        {
            mAccessToken = getNewAccessToken();
            // The time is stamped after the network call returns, so the token's age counts from
            // receipt.
            mAccessTokenTime = System.currentTimeMillis();
        }
        return mAccessToken;
    }
    

    /**
     * Authorized GET of client-info. On 2xx it saves the EULA URL in GeneralSettings and returns
     * the reset-password URL built by ClientInfoService. A non-2xx reply returns null and leaves
     * the saved EULA URL untouched.
     */
    private static String getClientInfo(String accessToken)
    {
        Context context = IxleVanApp.getAppContext();
        String rcServer = EnvConfig.getRestUrl(context);

        String clientInfoUrl = rcServer + "/restapi/v1.0/client-info";

        Logger3.verbose(TAG, "Get client info");
        Response response = null;

        try
        {
            response = RCMOkHttpClient.executeWithFixedBuilder(clientInfoUrl, accessToken);
            int code = response.code();
            Logger3.verbose(TAG, "getClientInfo code=" + code);

            if (response.isSuccessful())
            {
                String json = response.body().string();
                Type type = new TypeToken<ClientInfoResponse>() { }.getType();
                ClientInfoResponse sdkResponse = new Gson().fromJson(json, type);
                // A missing provisioning or webUris section throws NullPointerException here,
                // which the catch turns into null and an empty EULA URL.
                Provisioning provisionings = sdkResponse.getProvisioning();
                String resetPasswordUrl = provisionings.getWebUris().getMobileWebResetPassword();
                //save EULA URL
                String url = provisionings.getWebUris().getEULA();
                // The EULA URL is saved before the reset URL is built, so if building throws, the
                // catch overwrites it with an empty string.
                GeneralSettings.getInstance().setEulaUrl(url);
                resetPasswordUrl = ClientInfoService.buildResetPasswordUrl(context, resetPasswordUrl);
                return resetPasswordUrl;
            }
            else
            {
            	if (isServerError(code))
                {
                    AppdynamicsReporter.reportRegistrationError(code);
                }

                return null;
            }
        }
        catch (Exception e)
        {
            Logger3.errorWithStack(TAG, "getClientInfo error", e);
            GeneralSettings.getInstance().setEulaUrl("");
            return null;
        }
        finally
        {
            if (null != response)
            {
                try
                {
                    response.close();
                }
                catch(Exception e)
                {
                    Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
                }
            }
        }
    }

    /**
     * Fetches login-allowed countries as one page of up to 300 records, and only this first page
     * is read. Every failure path returns a new empty list, never null.
     */
    public static List<CountryRecord> getCountryList()
    {
        Logger3.verbose(TAG, "Get country list");
        String accessToken = getAccessToken();
        String rcServer = EnvConfig.getRestUrl(IxleVanApp.getAppContext());
        String countryUrl = rcServer + "/restapi/v1.0/dictionary/country?loginAllowed=true&perPage=300";

        Response response = null;

        try
        {
            response = RCMOkHttpClient.executeWithFixedBuilder(countryUrl, accessToken);
            int code = response.code();

            if (response.isSuccessful())
            {
                String json = response.body().string();
                Type type = new TypeToken<RestPageResponse<CountryRecord>>() { }.getType();
                RestPageResponse<CountryRecord> restPageResponse = new Gson().fromJson(json, type);
                // The records are copied into an ArrayList because Arrays.asList returns a
                // fixed-size list. A null records array throws here and ends in the catch, which
                // yields an empty list.
                return new ArrayList<CountryRecord>(Arrays.asList(restPageResponse.getRecords()));
            }
            else
            {
                if (isServerError(code))
                {
                    AppdynamicsReporter.reportRegistrationError(code);
                }

                return new ArrayList<CountryRecord>();
            }
        }
        catch(Exception e)
        {
            Logger3.errorWithStack(TAG, "Can't download country list.", e);
        }
        finally
        {
            if (null != response)
            {
                try
                {
                    response.close();
                }
                catch(Exception e)
                {
                    Logger3.errorWithStack(TAG, "getNewAccessToken error", e);
                }
            }
        }

        // Reached only through the catch block, since both branches of the try return.
        return new ArrayList<CountryRecord>();
    }

    /**
     * Parses the first entry of the resource array; a non-numeric entry throws
     * NumberFormatException to the caller.
     */
    public static int getCurrentBrandId(Context context)
    {
        String[] brandIdArray = context.getResources().getStringArray(R.array.brand_array_for_reset_password);
        return Integer.parseInt(brandIdArray[0]);
    }

    /**
     * Clearing the token makes the next getAccessToken refetch at once, because its empty check
     * comes before the age check. mAccessTokenTime is left unchanged.
     */
    public synchronized static void invalidateAccessToken()
    {
        mAccessToken = null;
    }

    /**
     * Outcomes produced by dealWithGcmUnsubscribeRequestCode and by the exception handling in
     * getAccessTokenViaRefreshToken.
     */
    public enum ResponseState
    {
        SUCCESS,
        NEED_RETRY,
        DONOT_NEED_RETRY
    }
}
