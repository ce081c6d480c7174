/*
 * Builds each REST request the app sends and returns it unsent for the caller to execute. Most
 * methods capture the expected response type with a Gson TypeToken so the request can deserialize
 * into it. Each request is then paired with a string resource id for the path, an HTTP method and
 * a bracketed log tag, and some also pass HIGH priority. The class has no fields, so every call
 * yields a fresh, independent request. Only createGcmSubscribeRequest assembles a body object and
 * headers here, reading permissions and app resources at call time; the other methods pass caller
 * strings straight to their request classes.
 */
package com.ixlevan.android.service;

import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CloudFavoriteContactInfo;
import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.contacts.ContactSyncRequest;
import com.ixlevan.android.contacts.CreateContactRequest;
import com.ixlevan.android.contacts.FederatedContactsRequest;
import com.ixlevan.android.contacts.JsonRestRequest;
import com.ixlevan.android.contacts.UpdateCloudFavoriteRequest;
import com.ixlevan.android.contacts.UpdateContactRequest;
import com.ixlevan.android.model.account.FederatedAccountListResponse;
import com.ixlevan.android.model.contact.FederatedContactResponse;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.model.gcm.DeliveryMode;
import com.ixlevan.android.model.gcm.SubscribeMode;
import com.ixlevan.android.model.parklocation.BLFRecord;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.service.request.DownloadCallerIdRequest;
import com.ixlevan.android.service.request.DownloadDigitalLineRequest;
import com.ixlevan.android.service.request.DownloadPhoneDataRequest;
import com.ixlevan.android.service.request.HttpRegisterRequest;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestAccountInfoRequest;
import com.ixlevan.android.service.request.RestApiVersionRequest;
import com.ixlevan.android.service.request.RestClientInfoRequest;
import com.ixlevan.android.service.request.RestExtensionInfoRequest;
import com.ixlevan.android.service.request.RestListRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.request.RestServiceInfoRequest;
import com.ixlevan.android.service.request.RingoutRequest;
import com.ixlevan.android.service.request.UpdateBusinessHoursRuleRequest;
import com.ixlevan.android.service.request.UpdateExtensionRequest;
import com.ixlevan.android.service.request.UploadCallerIdRequest;
import com.ixlevan.android.service.response.AccountResponse;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.service.response.ConferenceResponse;
import com.ixlevan.android.service.response.DigitalLineResponse;
import com.ixlevan.android.service.response.DownloadCallerIdResponse;
import com.ixlevan.android.service.response.ExtensionInfoResponse;
import com.ixlevan.android.service.response.GcmSubscribeResponse;
import com.ixlevan.android.service.response.GetApiVersionResponse;
import com.ixlevan.android.service.response.PermissionResponse;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;
import com.ixlevan.android.service.response.RestListResponse;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.service.response.RingoutResponse;
import com.ixlevan.android.service.response.ServiceInfoResponse;
import com.ixlevan.android.service.response.UpdateExtensionResponse;
import com.ixlevan.android.service.response.UploadCallerIdResponse;
import com.ixlevan.android.status.PermissionControl;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Having no state, one instance can be shared; ServiceFactory creates one and passes that same
 * object to every service it builds.
 */
public class DefaultRestRequestFactory implements RestRequestFactory
{
    public RcRestRequest<ClientInfoResponse> createGetClientInfoRequest()
    {
        // The empty anonymous subclass is what lets Gson keep the full generic type at runtime
        // despite erasure; each typed method below repeats this pattern, including nested generics
        // such as RestPageResponse<ServiceNumberRuleRecord>.
        Type type = new TypeToken<ClientInfoResponse>()
        {}.getType();
        // No priority argument is given here, unlike the permission, paged and conference requests
        // that explicitly ask for HIGH.
        RestClientInfoRequest<ClientInfoResponse> request = new RestClientInfoRequest<ClientInfoResponse>(R.string.rest_path_get_client_info, type, RestRequest.HttpMethod.GET, "[RC]ClientInfo");
        return request;
    }

