// Stand-in for the app's REST server (which can't be had here): the endpoints that the app calls,
// answered from the accounts that LocalRestServer's starter added and from what the app sent before.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Each route's handler builds its JSON answer from the caller's LocalAccount, and most read
 * handlers first return a deep copy of a resource stored on that account under the matching name,
 * building one from the account's fields only when none is stored. Write handlers change the
 * account object itself, so the extension, favorites, caller id and business-hours rule sent
 * earlier come back on later reads. Sync tokens in this stub are just the Base64 of kind,
 * extension id and the shared change counter, and `touch` and `seq` tie records to that counter.
 * `batch`, `parts` and `jsonPart` write and read multipart/mixed bodies by plain string splitting.
 */
final class LocalRoutes {

    private static final String V1 = "/restapi/v1\\.0";
    private static final String ACC = V1 + "/account/~";
    private static final String EXT = ACC + "/extension/~";
    /** The server release this stand-in answers as (the app turns features on by it, up to 10.1). */
    static final String SERVER_VERSION = "10.1.0.1";

    private LocalRoutes() {
    }

    static void register(final LocalRestServer s) {
        // ---------------------------------------------------------------- login
        s.route("GET", "/restapi/?", false, null, c -> LocalRestServer.json(apiVersions(s, null)));
        s.route("GET", V1, false, null, c -> LocalRestServer.json(apiVersions(s, "v1.0")));
        s.route("GET", V1 + "/client-info", false, null, c -> LocalRestServer.json(clientInfo(s, c.account)));
        s.route("GET", V1 + "/dictionary/country", false, null, c -> {
            List<JsonObject> countries = new ArrayList<JsonObject>();
            Set<String> seen = new TreeSet<String>();
            for (LocalAccount a : s.accounts()) {
                for (JsonObject country : dialingPlans(a)) {
                    if (seen.add(country.get("id").getAsString())) {
                        countries.add(country);
                    }
                }
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/dictionary/country", countries));
        });
        s.route("GET", ACC, true, null, c -> LocalRestServer.json(account(s, c.account)));
        s.route("GET", ACC + "/service-info", true, null, c -> LocalRestServer.json(serviceInfo(s, c.account)));
        s.route("GET", ACC + "/dialing-plan", true, null,
                c -> LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/dialing-plan", dialingPlans(c.account))));
        s.route("GET", EXT, true, null, c -> LocalRestServer.json(extension(s, c.account)));
        s.route("PUT", EXT, true, "EditExtensionInfo", c -> {
            updateExtension(c.account, c.json());
            return LocalRestServer.json(extension(s, c.account));
        });
        s.route("GET", EXT + "/authz-profile", true, null, c -> LocalRestServer.json(permissions(s, c.account)));
        s.route("GET", EXT + "/phone-number", true, null, c -> LocalRestServer.json(
                s.page(c, "/restapi/v1.0/account/~/extension/~/phone-number", phoneNumbers(s, c.account))));
        s.route("GET", "(?:" + V1 + "/client-info|" + ACC + ")/(?:special|service)-number-rule", true, null, c -> LocalRestServer.json(
                s.page(c, "/restapi/v1.0/client-info/special-number-rule", specialNumbers(s, c.account))));
        s.route("POST", V1 + "/client-info/sip-provision", true, null, c -> LocalRestServer.json(sipProvision(s, c)));
        s.route("GET", EXT + "/favorite", true, null, c -> LocalRestServer.json(records(c.account.favorites)));
        s.route("PUT", EXT + "/favorite", true, null, c -> {
            JsonArray in = c.json().getAsJsonArray("records");
            c.account.favorites.clear();
            for (int i = 0; in != null && i < in.size(); i++) {
                JsonObject f = in.get(i).getAsJsonObject().deepCopy();
                if (!f.has("id")) {
                    f.addProperty("id", i + 1);
                }
                c.account.favorites.add(f);
            }
            return LocalRestServer.json(records(c.account.favorites));
        });
        s.route("GET", EXT + "/caller-id", true, null, c -> LocalRestServer.json(callerId(s, c.account)));
        s.route("PUT", EXT + "/caller-id", true, "EditCallerIDSettings", c -> {
            JsonArray byFeature = c.json().getAsJsonArray("byFeature");
            for (int i = 0; byFeature != null && i < byFeature.size(); i++) {
                JsonObject f = byFeature.get(i).getAsJsonObject();
                if ("MobileApp".equals(str(f, "feature")) && f.has("callerId")) {
                    JsonObject id = f.getAsJsonObject("callerId");
                    JsonObject info = id.has("phoneInfo") ? id.getAsJsonObject("phoneInfo") : null;
                    String number = str(info, "phoneNumber");
                    if (info != null && number == null) { // the app names its number by id
                        for (JsonObject n : phoneNumbers(s, c.account)) {
                            number = str(n, "id").equals(str(info, "id")) ? str(n, "phoneNumber") : number;
                        }
                    }
                    if (info != null && (number == null || findNumber(c.account, number) == null)) {
                        throw new LocalRestServer.Fault(400, "InvalidParameter",
                                "Parameter [phoneNumber] value is invalid: not a number of the extension", "phoneNumber");
                    }
                    c.account.callerId = number != null ? number : str(id, "type");
                }
            }
            return LocalRestServer.json(callerId(s, c.account));
        });
        s.route("GET", EXT + "/device", true, null, c -> LocalRestServer.json(digitalLines(c.account)));
        s.route("GET", EXT + "/answering-rule/business-hours-rule", true, null, c ->
                LocalRestServer.json(c.account.businessHoursRule == null ? new JsonObject() : c.account.businessHoursRule));
        s.route("PUT", EXT + "/answering-rule/business-hours-rule", true, "CallHandling", c -> {
            JsonObject rule = c.bodyText().trim().isEmpty() ? new JsonObject() : c.json();
            rule.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/answering-rule/business-hours-rule"));
            c.account.businessHoursRule = rule;
            return LocalRestServer.json(rule);
        });
        s.route("GET", ACC + "(?:/directory)?/federation", true, null, c -> {
            JsonObject o = given(c.account, "federation");
            if (o == null) {
                o = new JsonObject();
                o.add("accounts", new JsonArray());
            }
            return LocalRestServer.json(o);
        });

        LocalMessages.register(s);
        LocalCalls.register(s);
        LocalPeople.register(s);
    }

    // ---------------------------------------------------------------- login answers

    static JsonObject given(LocalAccount a, String resource) {
        JsonElement e = a == null ? null : a.resources.get(resource);
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : null;
    }

    static JsonObject apiVersions(LocalRestServer s, String only) {
        JsonObject v = new JsonObject();
        v.addProperty("uri", s.uri("/restapi/v1.0"));
        v.addProperty("versionString", "1.0.40");
        v.addProperty("releaseDate", "2020-01-01T00:00:00.000Z");
        v.addProperty("uriString", "v1.0");
        if (only != null) {
            v.addProperty("serverVersion", SERVER_VERSION);
            return v;
        }
        JsonObject o = new JsonObject();
        o.addProperty("uri", s.uri("/restapi/"));
        JsonArray list = new JsonArray();
        list.add(v);
        o.add("apiVersions", list);
        o.addProperty("serverVersion", SERVER_VERSION);
        o.addProperty("serverRevision", "local");
        return o;
    }

    static JsonObject clientInfo(LocalRestServer s, LocalAccount a) {
        JsonObject given = given(a, "client-info");
        if (given != null) {
            return given;
        }
        JsonObject web = new JsonObject();
        String[] pages = {"mobileWebReporting", "liveReports", "mobileWebQosReports", "analyticsPortal",
                "expressSetupMobile", "mobileWebBilling", "mobileWebPhoneSystem", "mobileWebUserSettings",
                "mobileWebTellAFriend", "mobileWebInternationalCalling", "mobileWebCallHandling",
                "mobileWebResetPassword", "mobileWebChangePassword", "mobileWebUsers", "mobileWebTrialUpgrade",
                "appDownload"};
        for (String page : pages) {
            web.addProperty(page, s.uri("/mobileweb/" + page));
        }
        web.addProperty("mobileAssetsHome", s.uri("/assets"));
        web.addProperty("expiresIn", 86400);
        web.addProperty("EULA", a == null ? LocalAccount.DEFAULT_EULA_URI : a.eulaUri);
        web.addProperty("emergencyDisclaimer", a == null ? LocalAccount.DEFAULT_EMERGENCY_DISCLAIMER_URI : a.emergencyDisclaimerUri);
        JsonObject interop = new JsonObject();
        for (String id : new String[]{"serviceWeb", "expressSetup", "liveReports", "qosReports", "analyticsPortal"}) {
            interop.addProperty(id, id + "-client");
        }
        JsonObject provisioning = new JsonObject();
        provisioning.add("webUris", web);
        provisioning.add("hints", new JsonObject());
        provisioning.add("interopClientIds", interop);
        JsonObject o = new JsonObject();
        o.addProperty("uri", s.uri("/restapi/v1.0/client-info"));
        o.add("provisioning", provisioning);
        return o;
    }

    /** The config files under the assets home (client-info's mobileAssetsHome), fetched without a token. */
    private static final Map<String, String> ASSETS = new java.util.HashMap<String, String>();
    static {
        String common = "/assets/common/production/config/";
        ASSETS.put("/assets/mobile/production/config/featuresSwitch.json", "{\"calendar\":1,\"logDebug\":0}");
        ASSETS.put(common + "voipSettings.json", "{\"sip_backup_ports\":{\"sip_tcp_port\":5091,\"sip_tls_port\":5097,"
                + "\"primary_tcp_timer_interval\":30,\"backup_tcp_timer_interval\":30,"
                + "\"primary_tls_timer_interval\":30,\"backup_tls_timer_interval\":30}}");
        ASSETS.put(common + "preCallVoIPQuality_android.json", "{\"enable\":0}");
        ASSETS.put(common + "aec_echo_cancellation.json", "[]");
        ASSETS.put(common + "aecm_echo_cancellation.json", "[]");
        ASSETS.put(common + "built_in_echo_cancellation.json", "[]");
        ASSETS.put(common + "meetingEventRegex_9_0_1.json", "{\"meetings\":[{\"name\":\"Video meeting\",\"app\":\"Browser\","
                + "\"join\":\"https?://[\\\\w.-]+/(?:j|join|meet)/([\\\\w-]+)\\\\S*\",\"openUris\":[\"{0}\"]}],"
                + "\"phone\":\"\\\\+?\\\\d[\\\\d ()-]{6,}\\\\d\","
                + "\"accessCode\":\"(?:access code|meeting id|pin)\\\\s*[:#]?\\\\s*(\\\\d[\\\\d ]{2,}\\\\d)\"}");
    }

    static LocalRestServer.Reply asset(String path) {
        String body = ASSETS.get(path);
        if (body == null) {
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [path] is not found: " + path, "path");
        }
        LocalRestServer.Reply r = LocalRestServer.bytes("application/json", body.getBytes(StandardCharsets.UTF_8));
        r.headers.put("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
        return r;
    }

    static JsonObject country(LocalAccount a) {
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(a.countryId));
        c.addProperty("uri", "/restapi/v1.0/dictionary/country/" + a.countryId);
        c.addProperty("name", a.countryName);
        c.addProperty("isoCode", a.countryIsoCode);
        c.addProperty("callingCode", a.callingCode);
        c.addProperty("numberSelling", true);
        c.addProperty("loginAllowed", true);
        return c;
    }

    static JsonObject account(LocalRestServer s, LocalAccount a) {
        JsonObject given = given(a, "account");
        if (given != null) {
            return given;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", a.accountId);
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId));
        o.addProperty("mainNumber", a.mainNumber);
        o.addProperty("status", a.status);
        o.addProperty("setupWizardState", a.setupWizardState);
        o.addProperty("outboundCallPrefix", 0);
        o.add("serviceInfo", servicePlan(s, a));
        LocalAccount operator = null;
        for (LocalAccount other : s.accounts()) {
            if (other.accountId == a.accountId && other.admin && operator == null) {
                operator = other;
            }
        }
        operator = operator == null ? a : operator;
        JsonObject op = new JsonObject();
        op.addProperty("id", operator.extensionId);
        op.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + operator.extensionId));
        op.addProperty("extensionNumber", operator.extension);
        o.add("operator", op);
        return o;
    }

    private static JsonObject servicePlan(LocalRestServer s, LocalAccount a) {
        JsonObject brand = new JsonObject();
        brand.addProperty("id", String.valueOf(a.brandId));
        brand.addProperty("name", "Telco");
        brand.add("homeCountry", country(a));
        JsonObject plan = new JsonObject();
        plan.addProperty("id", "1");
        plan.addProperty("name", a.servicePlanName);
        plan.addProperty("edition", "Standard");
        JsonObject billing = new JsonObject();
        billing.addProperty("id", "1");
        billing.addProperty("name", "Monthly");
        billing.addProperty("durationUnit", "Month");
        billing.addProperty("duration", 1);
        billing.addProperty("type", "Regular");
        JsonObject o = new JsonObject();
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/service-info"));
        o.add("brand", brand);
        o.add("servicePlan", plan);
        o.add("billingPlan", billing);
        return o;
    }

    static JsonObject serviceInfo(LocalRestServer s, LocalAccount a) {
        JsonObject given = given(a, "service-info");
        if (given != null) {
            return given;
        }
        JsonObject o = servicePlan(s, a);
        o.addProperty("servicePlanName", a.servicePlanName);
        o.add("serviceFeatures", features(a));
        JsonObject limits = new JsonObject();
        int longest = 0;
        int shortest = Integer.MAX_VALUE;
        for (LocalAccount other : s.accounts()) {
            if (other.accountId == a.accountId && !other.extension.isEmpty()) {
                longest = Math.max(longest, other.extension.length());
                shortest = Math.min(shortest, other.extension.length());
            }
        }
        limits.addProperty("maxExtensionNumberLength", Math.max(longest, 3));
        limits.addProperty("shortExtensionNumberLength", shortest == Integer.MAX_VALUE ? 3 : shortest);
        limits.addProperty("freeSoftPhoneLinesPerExtension", 1);
        limits.addProperty("meetingSize", 100);
        limits.addProperty("maxMonitoredExtensionsPerUser", 100);
        limits.addProperty("siteCodeLength", 0);
        o.add("limits", limits);
        return o;
    }

    private static JsonArray features(LocalAccount a) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> f : a.serviceFeatures.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("featureName", f.getKey());
            o.addProperty("enabled", f.getValue());
            list.add(o);
        }
        return list;
    }

    static JsonObject extension(LocalRestServer s, LocalAccount a) {
        JsonObject given = given(a, "extension");
        if (given != null) {
            return given;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", a.extensionId);
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId));
        o.addProperty("extensionNumber", a.extension);
        o.addProperty("name", a.name());
        o.addProperty("type", a.extensionType);
        o.addProperty("status", a.status);
        o.addProperty("setupWizardState", a.setupWizardState);
        JsonObject contact = new JsonObject();
        contact.addProperty("firstName", a.firstName);
        contact.addProperty("lastName", a.lastName);
        contact.addProperty("company", a.company);
        contact.addProperty("email", a.email);
        contact.addProperty("businessPhone", a.phone);
        o.add("contact", contact);
        JsonObject regional = new JsonObject();
        regional.add("homeCountry", country(a));
        o.add("regionalSettings", regional);
        o.add("serviceFeatures", features(a));
        JsonObject perms = new JsonObject();
        JsonObject admin = new JsonObject();
        admin.addProperty("enabled", a.admin);
        perms.add("admin", admin);
        JsonObject intl = new JsonObject();
        intl.addProperty("enabled", a.hasPermission("InternationalCalls"));
        perms.add("internationalCalling", intl);
        o.add("permissions", perms);
        JsonObject account = new JsonObject();
        account.addProperty("id", String.valueOf(a.accountId));
        account.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId));
        o.add("account", account);
        if (a.profileImage != null) {
            JsonObject image = new JsonObject();
            image.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId
                    + "/profile-image"));
            image.addProperty("etag", Integer.toHexString(java.util.Arrays.hashCode(a.profileImage)));
            o.add("profileImage", image);
        }
        return o;
    }

    private static void updateExtension(LocalAccount a, JsonObject body) {
        if (body.has("setupWizardState")) {
            a.setupWizardState = body.get("setupWizardState").getAsString();
        }
        if (body.has("contact")) {
            JsonObject contact = body.getAsJsonObject("contact");
            a.firstName = contact.has("firstName") ? contact.get("firstName").getAsString() : a.firstName;
            a.lastName = contact.has("lastName") ? contact.get("lastName").getAsString() : a.lastName;
            a.email = contact.has("email") ? contact.get("email").getAsString() : a.email;
            a.company = contact.has("company") ? contact.get("company").getAsString() : a.company;
        }
        if (body.has("status")) {
            a.status = body.get("status").getAsString();
        }
    }

    static JsonObject permissions(LocalRestServer s, LocalAccount a) {
        JsonObject given = given(a, "authz-profile");
        if (given != null) {
            return given;
        }
        JsonArray list = new JsonArray();
        for (String p : a.permissions) {
            JsonObject permission = new JsonObject();
            permission.addProperty("id", p);
            permission.addProperty("uri", s.uri("/restapi/v1.0/dictionary/permission/" + p));
            JsonObject role = new JsonObject();
            role.addProperty("id", a.admin ? "SuperAdmin" : "User");
            role.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/user-role/" + (a.admin ? "SuperAdmin" : "User")));
            JsonObject entry = new JsonObject();
            entry.add("permission", permission);
            entry.add("effectiveRole", role);
            entry.addProperty("scope", "Self");
            list.add(entry);
        }
        JsonObject o = new JsonObject();
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId + "/authz-profile"));
        o.add("permissions", list);
        return o;
    }

    static List<JsonObject> phoneNumbers(LocalRestServer s, LocalAccount a) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        int i = 0;
        for (JsonObject n : a.phoneNumbers) {
            JsonObject o = n.deepCopy();
            if (!o.has("id")) {
                o.addProperty("id", a.extensionId * 100 + (++i));
            }
            o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/phone-number/" + o.get("id").getAsString()));
            if (!o.has("country")) {
                o.add("country", country(a));
            }
            if (!o.has("paymentType")) {
                o.addProperty("paymentType", "Local");
            }
            if (!o.has("location")) {
                o.addProperty("location", a.countryName);
            }
            list.add(o);
        }
        return list;
    }

    static List<JsonObject> dialingPlans(LocalAccount a) {
        if (!a.dialingPlans.isEmpty()) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject o : a.dialingPlans) {
                list.add(o.deepCopy());
            }
            return list;
        }
        return new ArrayList<JsonObject>(Collections.singletonList(country(a)));
    }

    static List<JsonObject> specialNumbers(LocalRestServer s, LocalAccount a) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (!a.specialNumbers.isEmpty()) {
            for (JsonObject o : a.specialNumbers) {
                list.add(o.deepCopy());
            }
            return list;
        }
        JsonObject features = new JsonObject();
        features.add("voip", feature(true, null, null));
        features.add("ringOut", feature(false, "SPN-2", "Emergency calls cannot be made with ring-out"));
        features.add("faxOut", feature(false, "SPN-3", "Emergency numbers cannot receive faxes"));
        features.add("sms", feature(false, "SPN-4", "Emergency numbers cannot receive texts"));
        JsonObject rule = new JsonObject();
        rule.addProperty("id", "1");
        rule.addProperty("uri", s.uri("/restapi/v1.0/client-info/special-number-rule/1"));
        rule.addProperty("phoneNumber", "911");
        rule.addProperty("description", "Emergency");
        rule.add("features", features);
        list.add(rule);
        return list;
    }

    private static JsonObject feature(boolean enabled, String reasonId, String message) {
        JsonObject f = new JsonObject();
        f.addProperty("enabled", enabled);
        if (reasonId != null) {
            JsonObject reason = new JsonObject();
            reason.addProperty("id", reasonId);
            reason.addProperty("message", message);
            f.add("reason", reason);
        }
        return f;
    }

    private static JsonObject sipProvision(LocalRestServer s, LocalRestServer.Call c) {
        LocalAccount a = c.account;
        JsonObject given = given(a, "sip-provision");
        if (given != null) {
            return given;
        }
        boolean voip = Boolean.TRUE.equals(a.serviceFeatures.get("VoipCalling"));
        JsonObject sip = new JsonObject();
        sip.addProperty("username", digits(a.phone) + "*" + a.extension);
        sip.addProperty("password", Integer.toHexString((a.extensionId + a.password).hashCode()));
        sip.addProperty("authorizationId", String.valueOf(a.extensionId));
        sip.addProperty("domain", "sip.telco.example");
        sip.addProperty("outboundProxy", "sip.telco.example:5090");
        sip.addProperty("transport", "TCP");
        sip.addProperty("switchBackInterval", 0);
        JsonArray sipInfo = new JsonArray();
        sipInfo.add(sip);
        JsonObject flags = new JsonObject();
        flags.addProperty("voipFeatureEnabled", voip ? "True" : "False");
        flags.addProperty("voipCountryBlocked", "False");
        flags.addProperty("outboundCallsEnabled", voip ? "True" : "False");
        flags.addProperty("dscpEnabled", false);
        JsonObject device = new JsonObject();
        JsonObject body = c.bodyText().trim().isEmpty() ? new JsonObject() : c.json();
        JsonObject sent = body.has("device") ? body.getAsJsonObject("device") : new JsonObject();
        device.addProperty("id", sent.has("computerName") ? sent.get("computerName").getAsString() : String.valueOf(a.extensionId));
        device.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/device/" + a.extensionId));
        device.addProperty("type", "SoftPhone");
        device.addProperty("status", "Online");
        JsonObject o = new JsonObject();
        o.add("device", device);
        o.add("sipInfo", sipInfo);
        o.add("sipFlags", flags);
        o.add("sipErrorCodes", new JsonArray());
        o.addProperty("pollingInterval", 86400);
        return o;
    }

    private static JsonObject callerId(LocalRestServer s, LocalAccount a) {
        JsonObject callerId = new JsonObject();
        if (a.callerId == null) {
            a.callerId = a.phone;
        }
        JsonObject number = null;
        for (JsonObject n : phoneNumbers(s, a)) {
            if (LocalRestServer.sameNumber(digits(a.callerId), digits(str(n, "phoneNumber")), a.callingCode)) {
                number = n;
            }
        }
        if (number != null) {
            callerId.addProperty("type", "PhoneNumber");
            JsonObject info = new JsonObject();
            info.addProperty("id", str(number, "id"));
            info.addProperty("uri", str(number, "uri"));
            info.addProperty("phoneNumber", str(number, "phoneNumber"));
            callerId.add("phoneInfo", info);
        } else {
            callerId.addProperty("type", a.callerId);
        }
        JsonArray byFeature = new JsonArray();
        for (String name : new String[]{"MobileApp", "RingOut", "RingMe", "CallFlip", "FaxNumber"}) {
            JsonObject f = new JsonObject();
            f.addProperty("feature", name);
            f.add("callerId", callerId.deepCopy());
            byFeature.add(f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/caller-id"));
        o.add("byFeature", byFeature);
        return o;
    }

    private static JsonObject digitalLines(LocalAccount a) {
        JsonArray list = new JsonArray();
        for (JsonObject line : a.digitalLines) {
            list.add(line.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("records", list);
        return o;
    }

    // ---------------------------------------------------------------- shared helpers

    static JsonObject findNumber(LocalAccount a, String number) {
        String d = digits(number);
        for (JsonObject n : a.phoneNumbers) {
            if (LocalRestServer.sameNumber(d, digits(str(n, "phoneNumber")), a.callingCode)) {
                return n;
            }
        }
        return null;
    }

    /** The account that owns a number (direct number or one of its phone numbers), or null. */
    static LocalAccount owner(LocalRestServer s, String number) {
        String d = digits(number);
        for (LocalAccount a : s.accounts()) {
            if (LocalRestServer.sameNumber(d, digits(a.phone), a.callingCode) || findNumber(a, number) != null) {
                return a;
            }
        }
        return null;
    }

    static JsonObject records(List<JsonObject> list) {
        JsonArray records = new JsonArray();
        for (JsonObject o : list) {
            records.add(o.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("records", records);
        return o;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String digits(String s) {
        return LocalRestServer.digits(s);
    }

    static String newId() {
        return String.valueOf(LocalRestServer.ids.incrementAndGet());
    }

    /** Marks a record as changed now (for incremental syncs) and returns it. */
    static JsonObject touch(JsonObject record) {
        record.addProperty("_seq", LocalRestServer.changes.incrementAndGet());
        record.addProperty("lastModifiedTime", LocalRestServer.now());
        return record;
    }

    /** A record as sent to the app: internal keys dropped. */
    static JsonObject out(JsonObject record) {
        JsonObject o = record.deepCopy();
        o.remove("_seq");
        o.remove("_owner");
        return o;
    }

    static long seq(JsonObject record) {
        return record.has("_seq") ? record.get("_seq").getAsLong() : 0L;
    }

    static String syncToken(String kind, LocalAccount a) {
        String raw = kind + ":" + a.extensionId + ":" + LocalRestServer.changes.get();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /** The change counter in a sync token, or an InvalidParameter fault for a token not given here. */
    static long readSyncToken(String kind, LocalAccount a, String token) {
        try {
            String[] raw = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":", -1);
            if (raw.length >= 3 && raw[0].equals(kind) && raw[1].equals(String.valueOf(a.extensionId))) {
                return Long.parseLong(raw[2]);
            }
        } catch (RuntimeException ignored) {
            // falls through to the fault
        }
        throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [syncToken] value is invalid", "syncToken");
    }

    static JsonObject syncInfo(String kind, String syncType, LocalAccount a, boolean olderRecordsExist) {
        JsonObject info = new JsonObject();
        info.addProperty("syncType", syncType);
        info.addProperty("syncToken", syncToken(kind, a));
        info.addProperty("syncTime", LocalRestServer.now());
        info.addProperty("olderRecordsExist", olderRecordsExist);
        return info;
    }

    /** Comma-separated ids of a path segment. */
    static Set<String> idList(String segment) {
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : segment.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /**
     * Several resources in one answer, as the app reads batch answers: multipart/mixed whose first
     * part lists each resource's status, followed by one part per resource found.
     */
    static LocalRestServer.Reply batch(LocalRestServer s, String basePath, List<String> ids, List<JsonObject> found) {
        String boundary = "Boundary_" + UUID.randomUUID().toString().replace("-", "");
        JsonArray statuses = new JsonArray();
        StringBuilder parts = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            JsonObject st = new JsonObject();
            st.addProperty("href", s.uri(basePath + ids.get(i)));
            JsonObject item = found.get(i);
            st.addProperty("status", item == null ? 404 : 200);
            st.addProperty("responseDescription", item == null ? "Not Found" : "OK");
            statuses.add(st);
            if (item != null) {
                parts.append("--").append(boundary).append("\r\nContent-Type: application/json\r\n\r\n")
                        .append(item).append("\r\n");
            }
        }
        JsonObject summary = new JsonObject();
        summary.add("response", statuses);
        String body = "--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + summary + "\r\n"
                + parts + "--" + boundary + "--\r\n";
        return LocalRestServer.bytes("multipart/mixed; boundary=" + boundary, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart body: each is {headers text, content bytes}. */
    static List<Object[]> parts(LocalRestServer.Call c) {
        List<Object[]> list = new ArrayList<Object[]>();
        String type = c.contentType == null ? "" : c.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) {
            list.add(new Object[]{"Content-Type: " + type, c.body == null ? new byte[0] : c.body});
            return list;
        }
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(c.body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split("(\r?\n)?--" + java.util.regex.Pattern.quote(boundary));
        for (String chunk : chunks) {
            if (chunk.isEmpty() || chunk.startsWith("--")) {
                continue;
            }
            String part = chunk.replaceFirst("^\r?\n", "");
            int split = part.indexOf("\r\n\r\n");
            int skip = 4;
            if (split < 0) {
                split = part.indexOf("\n\n");
                skip = 2;
            }
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + skip).getBytes(StandardCharsets.ISO_8859_1);
            list.add(new Object[]{headers, content});
        }
        return list;
    }

    static String header(Object[] part, String name) {
        for (String line : ((String) part[0]).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    static JsonObject jsonPart(List<Object[]> parts) {
        for (Object[] p : parts) {
            String type = header(p, "Content-Type");
            if (type != null && type.contains("json")) {
                return JsonParser.parseString(new String((byte[]) p[1], StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        throw new LocalRestServer.Fault(400, "CMN-101", "Request has no JSON part", null);
    }
}
