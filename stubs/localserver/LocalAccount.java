// Stand-in for the app's REST server (which can't be had here): one account that its starter adds to
// LocalRestServer, with the data that login reads and the lists that the app's jobs change.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension (user) of an account. The starter fills the public fields; the server answers the
 * account data from them. A resource can also be given whole as JSON with {@link #set}, which then
 * wins over what the fields give (e.g. "client-info", "service-info", "sip-provision").
 */
public class LocalAccount {

    public final String phone;
    public final String extension;
    public String password;

    public long accountId = 400100L;
    public long extensionId;
    public String firstName = "Test";
    public String lastName = "User";
    public String email = "";
    public String company = "";
    /** Account's main number; the user's direct number is {@link #phone}. */
    public String mainNumber;
    public String countryIsoCode = "US";
    public String countryName = "United States";
    public String callingCode = "1";
    public long countryId = 1L;
    public int brandId = 1210;
    public String servicePlanName = "Office";
    public String extensionType = "User";
    public String status = "Enabled";
    public boolean admin = false;
    /** Single sign-on only: the password grant is refused with OAU-161. */
    public boolean ssoOnly = false;
    public String setupWizardState = "Completed";
    /** client-info web URIs; login needs the EULA and emergency-disclaimer ones. */
    public String eulaUri = DEFAULT_EULA_URI;
    public String emergencyDisclaimerUri = DEFAULT_EMERGENCY_DISCLAIMER_URI;
    /** Also what client-info gives before sign-in (to an application token). */
    static final String DEFAULT_EULA_URI = "https://www.telco.example/legal/eula";
    static final String DEFAULT_EMERGENCY_DISCLAIMER_URI = "https://www.telco.example/legal/emergency";
    /** Permission ids of the user (authz profile); calls that need one he lacks get CMN-408. */
    public final List<String> permissions = new ArrayList<String>(Arrays.asList(
            "ReadMessages", "EditMessages", "ReadCallLog", "EditCallLog", "ReadPresenceStatus",
            "EditPresenceStatus", "InternalSMS", "OutboundSMS", "InboundSMS", "LocalSMS", "InternationalSMS",
            "OutboundFaxes", "ReadPersonalContacts", "EditPersonalContacts", "ReadCompanyInfo",
            "ReadBlockedNumbers", "EditBlockedNumbers", "OrganizeConference", "RingOut", "EditExtensionInfo",
            "EditCallerIDSettings", "OutboundCallerId", "InternationalCalls", "IxleVanMobileApp", "Meetings",
            "ReadUserInfo", "EditUserInfo", "CallHandling", "HUD"));
    /** Service features of the extension: name to enabled. */
    public final Map<String, Boolean> serviceFeatures = new LinkedHashMap<String, Boolean>();
    /** Phone numbers of the extension (also the caller ids it may use). */
    public final List<JsonObject> phoneNumbers = new ArrayList<JsonObject>();
    /** Countries the account may dial (dialing plans). */
    public final List<JsonObject> dialingPlans = new ArrayList<JsonObject>();
    /** Special numbers rules (e.g. 911). */
    public final List<JsonObject> specialNumbers = new ArrayList<JsonObject>();
    /** Digital lines (devices with phone lines and emergency address). */
    public final List<JsonObject> digitalLines = new ArrayList<JsonObject>();
    /** Call-flip (forwarding) numbers. */
    public final List<JsonObject> forwardingNumbers = new ArrayList<JsonObject>();

    // --- state that the app's calls change (kept so that a later GET reads it back) ---
    final Map<String, JsonElement> resources = new HashMap<String, JsonElement>();
    final List<JsonObject> favorites = new ArrayList<JsonObject>();
    final List<JsonObject> contacts = new ArrayList<JsonObject>();
    final List<JsonObject> messages = new ArrayList<JsonObject>();
    final List<JsonObject> calls = new ArrayList<JsonObject>();
    public final List<JsonObject> blockedNumbers = new ArrayList<JsonObject>();
    final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
    final Map<String, String> attachmentTypes = new HashMap<String, String>();
    public JsonObject presence;
    /** Calls parked at this park location (its presence shows them as active calls). */
    final List<JsonObject> parkedCalls = new ArrayList<JsonObject>();
    /** The conferencing settings, once the app first read them (its default dial-in number among them). */
    public JsonObject conferencing;
    /** The extension's caller ID for the mobile app: a number of the extension, or "Blocked". */
    public String callerId;
    /** The faxes this extension sent: each request's JSON (to, coverIndex, coverPageText) and in "files" its documents' contents. */
    public final List<JsonObject> faxesSent = new java.util.concurrent.CopyOnWriteArrayList<JsonObject>();
    byte[] profileImage;
    String profileImageType;
    JsonObject businessHoursRule;

    public LocalAccount(String phone, String extension, String password) {
        this.phone = phone;
        this.extension = extension == null ? "" : extension;
        this.password = password;
        this.mainNumber = phone;
        for (String f : new String[]{"VoipCalling", "SMS", "SMSReceiving", "Pager", "PagerReceiving", "Fax",
                "FaxReceiving", "Voicemail", "RingOut", "Presence", "CallerId", "Conferencing",
                "DND", "EncryptionAtRest", "HUD", "CallPark", "BlockedMessageForwarding", "Paging",
                "InternationalCalling", "SalesForce"}) {
            serviceFeatures.put(f, Boolean.TRUE);
        }
        JsonObject number = new JsonObject();
        number.addProperty("phoneNumber", phone);
        number.addProperty("usageType", "DirectNumber");
        number.addProperty("type", "VoiceFax");
        JsonArray features = new JsonArray();
        for (String f : new String[]{"SmsSender", "MmsSender", "CallerId", "Fax"}) {
            features.add(f);
        }
        number.add("features", features);
        phoneNumbers.add(number);
    }

    /** Gives a whole resource as JSON (keys as the app's parsers read them). */
    public LocalAccount set(String resource, String json) {
        resources.put(resource, JsonParser.parseString(json));
        return this;
    }

    String name() {
        return (firstName + " " + lastName).trim();
    }

    boolean hasPermission(String permission) {
        return permission == null || permissions.contains(permission);
    }
}
