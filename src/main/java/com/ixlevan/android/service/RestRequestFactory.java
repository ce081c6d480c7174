/*
 * Declares every REST request the app can build, so services depend on this contract rather than
 * on a concrete builder; ServiceFactory hands each service a DefaultRestRequestFactory through its
 * constructor. Each method returns a new, unsent request typed by its expected response. Paged
 * calls take the page number to fetch, and Void results carry no typed response object.
 */
package com.ixlevan.android.service;

import com.ixlevan.android.contacts.ContactSyncRequest;
import com.ixlevan.android.contacts.CloudFavoriteContactInfo;
import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.model.account.FederatedAccountListResponse;
import com.ixlevan.android.model.contact.FederatedContactResponse;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.model.parklocation.BLFRecord;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.service.request.RcRestRequest;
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

import java.io.File;

public interface RestRequestFactory
{
    RcRestRequest<ClientInfoResponse> createGetClientInfoRequest();

    RcRestRequest<PermissionResponse> createGetPermissionRequest();

    RcRestRequest<AccountResponse> createGetAccountInfoRequest();

    RcRestRequest<GetApiVersionResponse> createGetApiVersionRequest();

    /**
     * pageNo selects a single page; fetching several pages takes one request per page.
     */
    RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> createGetServiceNumberRuleRequest(int pageNo);

    RcRestRequest<RestPageResponse<NumberRecord>> createGetPhoneNumberRequest(int pageNo);

    /**
     * playPrompt is passed straight to the request. The default implementation always passes false
     * for direct ringout.
     */
    RcRestRequest<RingoutResponse> createRingoutRequest(String fromNumber, String toNumber, String callerIdNumber, boolean playPrompt);

    RcRestRequest<RingoutResponse> createRingoutStatusRequest();

    RcRestRequest<RingoutResponse> createCancelRingoutRequest();

    RcRestRequest<RingoutResponse> createDirectRingoutRequest(String fromNumber, String toNumber, String callerIdNumber);

    RcRestRequest<ExtensionInfoResponse> createGetExtensionInfoRequest();

    /**
     * extensionContent is sent as the update body; the implementation forwards it without changes.
     */
    RcRestRequest<UpdateExtensionResponse> createUpdateExtensionRequest(String extensionContent);

    RcRestRequest<RestHttpRegisterResponse> createHttpRegisterRequest(String info);

    RcRestRequest<RestPageResponse<CountryRecord>> createGetDialingPlansRequest(int pageNo);

    /**
     * The default implementation forwards this int as the version argument of a full sync, with a
     * null sync id.
     */
    ContactSyncRequest createPersonalContactsFSyncRequest(int pageNo);

    /**
     * The default implementation forwards position as the version and syncToken as the sync id of
     * an incremental sync.
     */
    ContactSyncRequest createPersonalContactsISyncRequest(int position, String syncToken);

    RcRestRequest<ConferenceResponse> createGetConferenceInfoRequest();

    RcRestRequest<ConferenceResponse> createGetConferenceWithCountryIdRequest();

    /**
     * tmpFile is handed unchanged to the request that downloads phone data.
     */
    RcRestRequest<Void> createDownloadPhoneDataRequest(File tmpFile);

    /**
     * is5x selects both the certificate name and which event filters are subscribed; in the
     * default implementation the filters also depend on current permissions.
     */
    RcRestRequest<GcmSubscribeResponse> createGcmSubscribeRequest(String regId, boolean is5x);

    RcRestRequest<GcmSubscribeResponse> createRenewSubscribeRequest();

    RcRestRequest<CloudPersonalContactInfo> createDeleteContactRequest();

    /**
     * csp is forwarded unchanged as the create request's content.
     */
    RcRestRequest<CloudPersonalContactInfo> createCreateContactRequest(String csp);

    RcRestRequest<CloudPersonalContactInfo> createUpdateContactRequest(String contactContent);

    RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> createGetCloudFavoriteRequest();

    /**
     * contentInfo becomes the PUT content on the same path as the favorites fetch.
     */
    RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> createUpdateCloudFavoriteRequest(String contentInfo);

    RcRestRequest<RestPageResponse<BLFRecord>> createGetBlfListRequest(int pageNo);

    RcRestRequest<ServiceInfoResponse> createGetServiceInfoRequest();

    RcRestRequest<DownloadCallerIdResponse> createDownloadCallerIdRequest();

    /**
     * content is uploaded with PUT on the same path the caller id download reads.
     */
    RcRestRequest<UploadCallerIdResponse> createUploadCallerIdRequest(String content);

    RcRestRequest<FederatedContactResponse> createGetFederatedAccountContactsRequest();

    RcRestRequest<FederatedAccountListResponse> createGetFederatedAccountListRequest();

    RcRestRequest<Void> createUpdateBusinessHoursRuleRequest();

    RcRestRequest<DigitalLineResponse> createDownloadDigitalLineRequest();
}
