// Stand-in for the app's REST server (which can't be had here): call log (list, sync, delete),
// ring-out (a stand-in call that connects after a moment and is then logged for both parties),
// conferencing settings and call-flip (forwarding) numbers.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class LocalCalls {

    private static final String ACC = "/restapi/v1\\.0/account/~";
    private static final String EXT = ACC + "/extension/~";
    /** How long a ring-out rings before it connects. */
    static final long RING_MILLIS = 1000L;

    private LocalCalls() {
    }

    static void register(final LocalRestServer s) {
        s.route("GET", EXT + "/call-log", true, "ReadCallLog", c -> LocalRestServer.json(
                s.page(c, "/restapi/v1.0/account/~/extension/~/call-log", filter(c, c.account.calls))));
        s.route("GET", EXT + "/call-log/([^/]+)", true, "ReadCallLog", c -> {
            for (JsonObject call : c.account.calls) {
                if (LocalRoutes.str(call, "id").equals(c.m.group(1))) {
                    return LocalRestServer.json(LocalRoutes.out(call));
                }
            }
            throw notFound(c.m.group(1));
        });
        s.route("DELETE", EXT + "/call-log", true, "EditCallLog", c -> {
            delete(c.account, null, LocalRestServer.parseIso(c.query.get("dateTo")));
            return LocalRestServer.status(204, null);
        });
        s.route("DELETE", EXT + "/call-log/([^/]+)", true, "EditCallLog", c -> {
            Set<String> ids = LocalRoutes.idList(c.m.group(1));
            int before = c.account.calls.size();
            delete(c.account, ids, 0L);
            if (before == c.account.calls.size()) {
                throw notFound(c.m.group(1));
            }
            return LocalRestServer.status(204, null);
        });
        s.route("GET", ACC + "/call-log", true, "ReadCompanyCallLog", c -> {
            List<JsonObject> all = new ArrayList<JsonObject>();
            for (LocalAccount a : s.accounts()) {
                if (a.accountId == c.account.accountId) {
                    synchronized (s) {
                        all.addAll(a.calls);
                    }
                }
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/call-log", filter(c, all)));
        });
        s.route("DELETE", ACC + "/call-log", true, "EditCompanyCallLog", c -> {
            long dateTo = LocalRestServer.parseIso(c.query.get("dateTo"));
            for (LocalAccount a : s.accounts()) {
                if (a.accountId == c.account.accountId) {
                    synchronized (s) {
                        delete(a, null, dateTo);
                    }
                }
            }
            return LocalRestServer.status(204, null);
        });
        s.route("GET", EXT + "/call-log-sync", true, "ReadCallLog", c -> LocalRestServer.json(sync(c)));

        s.route("POST", EXT + "/ring-?out(/direct)?", true, "RingOut", c -> LocalRestServer.json(ringOut(s, c)));
        s.route("GET", EXT + "/ring-?out(?:/direct)?", true, "RingOut",
                c -> LocalRestServer.json(ringOutStatus(s, c.account, latest(s, c.account))));
        s.route("DELETE", EXT + "/ring-?out(?:/direct)?", true, "RingOut", c -> {
            s.ringOuts().remove(latest(s, c.account));
            return LocalRestServer.status(204, null);
        });
        s.route("GET", EXT + "/ring-?out(?:/direct)?/([^/]+)", true, "RingOut",
                c -> LocalRestServer.json(ringOutStatus(s, c.account, c.m.group(1))));
        s.route("DELETE", EXT + "/ring-?out(?:/direct)?/([^/]+)", true, "RingOut", c -> {
            JsonObject call = ringOutStatus(s, c.account, c.m.group(1));
            JsonObject status = call.getAsJsonObject("status");
            if ("InProgress".equals(LocalRoutes.str(status, "callStatus"))) {
                s.ringOuts().remove(c.m.group(1));
            }
            return LocalRestServer.status(204, null);
        });

        s.route("GET", EXT + "/conferencing", true, "OrganizeConference", c -> LocalRestServer.json(conferencing(s, c.account)));
        s.route("PUT", EXT + "/conferencing", true, "OrganizeConference", c -> {
            JsonObject conference = conferencing(s, c.account);
            JsonObject body = c.json();
            if (body.has("allowJoinBeforeHost")) {
                c.account.conferencing.addProperty("allowJoinBeforeHost", body.get("allowJoinBeforeHost").getAsBoolean());
            }
            if (body.has("phoneNumbers")) {
                JsonArray wanted = body.getAsJsonArray("phoneNumbers");
                JsonArray numbers = c.account.conferencing.getAsJsonArray("phoneNumbers");
                String chosen = null;
                for (int i = 0; i < wanted.size(); i++) {
                    JsonObject w = wanted.get(i).getAsJsonObject();
                    if (!w.has("default") || w.get("default").getAsBoolean()) {
                        chosen = LocalRoutes.str(w, "phoneNumber");
                    }
                }
                boolean known = false;
                for (int i = 0; i < numbers.size(); i++) {
                    known |= LocalRoutes.str(numbers.get(i).getAsJsonObject(), "phoneNumber").equals(chosen);
                }
                if (!known) {
                    throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [phoneNumber] value is invalid", "phoneNumbers");
                }
                for (int i = 0; i < numbers.size(); i++) {
                    JsonObject n = numbers.get(i).getAsJsonObject();
                    n.addProperty("default", LocalRoutes.str(n, "phoneNumber").equals(chosen));
                }
                c.account.conferencing.addProperty("phoneNumber", chosen);
            }
            return LocalRestServer.json(conferencing(s, c.account));
        });

        s.route("GET", EXT + "/forwarding-number", true, null, c -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject n : c.account.forwardingNumbers) {
                JsonObject o = n.deepCopy();
                if (!o.has("id")) {
                    n.addProperty("id", LocalRoutes.newId());
                    o = n.deepCopy();
                }
                if (!o.has("flipNumber")) {
                    o.addProperty("flipNumber", list.size() + 1);
                }
                o.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/forwarding-number/" + LocalRoutes.str(o, "id")));
                list.add(o);
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/extension/~/forwarding-number", list));
        });
    }

    private static LocalRestServer.Fault notFound(String id) {
        return new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [callRecordId] is not found: " + id, "callRecordId");
    }

    private static List<JsonObject> newestFirst(List<JsonObject> calls) {
        List<JsonObject> list = new ArrayList<JsonObject>(calls);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(LocalRestServer.parseIso(LocalRoutes.str(b, "startTime")),
                        LocalRestServer.parseIso(LocalRoutes.str(a, "startTime")));
            }
        });
        return list;
    }

    private static List<JsonObject> filter(LocalRestServer.Call c, List<JsonObject> calls) {
        long from = LocalRestServer.parseIso(c.query.get("dateFrom"));
        long to = LocalRestServer.parseIso(c.query.get("dateTo"));
        String direction = c.query.get("direction");
        String type = c.query.get("type");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject call : newestFirst(calls)) {
            long start = LocalRestServer.parseIso(LocalRoutes.str(call, "startTime"));
            if (start >= from && (to == 0L || start <= to)
                    && (direction == null || direction.equals(LocalRoutes.str(call, "direction")))
                    && (type == null || type.equals(LocalRoutes.str(call, "type")))) {
                list.add(LocalRoutes.out(call));
            }
        }
        return list;
    }

    private static void delete(LocalAccount a, Set<String> ids, long dateTo) {
        for (Iterator<JsonObject> it = a.calls.iterator(); it.hasNext(); ) {
            JsonObject call = it.next();
            boolean chosen = ids != null ? ids.contains(LocalRoutes.str(call, "id"))
                    : dateTo == 0L || LocalRestServer.parseIso(LocalRoutes.str(call, "startTime")) <= dateTo;
            if (chosen) {
                it.remove();
            }
        }
    }

    /** call-log-sync: FSync gives the newest records of a status group, ISync the ones added since. */
    private static JsonObject sync(LocalRestServer.Call c) {
        LocalAccount a = c.account;
        String type = c.query.get("syncType");
        String group = c.query.get("statusGroup");
        int count = LocalRestServer.intParam(c, "recordCount", 250);
        List<JsonObject> list = new ArrayList<JsonObject>();
        boolean older = false;
        long since = "ISync".equals(type) ? LocalRoutes.readSyncToken("calls", a, c.query.get("syncToken")) : -1L;
        if (!"FSync".equals(type) && !"ISync".equals(type)) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [syncType] value is invalid", "syncType");
        }
        long from = LocalRestServer.parseIso(c.query.get("dateFrom"));
        for (JsonObject call : newestFirst(a.calls)) {
            boolean inGroup = group == null || group.equals("All")
                    || (group.equals("Missed") && "Missed".equals(LocalRoutes.str(call, "result")));
            boolean wanted = since >= 0 ? LocalRoutes.seq(call) > since
                    : LocalRestServer.parseIso(LocalRoutes.str(call, "startTime")) >= from;
            if (inGroup && wanted) {
                if (list.size() == count) {
                    older = true;
                    break;
                }
                list.add(LocalRoutes.out(call));
            }
        }
        JsonObject o = new JsonObject();
        JsonArray records = new JsonArray();
        for (JsonObject call : list) {
            records.add(call);
        }
        o.add("records", records);
        o.add("syncInfo", LocalRoutes.syncInfo("calls", type, a, older));
        return o;
    }

    /** Fills what a call record needs (id, uri, times) and keeps it in the account's call log. */
    static JsonObject log(LocalRestServer s, LocalAccount a, JsonObject record) {
        if (!record.has("id")) {
            record.addProperty("id", "C" + LocalRoutes.newId());
        }
        if (!record.has("sessionId")) {
            record.addProperty("sessionId", LocalRoutes.newId());
        }
        if (!record.has("startTime")) {
            record.addProperty("startTime", LocalRestServer.now());
        }
        if (!record.has("type")) {
            record.addProperty("type", "Voice");
        }
        if (!record.has("duration")) {
            record.addProperty("duration", 0);
        }
        record.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId
                + "/call-log/" + LocalRoutes.str(record, "id")));
        record.addProperty("availability", "Alive");
        LocalRoutes.touch(record);
        record.remove("lastModifiedTime");
        synchronized (s) {
            a.calls.add(record);
        }
        return record;
    }

    private static JsonObject ringOut(LocalRestServer s, LocalRestServer.Call c) {
        JsonObject body = c.json();
        String from = body.has("from") ? LocalRoutes.str(body.getAsJsonObject("from"), "phoneNumber") : null;
        String to = body.has("to") ? LocalRoutes.str(body.getAsJsonObject("to"), "phoneNumber") : null;
        if (from == null || LocalRestServer.digits(from).length() < 3) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [from] value is invalid", "from");
        }
        if (to == null || LocalRestServer.digits(to).length() < 3) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
        }
        JsonObject call = new JsonObject();
        String id = LocalRoutes.newId();
        call.addProperty("id", id);
        call.addProperty("uri", s.uri("/restapi/v1.0/account/~/extension/~/ring-out/" + id));
        call.addProperty("_owner", c.account.extensionId);
        call.addProperty("_from", from);
        call.addProperty("_to", to);
        call.addProperty("_started", System.currentTimeMillis());
        JsonObject status = new JsonObject();
        status.addProperty("callStatus", "InProgress");
        status.addProperty("callerStatus", "InProgress");
        status.addProperty("calleeStatus", "InProgress");
        call.add("status", status);
        s.ringOuts().put(id, call);
        return answer(call);
    }

    /** The id of the user's newest ring-out (for status and cancel calls that give no id). */
    private static String latest(LocalRestServer s, LocalAccount a) {
        String id = null;
        long newest = -1L;
        for (JsonObject call : s.ringOuts().values()) {
            if (call.get("_owner").getAsLong() == a.extensionId && call.get("_started").getAsLong() > newest) {
                newest = call.get("_started").getAsLong();
                id = call.get("id").getAsString();
            }
        }
        return id == null ? "none" : id;
    }

    /** A ring-out's state; once it has rung long enough it connects and both parties' logs get it. */
    private static JsonObject ringOutStatus(LocalRestServer s, LocalAccount a, String id) {
        JsonObject call = s.ringOuts().get(id);
        if (call == null || call.get("_owner").getAsLong() != a.extensionId) {
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [ringoutId] is not found: " + id, "ringoutId");
        }
        JsonObject status = call.getAsJsonObject("status");
        // A ring-out here moves to Success only when its status is read, by the GET routes or by
        // the DELETE route that gives an id, once RING_MILLIS has passed since _started; nothing
        // advances it in between, unlike a real ring-out, which moves on as the phones are
        // answered. For example, read at 400 ms it stays InProgress; read at 1200 ms it connects
        // and both call logs get it at that moment.
        if ("InProgress".equals(LocalRoutes.str(status, "callStatus"))
                && System.currentTimeMillis() - call.get("_started").getAsLong() >= RING_MILLIS) {
            status.addProperty("callStatus", "Success");
            status.addProperty("callerStatus", "Success");
            status.addProperty("calleeStatus", "Success");
            String to = call.get("_to").getAsString();
            JsonObject out = new JsonObject();
            out.addProperty("direction", "Outbound");
            out.addProperty("action", "RingOut PC");
            out.addProperty("result", "Call connected");
            out.add("from", party(a.phone, a.name(), a.extension));
            LocalAccount callee = LocalRoutes.owner(s, to);
            out.add("to", party(to, callee == null ? null : callee.name(), null));
            log(s, a, out);
            if (callee != null) {
                JsonObject in = new JsonObject();
                in.addProperty("direction", "Inbound");
                in.addProperty("action", "Phone Call");
                in.addProperty("result", "Accepted");
                in.add("from", party(a.phone, a.name(), null));
                in.add("to", party(callee.phone, callee.name(), callee.extension));
                log(s, callee, in);
            }
        }
        return answer(call);
    }

    private static JsonObject party(String number, String name, String extension) {
        JsonObject p = new JsonObject();
        p.addProperty("phoneNumber", number);
        if (name != null) {
            p.addProperty("name", name);
        }
        if (extension != null && !extension.isEmpty()) {
            p.addProperty("extensionNumber", extension);
        }
        return p;
    }

    private static JsonObject answer(JsonObject call) {
        JsonObject o = new JsonObject();
        o.addProperty("id", call.get("id").getAsString());
        o.addProperty("uri", call.get("uri").getAsString());
        o.add("status", call.getAsJsonObject("status").deepCopy());
        return o;
    }

    private static JsonObject conferencing(LocalRestServer s, LocalAccount a) {
        if (a.conferencing == null) {
            JsonObject given = LocalRoutes.given(a, "conferencing");
            if (given == null) {
                given = new JsonObject();
                given.addProperty("phoneNumber", a.mainNumber);
                given.addProperty("hostCode", String.valueOf(100000 + a.extensionId % 900000));
                given.addProperty("participantCode", String.valueOf(200000 + a.extensionId % 800000));
                given.addProperty("allowJoinBeforeHost", false);
                given.addProperty("mode", "Conference");
                JsonArray numbers = new JsonArray();
                JsonObject n = new JsonObject();
                n.addProperty("phoneNumber", a.mainNumber);
                n.addProperty("location", a.countryName);
                n.addProperty("default", true);
                n.addProperty("hasGreeting", true);
                n.add("country", LocalRoutes.country(a));
                numbers.add(n);
                given.add("phoneNumbers", numbers);
            }
            a.conferencing = given;
        }
        JsonObject o = a.conferencing.deepCopy();
        o.addProperty("uri", s.uri("/restapi/v1.0/account/" + a.accountId + "/extension/" + a.extensionId + "/conferencing"));
        o.addProperty("tapToJoinUri", s.uri("/join/" + LocalRoutes.str(o, "participantCode")));
        return o;
    }
}