    public RcRestRequest<PermissionResponse> createGetPermissionRequest()
    {
        Type type = new TypeToken<PermissionResponse>()
        {}.getType();
        // A list request at HIGH priority; the same RestListRequest class also serves conference
        // info and cloud favorites, the latter without a priority argument.
        RestListRequest<PermissionResponse> request = new RestListRequest<PermissionResponse>(R.string.rest_path_get_permission, type, RestRequest.HttpMethod.GET, "[RC]Permissions", RestRequest.HttpPriority.HIGH);
        return request;
    }

    public RcRestRequest<AccountResponse> createGetAccountInfoRequest()
    {
        Type type = new TypeToken<AccountResponse>()
        {}.getType();
        RestAccountInfoRequest<AccountResponse> request = new RestAccountInfoRequest<AccountResponse>(R.string.rest_path_get_account, type, RestRequest.HttpMethod.GET, "[RC]account");
        return request;
    }

    public RcRestRequest<GetApiVersionResponse> createGetApiVersionRequest()
    {
        Type type = new TypeToken<GetApiVersionResponse>()
        {}.getType();
        RestApiVersionRequest<GetApiVersionResponse> request = new RestApiVersionRequest<GetApiVersionResponse>(R.string.rest_path_get_api_version, type, RestRequest.HttpMethod.GET, "[RC]api_version");
        return request;
    }

    /**
     * Fetches exactly one page: pageNo is fixed when the request is built, so
     * createGetServiceNumberRuleRequest(2) always targets page 2 and each further page needs a new
     * request.
     */
    public RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> createGetServiceNumberRuleRequest(int pageNo)
    {
        Type type = new TypeToken<RestPageResponse<ServiceNumberRuleRecord>>()
        {}.getType();
        RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>> request = new RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>>(R.string.rest_path_get_service_number_rule, pageNo, type, RestRequest.HttpMethod.GET, "[RC]Service_number_rule", RestRequest.HttpPriority.HIGH);
        return request;
    }

    public RcRestRequest<RestPageResponse<NumberRecord>> createGetPhoneNumberRequest(int pageNo)
    {
        Type type = new TypeToken<RestPageResponse<NumberRecord>>()
        {}.getType();
        // Same paging pattern as the service number rules, at HIGH priority; only the path, record
        // type and tag differ.
        RestPageRequest<RestPageResponse<NumberRecord>> request = new RestPageRequest<RestPageResponse<NumberRecord>>(R.string.rest_path_get_phone_number, pageNo, type, RestRequest.HttpMethod.GET, "[RC]phone_number", RestRequest.HttpPriority.HIGH);
        return request;
    }

