// Stand-in for the app's REST server (which can't be had here): personal contacts and their sync,
// the company directory and BLF list (the other extensions of the account on this server),
// presence, blocked numbers, profile images, push subscriptions (kept, nothing is pushed), codes
// for the web pages and the client's custom data.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class LocalPeople {

    private static final String V1 = "/restapi/v1\\.0";
    private static final String ACC = V1 + "/account/~";
    private static final String EXT = ACC + "/extension/~";

    private LocalPeople() {
    }

    static void register(final LocalRestServer s) {
        // personal contacts
        s.route("GET", EXT + "/address-book/contact", true, "ReadPersonalContacts", c -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject contact : c.account.contacts) {
                if ("Alive".equals(LocalRoutes.str(contact, "availability"))) {
                    list.add(LocalRoutes.out(contact));
                }
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/extension/~/address-book/contact", list));
        });
        s.route("POST", EXT + "/address-book/contact", true, "EditPersonalContacts",
                c -> LocalRestServer.json(LocalRoutes.out(addContact(s, c.account, c.json()))));
        s.route("GET", EXT + "/address-book/contact/([0-9]+)", true, "ReadPersonalContacts",
                c -> LocalRestServer.json(LocalRoutes.out(contact(c.account, c.m.group(1)))));
        s.route("PUT", EXT + "/address-book/contact/([0-9]+)", true, "EditPersonalContacts", c -> {
            JsonObject old = contact(c.account, c.m.group(1));
            JsonObject body = c.json();
            for (String key : new ArrayList<String>(old.keySet())) {
                if (!key.equals("id") && !key.equals("uri") && !key.equals("availability") && !key.startsWith("_")) {
                    old.remove(key);
                }
            }
            for (String key : body.keySet()) {
                if (!key.equals("id") && !key.equals("uri") && !key.equals("availability")) {
                    old.add(key, body.get(key).deepCopy());
                }
            }
            return LocalRestServer.json(LocalRoutes.out(LocalRoutes.touch(old)));
        });
        s.route("DELETE", EXT + "/address-book/contact/([0-9]+)", true, "EditPersonalContacts", c -> {
            JsonObject old = contact(c.account, c.m.group(1));
            old.addProperty("availability", "Deleted");
            LocalRoutes.touch(old);
            return LocalRestServer.status(204, null);
        });
        s.route("GET", EXT + "/address-book-sync", true, "ReadPersonalContacts", c -> {
            String type = c.query.get("syncType");
            long since = "ISync".equals(type) ? LocalRoutes.readSyncToken("contacts", c.account, c.query.get("syncToken")) : -1L;
            if (!"FSync".equals(type) && !"ISync".equals(type)) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [syncType] value is invalid", "syncType");
            }
            JsonArray records = new JsonArray();
            for (JsonObject contact : c.account.contacts) {
                boolean wanted = since >= 0 ? LocalRoutes.seq(contact) > since
                        : "Alive".equals(LocalRoutes.str(contact, "availability"));
                if (wanted) {
                    records.add(LocalRoutes.out(contact));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/address-book-sync"));
            o.add("records", records);
            o.add("syncInfo", LocalRoutes.syncInfo("contacts", type, c.account, false));
            return LocalRestServer.json(o);
        });

        // company directory (extensions of the same account) and BLF (monitored lines)
        s.route("GET", ACC + "/(?:extension|directory/contacts|directory/entries)", true, null,
                c -> LocalRestServer.json(s.page(c, c.path, directory(s, c.account))));
        s.route("GET", EXT + "/presence/line", true, "ReadPresenceStatus", c -> {
            List<JsonObject> lines = new ArrayList<JsonObject>();
            for (LocalAccount other : colleagues(s, c.account)) {
                if (other != c.account) {
                    JsonObject ext = new JsonObject();
                    ext.addProperty("id", String.valueOf(other.extensionId));
                    ext.addProperty("uri", s.uri("/restapi/v1.0/account/" + other.accountId + "/extension/" + other.extensionId));
                    ext.addProperty("extensionNumber", other.extension);
                    ext.addProperty("name", other.name());
                    ext.addProperty("type", other.extensionType);
                    JsonObject line = new JsonObject();
                    line.addProperty("id", String.valueOf(other.extensionId));
                    line.add("extension", ext);
                    lines.add(line);
                }
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/extension/~/presence/line", lines));
        });

        // presence
        s.route("GET", EXT + "/presence", true, "ReadPresenceStatus", c -> LocalRestServer.json(presence(s, c.account)));
        s.route("PUT", EXT + "/presence", true, "EditPresenceStatus", c -> {
            JsonObject body = c.json();
            JsonObject p = presence(s, c.account);
            String user = LocalRoutes.str(body, "userStatus");
            String dnd = LocalRoutes.str(body, "dndStatus");
            if (user != null && !user.matches("Available|Busy|Offline")) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [userStatus] value is invalid", "userStatus");
            }
            if (dnd != null && !dnd.matches("TakeAllCalls|DoNotAcceptAnyCalls|DoNotAcceptDepartmentCalls|TakeDepartmentCallsOnly")) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [dndStatus] value is invalid", "dndStatus");
            }
            JsonObject kept = c.account.presence;
            if (user != null) {
                kept.addProperty("userStatus", user);
            }
            if (dnd != null) {
                kept.addProperty("dndStatus", dnd);
            }
            if (body.has("message")) {
                kept.addProperty("message", LocalRoutes.str(body, "message"));
            }
            return LocalRestServer.json(presence(s, c.account));
        });
        s.route("GET", ACC + "/extension/([0-9,]+)/presence", true, "ReadPresenceStatus", c -> {
            List<String> ids = new ArrayList<String>(LocalRoutes.idList(c.m.group(1)));
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (String id : ids) {
                LocalAccount other = null;
                for (LocalAccount a : colleagues(s, c.account)) {
                    if (String.valueOf(a.extensionId).equals(id)) {
                        other = a;
                    }
                }
                if (other == null) {
                    found.add(null);
                } else {
                    synchronized (s) {
                        found.add(presence(s, other));
                    }
                }
            }
            if (ids.size() == 1) {
                if (found.get(0) == null) {
                    throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [extensionId] is not found", "extensionId");
                }
                return LocalRestServer.json(found.get(0));
            }
            return LocalRoutes.batch(s, "/restapi/v1.0/account/~/extension/", ids, found);
        });

        // blocked numbers
        s.route("GET", EXT + "/blocked-number", true, "ReadBlockedNumbers", c -> LocalRestServer.json(
                s.page(c, "/restapi/v1.0/account/~/extension/~/blocked-number", copies(c.account.blockedNumbers))));
        s.route("POST", EXT + "/blocked-number", true, "EditBlockedNumbers", c -> {
            JsonObject body = c.json();
            String number = LocalRoutes.str(body, "phoneNumber");
            if (number == null || LocalRestServer.digits(number).isEmpty()) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [phoneNumber] value is invalid", "phoneNumber");
            }
            for (JsonObject b : c.account.blockedNumbers) {
                if (LocalRestServer.digits(LocalRoutes.str(b, "phoneNumber")).equals(LocalRestServer.digits(number))) {
                    throw new LocalRestServer.Fault(400, "CMN-403", "Phone number [" + number + "] is already blocked", "phoneNumber");
                }
            }
            JsonObject b = new JsonObject();
            String id = LocalRoutes.newId();
            b.addProperty("id", id);
            b.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/blocked-number/" + id));
            b.addProperty("phoneNumber", number);
            if (body.has("name")) {
                b.addProperty("name", LocalRoutes.str(body, "name"));
            }
            c.account.blockedNumbers.add(b);
            return LocalRestServer.json(b.deepCopy());
        });
        s.route("DELETE", EXT + "/blocked-number/([0-9]+)", true, "EditBlockedNumbers", c -> {
            for (Iterator<JsonObject> it = c.account.blockedNumbers.iterator(); it.hasNext(); ) {
                if (LocalRoutes.str(it.next(), "id").equals(c.m.group(1))) {
                    it.remove();
                    return LocalRestServer.status(204, null);
                }
            }
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [blockedNumberId] is not found", "blockedNumberId");
        });

        // profile images
        s.route("GET", EXT + "/profile-image(?:/[0-9x]+)?", true, null, c -> image(c.account));
        s.route("GET", ACC + "/extension/([0-9]+)/profile-image(?:/[0-9x]+)?", true, null, c -> {
            for (LocalAccount other : colleagues(s, c.account)) {
                if (String.valueOf(other.extensionId).equals(c.m.group(1))) {
                    synchronized (s) {
                        return image(other);
                    }
                }
            }
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [extensionId] is not found", "extensionId");
        });
        LocalRestServer.Handler upload = c -> {
            byte[] data = null;
            String type = null;
            for (Object[] p : LocalRoutes.parts(c)) {
                data = (byte[]) p[1];
                type = LocalRoutes.header(p, "Content-Type");
            }
            if (data == null || data.length == 0) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [image] value is invalid", "image");
            }
            c.account.profileImage = data;
            c.account.profileImageType = type == null ? "image/jpeg" : type;
            LocalRestServer.Reply r = LocalRestServer.status(204, null);
            r.headers.put("ETag", "\"" + etag(data) + "\"");
            return r;
        };
        s.route("PUT", EXT + "/profile-image", true, "EditExtensionInfo", upload);
        s.route("POST", EXT + "/profile-image", true, "EditExtensionInfo", upload);

        // push subscriptions: kept and renewed; events are not pushed (no push service here)
        s.route("POST", V1 + "/subscription", true, null, c -> LocalRestServer.json(subscribe(s, c, null)));
        s.route("GET", V1 + "/subscription/([^/]+)", true, null, c -> LocalRestServer.json(LocalRoutes.out(subscription(s, c))));
        s.route("PUT", V1 + "/subscription/([^/]+)", true, null, c -> {
            subscription(s, c);
            return LocalRestServer.json(subscribe(s, c, c.m.group(1)));
        });
        s.route("POST", V1 + "/subscription/([^/]+)/renew", true, null, c -> {
            JsonObject sub = subscription(s, c);
            renew(sub);
            return LocalRestServer.json(LocalRoutes.out(sub));
        });
        s.route("DELETE", V1 + "/subscription/([^/]+)", true, null, c -> {
            subscription(s, c);
            s.subscriptions().remove(c.m.group(1));
            return LocalRestServer.status(204, null);
        });

        // one-time code for the web pages the app opens signed in
        s.route("POST", V1 + "/interop/generate-code", true, null, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("code", s.issueAuthorizationCode(c.account));
            o.addProperty("expiresIn", 60);
            return LocalRestServer.json(o);
        });

        // the client's own data kept on the server (e.g. an encryption key)
        s.route("GET", V1 + "/client-info/custom-data/([^/]+)", true, null, c -> {
            JsonObject o = LocalRoutes.given(c.account, "custom-data/" + c.m.group(1));
            if (o == null) {
                throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [customDataKey] is not found", "customDataKey");
            }
            return LocalRestServer.json(o);
        });
        s.route("PUT", V1 + "/client-info/custom-data/([^/]+)", true, null, c -> {
            JsonObject o = c.json();
            o.addProperty("id", c.m.group(1));
            o.addProperty("uri", s.uri("/restapi/v1.0/client-info/custom-data/" + c.m.group(1)));
            o.addProperty("lastModifiedTime", LocalRestServer.now());
            c.account.resources.put("custom-data/" + c.m.group(1), o);
            return LocalRestServer.json(o);
        });
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }

    static JsonObject addContact(LocalRestServer s, LocalAccount a, JsonObject body) {
        JsonObject contact = body.deepCopy();
        String id = LocalRoutes.newId();
        contact.addProperty("id", Long.parseLong(id));
        contact.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId
                + "/address-book/contact/" + id));
        contact.addProperty("availability", "Alive");
        a.contacts.add(LocalRoutes.touch(contact));
        return contact;
    }

    private static JsonObject contact(LocalAccount a, String id) {
        for (JsonObject contact : a.contacts) {
            if (LocalRoutes.str(contact, "id").equals(id) && "Alive".equals(LocalRoutes.str(contact, "availability"))) {
                return contact;
            }
        }
        throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [contactId] is not found: " + id, "contactId");
    }

    private static List<LocalAccount> colleagues(LocalRestServer s, LocalAccount a) {
        List<LocalAccount> list = new ArrayList<LocalAccount>();
        for (LocalAccount other : s.accounts()) {
            if (other.accountId == a.accountId) {
                list.add(other);
            }
        }
        return list;
    }

    private static List<JsonObject> directory(LocalRestServer s, LocalAccount a) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (LocalAccount other : colleagues(s, a)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(other.extensionId));
            o.addProperty("uri", s.uri("/restapi/v1.0/account/" + other.accountId + "/extension/" + other.extensionId));
            o.addProperty("type", other.extensionType);
            o.addProperty("status", other.status);
            o.addProperty("extensionNumber", other.extension);
            o.addProperty("name", other.name());
            o.addProperty("firstName", other.firstName);
            o.addProperty("lastName", other.lastName);
            o.addProperty("email", other.email);
            o.addProperty("hidden", false);
            JsonObject account = new JsonObject();
            account.addProperty("id", String.valueOf(other.accountId));
            account.addProperty("companyName", other.company);
            o.add("account", account);
            JsonArray numbers = new JsonArray();
            for (JsonObject n : other.phoneNumbers) {
                JsonObject number = new JsonObject();
                number.addProperty("phoneNumber", LocalRoutes.str(n, "phoneNumber"));
                number.addProperty("type", LocalRoutes.str(n, "type"));
                number.addProperty("usageType", LocalRoutes.str(n, "usageType"));
                number.addProperty("hidden", false);
                numbers.add(number);
            }
            o.add("phoneNumbers", numbers);
            if (other.profileImage != null) {
                JsonObject image = new JsonObject();
                image.addProperty("uri", s.uri("/restapi/v1.0/account/" + other.accountId + "/extension/"
                        + other.extensionId + "/profile-image"));
                image.addProperty("etag", etag(other.profileImage));
                o.add("profileImage", image);
            }
            list.add(o);
        }
        return list;
    }

    /** Presence: presenceStatus follows from the user's status, do-not-disturb and his calls. */
    static JsonObject presence(LocalRestServer s, LocalAccount a) {
        if (a.presence == null) {
            a.presence = new JsonObject();
            a.presence.addProperty("userStatus", "Available");
            a.presence.addProperty("dndStatus", "TakeAllCalls");
            a.presence.addProperty("message", "");
        }
        JsonObject o = a.presence.deepCopy();
        String user = LocalRoutes.str(o, "userStatus");
        String dnd = LocalRoutes.str(o, "dndStatus");
        boolean onCall = false;
        for (JsonObject call : s.ringOuts().values()) {
            onCall |= call.get("_owner").getAsLong() == a.extensionId
                    && "InProgress".equals(LocalRoutes.str(call.getAsJsonObject("status"), "callStatus"));
        }
        boolean parked = !a.parkedCalls.isEmpty();
        o.addProperty("telephonyStatus", parked ? "ParkedCall" : onCall ? "CallConnected" : "NoCall");
        o.addProperty("presenceStatus", "Offline".equals(user) ? "Offline"
                : "Busy".equals(user) || onCall || parked || "DoNotAcceptAnyCalls".equals(dnd) ? "Busy" : "Available");
        JsonObject ext = new JsonObject();
        ext.addProperty("id", a.extensionId);
        ext.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId));
        ext.addProperty("extensionNumber", a.extension);
        o.add("extension", ext);
        JsonArray activeCalls = new JsonArray();
        for (JsonObject call : a.parkedCalls) {
            activeCalls.add(call.deepCopy());
        }
        o.add("activeCalls", activeCalls);
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId + "/presence"));
        return o;
    }

    private static LocalRestServer.Reply image(LocalAccount a) {
        if (a.profileImage == null) {
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [profileImage] is not found", "profileImage");
        }
        LocalRestServer.Reply r = LocalRestServer.bytes(a.profileImageType, a.profileImage);
        r.headers.put("ETag", "\"" + etag(a.profileImage) + "\"");
        return r;
    }

    private static String etag(byte[] data) {
        return Integer.toHexString(java.util.Arrays.hashCode(data));
    }

    private static JsonObject subscription(LocalRestServer s, LocalRestServer.Call c) {
        JsonObject sub = s.subscriptions().get(c.m.group(1));
        if (sub == null || sub.get("_owner").getAsLong() != c.account.extensionId) {
            throw new LocalRestServer.Fault(404, "SUB-404", "Subscription not found: " + c.m.group(1), "subscriptionId");
        }
        return sub;
    }

    private static JsonObject subscribe(LocalRestServer s, LocalRestServer.Call c, String id) {
        JsonObject body = c.bodyText().trim().isEmpty() ? new JsonObject() : c.json();
        JsonObject sub = id == null ? new JsonObject() : s.subscriptions().get(id);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sub.addProperty("id", id);
            sub.addProperty("uri", s.uri("/restapi/v1.0/subscription/" + id));
            sub.addProperty("creationTime", LocalRestServer.now());
            sub.addProperty("_owner", c.account.extensionId);
        }
        if (body.has("eventFilters")) {
            JsonArray filters = body.getAsJsonArray("eventFilters");
            if (filters.size() == 0) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [eventFilters] value is invalid", "eventFilters");
            }
            JsonArray absolute = new JsonArray();
            for (int i = 0; i < filters.size(); i++) {
                String f = filters.get(i).getAsString();
                absolute.add(f.startsWith("/restapi") ? f : "/restapi/v1.0" + (f.startsWith("/") ? "" : "/") + f);
            }
            sub.add("eventFilters", absolute);
        } else if (!sub.has("eventFilters")) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [eventFilters] value is invalid", "eventFilters");
        }
        if (body.has("deliveryMode")) {
            JsonObject mode = body.getAsJsonObject("deliveryMode").deepCopy();
            if ("PubNub".equals(LocalRoutes.str(mode, "transportType"))) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                mode.addProperty("address", c.account.extensionId + "_" + UUID.randomUUID().toString().replace("-", ""));
                // These keys are the same fixed strings for every subscription, and the address is
                // a fresh random channel that this server never publishes to, so a client that
                // connects with them gets no notifications; the real service hands out keys for a
                // channel on which it delivers events.
                mode.addProperty("subscriberKey", "sub-local");
                mode.addProperty("secretKey", "sec-local");
                if (mode.has("encryption") && mode.get("encryption").getAsBoolean()) {
                    mode.addProperty("encryptionAlgorithm", "AES");
                    mode.addProperty("encryptionKey", Base64.getEncoder().encodeToString(key));
                }
            }
            sub.add("deliveryMode", mode);
        }
        renew(sub);
        s.subscriptions().put(id, sub);
        return LocalRoutes.out(sub);
    }

    private static void renew(JsonObject sub) {
        long expiresIn = 604800L;
        sub.addProperty("status", "Active");
        sub.addProperty("expiresIn", expiresIn);
        sub.addProperty("expirationTime", LocalRestServer.iso(System.currentTimeMillis() + expiresIn * 1000L));
    }
}