    /**
     * The three numbers are passed through unchanged, with no validation or formatting here, so
     * null or empty values reach RingoutRequest as given.
     */
    public RcRestRequest<RingoutResponse> createRingoutRequest(String fromNumber, String toNumber, String callerIdNumber, boolean playPrompt)
    {
        Type type = new TypeToken<RingoutResponse>()
        {}.getType();
        // Create and direct ringout share RingoutRequest. They differ only in path, the numeric
        // argument (110 here, 160 there) and the prompt flag, which is always false for direct.
        RingoutRequest<RingoutResponse> request = new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, type, RestRequest.HttpMethod.POST, "[RC]ringout_create", fromNumber, toNumber, callerIdNumber, 110, playPrompt);
        return request;
    }

    public RcRestRequest<RingoutResponse> createRingoutStatusRequest()
    {
        Type type = new TypeToken<RingoutResponse>()
        {}.getType();
        // Status and cancel both reuse the create-ringout path and the short RingoutRequest
        // constructor that takes no numbers; only the HTTP method, GET here and DELETE below,
        // tells them apart.
        RingoutRequest<RingoutResponse> request = new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, type, RestRequest.HttpMethod.GET, "[RC]ringout_status");
        return request;
    }

    public RcRestRequest<RingoutResponse> createCancelRingoutRequest()
    {
        Type type = new TypeToken<RingoutResponse>()
        {}.getType();
        RingoutRequest<RingoutResponse> request = new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, type, RestRequest.HttpMethod.DELETE, "[RC]ringout_cancel");
        return request;
    }

    public RcRestRequest<RingoutResponse> createDirectRingoutRequest(String fromNumber, String toNumber, String callerIdNumber)
    {
        Type type = new TypeToken<RingoutResponse>()
        {}.getType();
        RingoutRequest<RingoutResponse> request = new RingoutRequest<RingoutResponse>(R.string.rest_path_create_direct_ring_out, type, RestRequest.HttpMethod.POST, "[RC]ringout_direct", fromNumber, toNumber, callerIdNumber, 160, false);
        return request;
    }

    public RcRestRequest<ExtensionInfoResponse> createGetExtensionInfoRequest()
    {
        Type type = new TypeToken<ExtensionInfoResponse>()
        {}.getType();
        // Read-only fetch of extension info; the update request below targets the same path
        // resource.
        RestExtensionInfoRequest<ExtensionInfoResponse> request = new RestExtensionInfoRequest<ExtensionInfoResponse>(R.string.rest_path_get_extension_info, type, RestRequest.HttpMethod.GET, "[RC]extensionInfo");
        return request;
    }

    public RcRestRequest<UpdateExtensionResponse> createUpdateExtensionRequest(String extensionContent)
    {
        Type type = new TypeToken<UpdateExtensionResponse>()
        {}.getType();
        // Same path as the extension-info fetch but with PUT; extensionContent is forwarded
        // untouched to UpdateExtensionRequest, which does whatever encoding the body needs.
        UpdateExtensionRequest<UpdateExtensionResponse> request = new UpdateExtensionRequest<UpdateExtensionResponse>(R.string.rest_path_get_extension_info, type, RestRequest.HttpMethod.PUT, "[RC]update_extension", extensionContent);
        return request;
    }

    public RcRestRequest<RestHttpRegisterResponse> createHttpRegisterRequest(String info)
    {
        Type type = new TypeToken<RestHttpRegisterResponse>()
        {}.getType();
        // The info string goes unchanged to HttpRegisterRequest, sent as a POST.
        HttpRegisterRequest<RestHttpRegisterResponse> request = new HttpRegisterRequest<RestHttpRegisterResponse>(R.string.rest_path_http_register, type, RestRequest.HttpMethod.POST, "[RC]httpRegister", info);
        return request;
    }

    public RcRestRequest<RestPageResponse<CountryRecord>> createGetDialingPlansRequest(int pageNo)
    {
        Type type = new TypeToken<RestPageResponse<CountryRecord>>()
        {}.getType();
        // Dialing plans are paged like the other list data, one page per request at HIGH priority.
        RestPageRequest<RestPageResponse<CountryRecord>> request = new RestPageRequest<RestPageResponse<CountryRecord>>(R.string.rest_path_get_dialing_plans, pageNo, type, RestRequest.HttpMethod.GET, "[RC]DialingPlansRequest", RestRequest.HttpPriority.HIGH);
        return request;
    }

    public ContactSyncRequest createPersonalContactsFSyncRequest(int version)
    {
        // Full sync passes null as the sync id, while the incremental variant below forwards the
        // caller's syncId; neither supplies a response Type, so ContactSyncRequest defines its own
        // result handling.
        ContactSyncRequest request = new ContactSyncRequest(R.string.rest_personal_contacts_fsync, version, null, "[RC]PersonalContactsFSync");
        return request;
    }

    public ContactSyncRequest createPersonalContactsISyncRequest(int version, String syncId)
    {
        // Same ContactSyncRequest constructor as the full sync, only the path, sync id and log tag
        // differ.
        ContactSyncRequest request = new ContactSyncRequest(R.string.rest_personal_contacts_isync, version, syncId, "[RC]PersonalContactsISync");
        return request;
    }

    public RcRestRequest<ConferenceResponse> createGetConferenceInfoRequest()
    {
        Type type = new TypeToken<ConferenceResponse>()
        {}.getType();
        // Conference info is requested at HIGH priority; the country-id variant below uses its own
        // path and leaves out the priority argument.
        RestListRequest<ConferenceResponse> request = new RestListRequest<ConferenceResponse>(R.string.rest_path_get_conference, type, RestRequest.HttpMethod.GET, "[RC]ConferenceAPI", RestRequest.HttpPriority.HIGH);
        return request;
    }


    /**
     * Create Conference with param country id
     */
    public RcRestRequest<ConferenceResponse> createGetConferenceWithCountryIdRequest()
    {
        Type type = new TypeToken<ConferenceResponse>()
        {}.getType();
        RestListRequest<ConferenceResponse> request = new RestListRequest<ConferenceResponse>(R.string.rest_path_get_conference_with_countryid, type, RestRequest.HttpMethod.GET, "[RC]ConferenceAPI");
        return request;
    }

    public RcRestRequest<Void> createDownloadPhoneDataRequest(File tmpFile)
    {
        // Void with a null Type because no response object is deserialized; tmpFile is forwarded
        // unchanged to DownloadPhoneDataRequest.
        RcRestRequest<Void> request = new DownloadPhoneDataRequest<Void>(R.string.rest_path_download_phone_data, null, RestRequest.HttpMethod.GET, "[RC]DownloadPhoneData", tmpFile);
        return request;
    }

    public RcRestRequest<GcmSubscribeResponse> createGcmSubscribeRequest(String regId, boolean is5x)
    {
        Type type = new TypeToken<GcmSubscribeResponse>()
        {}.getType();
        // Built with the base RcRestRequest rather than a subclass, so the body and content type
        // must be attached explicitly below.
        RcRestRequest<GcmSubscribeResponse> request = new RcRestRequest<GcmSubscribeResponse>(R.string.rest_path_subscribe_incoming_call, type, RestRequest.HttpMethod.POST, "[RC]SubscribeAPI", RestRequest.HttpPriority.HIGH);

        SubscribeMode body = new SubscribeMode();

        DeliveryMode delivery_mode = new DeliveryMode();
        // The registration id is stored as given; a null or empty regId is not checked here.
        delivery_mode.registrationId = regId;
        // The certificate name depends only on is5x: "com.ixlevan.android/regular" when true,
        // "com.ixlevan.android" otherwise.
        if (is5x)
        {
            delivery_mode.certificateName = "com.ixlevan.android/regular";
        }
        else
        {
            delivery_mode.certificateName = "com.ixlevan.android";
        }

        body.deliveryMode = delivery_mode;
        // Starts empty; filter strings are appended in a fixed order chosen by is5x and by
        // permission checks, each read from app resources.
        body.eventFilters = new ArrayList<String>();


        // With is5x: the message-store filter if messages are readable; then, with HUD enabled,
        // the BLF list filter plus the BLF presence filter when presence is readable; without HUD,
        // only the extension presence filter when presence is readable; the directory contacts
        // filter always ends the list. For example, HUD on with messages and presence readable
        // gives four filters: message store, BLF list, BLF presence, directory contacts.
        if (is5x)
        {
            // Permissions are checked when the request is built, so a permission that changes
            // afterwards is only reflected by building a new subscribe request.
            if (PermissionControl.getInstance().isReadMessagesEnabled(IxleVanApp.getAppContext()))
            {
                body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_message_store_event_filter));
            }
            if (PermissionControl.getInstance().isHudEnabled(IxleVanApp.getAppContext()))
            {
                body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_blf_list_event_filter));
                if (PermissionControl.getInstance().isReadPresenceStatusEnabled(IxleVanApp.getAppContext()))
                {
                    body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_blf_list_presence_event_filter));
                }
            }
            else
            {
                if (PermissionControl.getInstance().isReadPresenceStatusEnabled(IxleVanApp.getAppContext()))
                {
                    body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_extension_presence_event_filter));
                }
            }
            // Added regardless of any permission, so the is5x list is never empty and holds one to
            // four filters.
            body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_directory_contacts_filter));
        }
        else
        {
            // Without is5x no permission is consulted: the list is exactly incoming call then
            // missed calls.
            body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_incoming_call_event_filter));
            body.eventFilters.add(IxleVanApp.getAppContext().getResources().getString(R.string.rest_path_subscribe_missed_calls_event_filter));
        }

        Logger3.info("RestRequestFactory", "createGCMSubscribeRequest(): isRegular = " + is5x);

        // Set after delivery_mode was attached to body, which still takes effect because body
        // holds a reference to this same object.
        delivery_mode.transportType = "RC/GCM";
        // The body is an object, not a string; the explicit JSON Content-Type header tells the
        // server how it is encoded.
        request.setRequestBody(body);
        request.addHeader("Content-Type", "application/json");

        return request;
    }

    public RcRestRequest<GcmSubscribeResponse> createRenewSubscribeRequest()
    {
        Type type = new TypeToken<GcmSubscribeResponse>()
        {}.getType();
        // Renewal sends no body from here and takes no arguments; it only carries the renew path
        // at HIGH priority.
        RcRestRequest<GcmSubscribeResponse> request = new RcRestRequest<GcmSubscribeResponse>(R.string.rest_path_renewSubscribe_info, type, RestRequest.HttpMethod.POST, "[RC]ReNewSubscribeAPI", RestRequest.HttpPriority.HIGH);
        return request;
    }

    public RcRestRequest<CloudPersonalContactInfo> createDeleteContactRequest()
    {
        Type type = new TypeToken<CloudPersonalContactInfo>()
        {}.getType();
        // Delete and update share the single-contact path resource and differ by HTTP method,
        // DELETE here with no content argument versus PUT with contactContent.
        JsonRestRequest<CloudPersonalContactInfo> request = new JsonRestRequest<CloudPersonalContactInfo>(R.string.rest_update_delete_single_contact, type, RestRequest.HttpMethod.DELETE, "[RC]DeleteContact");
        return request;
    }

    public RcRestRequest<CloudPersonalContactInfo> createCreateContactRequest(String csp)
    {
        Type type = new TypeToken<CloudPersonalContactInfo>()
        {}.getType();
        // The csp string is forwarded unchanged to CreateContactRequest as a POST to the create
        // path.
        CreateContactRequest<CloudPersonalContactInfo> request = new CreateContactRequest<CloudPersonalContactInfo>(R.string.rest_create_single_contact, type, RestRequest.HttpMethod.POST, "[RC]CreateSingleContact", csp);
        return request;
    }

    public RcRestRequest<CloudPersonalContactInfo> createUpdateContactRequest(String contactContent)
    {
        Type type = new TypeToken<CloudPersonalContactInfo>()
        {}.getType();
        UpdateContactRequest<CloudPersonalContactInfo> request = new UpdateContactRequest<CloudPersonalContactInfo>(R.string.rest_update_delete_single_contact, type, RestRequest.HttpMethod.PUT, "[RC]UpdateContact", contactContent);
        return request;
    }

    public RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> createGetCloudFavoriteRequest()
    {
        Type type = new TypeToken<RestListResponse<CloudFavoriteContactInfo>>()
        {}.getType();
        // Fetching and updating cloud favorites share one path; this GET has no content, while the
        // update sends contentInfo with PUT.
        RestListRequest<RestListResponse<CloudFavoriteContactInfo>> request = new RestListRequest<RestListResponse<CloudFavoriteContactInfo>>(R.string.rest_path_cloud_favorite, type, RestRequest.HttpMethod.GET, "[RC]GetCloudFavorite");
        return request;
    }

    public RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> createUpdateCloudFavoriteRequest(String contentInfo)
    {
        Type type = new TypeToken<RestListResponse<CloudFavoriteContactInfo>>()
        {}.getType();
        UpdateCloudFavoriteRequest<RestListResponse<CloudFavoriteContactInfo>> request = new UpdateCloudFavoriteRequest<RestListResponse<CloudFavoriteContactInfo>>(R.string.rest_path_cloud_favorite, type, RestRequest.HttpMethod.PUT, "[RC]UpdateCloudFavorite", contentInfo);
        return request;
    }

    public RcRestRequest<RestPageResponse<BLFRecord>> createGetBlfListRequest(int pageNo)
    {
        Type type = new TypeToken<RestPageResponse<BLFRecord>>()
        {}.getType();
        // BLF list pages are fetched one per request, like the other paged data.
        RestPageRequest<RestPageResponse<BLFRecord>> request = new RestPageRequest<RestPageResponse<BLFRecord>>(R.string.rest_path_blf_list, pageNo, type, RestRequest.HttpMethod.GET, "[RC]GetBLFList", RestRequest.HttpPriority.HIGH);
        return request;
    }

    public RcRestRequest<ServiceInfoResponse> createGetServiceInfoRequest()
    {
        Type type = new TypeToken<ServiceInfoResponse>()
        {}.getType();
        RestServiceInfoRequest<ServiceInfoResponse> request = new RestServiceInfoRequest<ServiceInfoResponse>(R.string.rest_path_service_info, type, RestRequest.HttpMethod.GET, "[RC]ServiceInfo");
        return request;
    }

    public RcRestRequest<DownloadCallerIdResponse> createDownloadCallerIdRequest()
    {
        Type type = new TypeToken<DownloadCallerIdResponse>()
        {}.getType();
        // Caller id download and upload share one path: GET here, PUT with content below.
        DownloadCallerIdRequest<DownloadCallerIdResponse> request = new DownloadCallerIdRequest<DownloadCallerIdResponse>(R.string.rest_path_sync_caller_id, type, RestRequest.HttpMethod.GET, "[RC]DownloadCallerId");
        return request;
    }

    public RcRestRequest<UploadCallerIdResponse> createUploadCallerIdRequest(String content)
    {
        Type type = new TypeToken<UploadCallerIdResponse>()
        {}.getType();
        UploadCallerIdRequest<UploadCallerIdResponse> request = new UploadCallerIdRequest<UploadCallerIdResponse>(R.string.rest_path_sync_caller_id, type, RestRequest.HttpMethod.PUT, "[RC]DownloadCallerId", content);
        return request;
    }

    public RcRestRequest<FederatedContactResponse> createGetFederatedAccountContactsRequest()
    {
        Type type = new TypeToken<FederatedContactResponse>()
        {}.getType();
        // FederatedContactsRequest is not generic, so its response type is fixed by that class and
        // only the TypeToken value is passed in.
        FederatedContactsRequest request = new FederatedContactsRequest(R.string.rest_path_federated_account_contacts, type, RestRequest.HttpMethod.GET, "[RC]GetFederatedAccountContacts");
        return request;
    }

    public RcRestRequest<FederatedAccountListResponse> createGetFederatedAccountListRequest()
    {
        Type type = new TypeToken<FederatedAccountListResponse>()
        {}.getType();
        // Uses the base RcRestRequest directly, with no specialized subclass and no body.
        RcRestRequest<FederatedAccountListResponse> request = new RcRestRequest<FederatedAccountListResponse>(R.string.rest_path_federated_account_list, type, RestRequest.HttpMethod.GET, "[RC]GetFederatedAccountList");
        return request;
    }

    public RcRestRequest<Void> createUpdateBusinessHoursRuleRequest()
    {
        // Void and a null Type mean no response object is parsed; no rule content is passed in
        // here.
        RcRestRequest<Void> request = new UpdateBusinessHoursRuleRequest<Void>(R.string.rest_path_answering_rule_business_hours, null, RestRequest.HttpMethod.PUT, "[RC]UpdateBusinessHoursRule");
        return request;
    }

    public RcRestRequest<DigitalLineResponse> createDownloadDigitalLineRequest()
    {
        Type type = new TypeToken<DigitalLineResponse>()
        {}.getType();
        // Fetches digital line data as a single GET, unpaged and at the default priority.
        DownloadDigitalLineRequest<DigitalLineResponse> request = new DownloadDigitalLineRequest<DigitalLineResponse>(R.string.rest_path_sync_digital_line, type, RestRequest.HttpMethod.GET, "[RC]DownloadDigitalLine");
        return request;
    }
}
