// Stand-in for the app's REST server (which can't be had here): the message store (texts, pager
// messages, faxes, voicemail), its full and incremental sync, and sending texts and faxes. A message
// sent to a number of another account on this server is delivered into that account's store too.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class LocalMessages {

    private static final String EXT = "/restapi/v1\\.0/account/~/extension/~";
    private static final String STORE = "/restapi/v1.0/account/~/extension/~/message-store/";

    private LocalMessages() {
    }

    static void register(final LocalRestServer s) {
        s.route("GET", EXT + "/message-store", true, "ReadMessages", c -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            long from = LocalRestServer.parseIso(c.query.get("dateFrom"));
            for (JsonObject m : newestFirst(c.account.messages)) {
                if ((from == 0L || LocalRestServer.parseIso(LocalRoutes.str(m, "creationTime")) >= from)
                        && matches(m, "type", c.query.get("messageType"))
                        && matches(m, "direction", c.query.get("direction"))
                        && matches(m, "readStatus", c.query.get("readStatus"))
                        && matches(m, "conversationId", c.query.get("conversationId"))
                        && matches(m, "availability", c.query.containsKey("availability") ? c.query.get("availability") : "Alive")) {
                    list.add(LocalRoutes.out(m));
                }
            }
            return LocalRestServer.json(s.page(c, "/restapi/v1.0/account/~/extension/~/message-store", list));
        });
        s.route("GET", EXT + "/message-store/([0-9,]+)", true, "ReadMessages", c -> {
            List<String> ids = new ArrayList<String>(LocalRoutes.idList(c.m.group(1)));
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (String id : ids) {
                JsonObject m = find(c.account, id);
                found.add(m == null || "Purged".equals(LocalRoutes.str(m, "availability")) ? null : LocalRoutes.out(m));
            }
            if (ids.size() == 1) {
                return LocalRestServer.json(require(found.get(0), ids.get(0)));
            }
            return LocalRoutes.batch(s, STORE, ids, found);
        });
        s.route("PUT", EXT + "/message-store/([0-9,]+)", true, "EditMessages", c -> {
            List<String> ids = new ArrayList<String>(LocalRoutes.idList(c.m.group(1)));
            List<JsonObject> bodies = new ArrayList<JsonObject>();
            if (c.contentType != null && c.contentType.startsWith("multipart/")) {
                for (Object[] p : LocalRoutes.parts(c)) {
                    bodies.add(com.google.gson.JsonParser.parseString(
                            new String((byte[]) p[1], StandardCharsets.UTF_8)).getAsJsonObject());
                }
            } else {
                bodies.add(c.json());
            }
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (int i = 0; i < ids.size(); i++) {
                JsonObject m = find(c.account, ids.get(i));
                JsonObject body = bodies.get(Math.min(i, bodies.size() - 1));
                if (m != null && !"Purged".equals(LocalRoutes.str(m, "availability"))) {
                    update(m, body);
                    found.add(LocalRoutes.out(m));
                } else {
                    found.add(null);
                }
            }
            if (ids.size() == 1) {
                return LocalRestServer.json(require(found.get(0), ids.get(0)));
            }
            return LocalRoutes.batch(s, STORE, ids, found);
        });
        s.route("DELETE", EXT + "/message-store/([0-9,]+)", true, "EditMessages", c -> {
            boolean purge = "true".equalsIgnoreCase(c.query.get("purge"));
            for (String id : LocalRoutes.idList(c.m.group(1))) {
                JsonObject m = require(find(c.account, id), id);
                m.addProperty("availability", purge || "Deleted".equals(LocalRoutes.str(m, "availability")) ? "Purged" : "Deleted");
                LocalRoutes.touch(m);
            }
            return LocalRestServer.status(204, null);
        });
        s.route("DELETE", EXT + "/message-store", true, "EditMessages", c -> {
            String conversation = c.query.get("conversationId");
            for (JsonObject m : c.account.messages) {
                if ("Alive".equals(LocalRoutes.str(m, "availability")) && matches(m, "conversationId", conversation)) {
                    m.addProperty("availability", "Deleted");
                    LocalRoutes.touch(m);
                }
            }
            return LocalRestServer.status(204, null);
        });
        s.route("GET", EXT + "/message-store/([0-9]+)/content/([0-9]+)", true, "ReadMessages", c -> {
            JsonObject m = require(find(c.account, c.m.group(1)), c.m.group(1));
            String key = c.m.group(1) + "/" + c.m.group(2);
            byte[] content = c.account.attachments.get(key);
            if (content == null) {
                throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [attachmentId] is not found", "attachmentId");
            }
            String type = c.account.attachmentTypes.get(key);
            LocalRestServer.Reply reply = LocalRestServer.bytes(type, content);
            reply.headers.put("Content-Disposition", "attachment; filename=\"" + c.m.group(2) + "." + type.substring(type.indexOf('/') + 1) + "\"");
            return reply;
        });
        s.route("GET", EXT + "/message-sync", true, "ReadMessages", c -> LocalRestServer.json(sync(c)));
        s.route("POST", EXT + "/sms", true, "OutboundSMS", c -> LocalRestServer.json(send(s, c, "SMS")));
        s.route("POST", EXT + "/company-pager", true, "InternalSMS", c -> LocalRestServer.json(send(s, c, "Pager")));
        s.route("POST", EXT + "/fax", true, "OutboundFaxes", c -> LocalRestServer.json(send(s, c, "Fax")));
    }

    private static boolean matches(JsonObject m, String field, String wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        for (String w : wanted.split(",")) {
            if (w.equalsIgnoreCase(LocalRoutes.str(m, field))) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> messages) {
        List<JsonObject> list = new ArrayList<JsonObject>(messages);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
            }
        });
        return list;
    }

    private static JsonObject find(LocalAccount a, String id) {
        for (JsonObject m : a.messages) {
            if (m.get("id").getAsString().equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static JsonObject require(JsonObject m, String id) {
        if (m == null) {
            throw new LocalRestServer.Fault(404, "CMN-102", "Resource for parameter [messageId] is not found: " + id, "messageId");
        }
        return m;
    }

    private static void update(JsonObject m, JsonObject body) {
        String read = LocalRoutes.str(body, "readStatus");
        if (read != null) {
            if (!read.equals("Read") && !read.equals("Unread")) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [readStatus] value is invalid", "readStatus");
            }
            m.addProperty("readStatus", read);
        }
        String availability = LocalRoutes.str(body, "availability");
        if (availability != null) {
            m.addProperty("availability", availability);
        }
        LocalRoutes.touch(m);
    }

    /**
     * message-sync: FSync gives the newest alive messages, ISync what changed since the token and,
     * with a recordCount, as many older alive messages of the FSync's filter as well. The token
     * carries, beside the change counter, the oldest message handed out and that filter.
     */
    private static JsonObject sync(LocalRestServer.Call c) {
        LocalAccount a = c.account;
        String type = c.query.get("syncType");
        int count = LocalRestServer.intParam(c, "recordCount", 250);
        String conversation = c.query.get("conversationId");
        String messageType = c.query.get("messageType");
        List<JsonObject> list = new ArrayList<JsonObject>();
        boolean older = false;
        long oldest = 0L;
        if ("FSync".equals(type)) {
            long from = LocalRestServer.parseIso(c.query.get("dateFrom"));
            for (JsonObject m : newestFirst(a.messages)) {
                if ("Alive".equals(LocalRoutes.str(m, "availability")) && matches(m, "conversationId", conversation)
                        && matches(m, "type", messageType)
                        && LocalRestServer.parseIso(LocalRoutes.str(m, "creationTime")) >= from) {
                    if (list.size() == count) {
                        older = true;
                        break;
                    }
                    list.add(LocalRoutes.out(m));
                    oldest = m.get("id").getAsLong();
                }
            }
        } else if ("ISync".equals(type)) {
            long since = LocalRoutes.readSyncToken("msg", a, c.query.get("syncToken"));
            String[] kept = (new String(Base64.getUrlDecoder().decode(c.query.get("syncToken")), StandardCharsets.UTF_8)
                    + ":0::").split(":", -1);
            oldest = Long.parseLong(kept[3]);
            messageType = kept[4].isEmpty() ? messageType : kept[4];
            conversation = kept[5].isEmpty() ? conversation : kept[5];
            int more = c.query.containsKey("recordCount") ? count : 0;
            for (JsonObject m : newestFirst(a.messages)) {
                long id = m.get("id").getAsLong();
                if (!matches(m, "conversationId", conversation) || !matches(m, "type", messageType)) {
                    continue;
                }
                if (more > 0 && id < oldest && "Alive".equals(LocalRoutes.str(m, "availability"))) {
                    list.add(LocalRoutes.out(m));
                    more--;
                    oldest = id;
                } else if (LocalRoutes.seq(m) > since) {
                    list.add(LocalRoutes.out(m));
                }
            }
        } else {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [syncType] value is invalid", "syncType");
        }
        JsonObject o = new JsonObject();
        JsonArray records = new JsonArray();
        for (JsonObject m : list) {
            records.add(m);
        }
        o.add("records", records);
        JsonObject info = LocalRoutes.syncInfo("msg", type, a, older);
        String token = new String(Base64.getUrlDecoder().decode(info.get("syncToken").getAsString()), StandardCharsets.UTF_8)
                + ":" + oldest + ":" + (messageType == null ? "" : messageType) + ":" + (conversation == null ? "" : conversation);
        info.addProperty("syncToken", Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        o.add("syncInfo", info);
        return o;
    }

    /** Sends a text, pager message or fax: kept as outbound, delivered inbound to a local owner. */
    private static JsonObject send(LocalRestServer s, LocalRestServer.Call c, String type) {
        LocalAccount a = c.account;
        boolean multipart = c.contentType != null && c.contentType.startsWith("multipart/");
        List<Object[]> parts = multipart ? LocalRoutes.parts(c) : null;
        JsonObject body = multipart ? LocalRoutes.jsonPart(parts) : c.json();
        JsonArray to = body.has("to") ? body.getAsJsonArray("to") : null;
        if (to == null || to.size() == 0) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
        }
        String text = LocalRoutes.str(body, "text");
        if (!type.equals("Fax") && (text == null || text.isEmpty()) && !multipart) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [text] value is invalid", "text");
        }
        JsonObject from = new JsonObject();
        if (type.equals("Pager")) {
            from.addProperty("extensionNumber", a.extension);
        } else {
            String number = body.has("from") ? LocalRoutes.str(body.getAsJsonObject("from"), "phoneNumber") : null;
            number = number == null ? a.phone : number;
            if (type.equals("SMS") && !LocalRestServer.sameNumber(digits(number), digits(a.phone), a.callingCode)
                    && LocalRoutes.findNumber(a, number) == null) {
                throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [from] value is invalid", "from");
            }
            from.addProperty("phoneNumber", number);
        }
        from.addProperty("name", a.name());
        JsonArray recipients = new JsonArray();
        List<LocalAccount> locals = new ArrayList<LocalAccount>();
        Set<String> people = new TreeSet<String>();
        people.add(type.equals("Pager") ? "x" + a.extension : digits(from.get("phoneNumber").getAsString()));
        for (int i = 0; i < to.size(); i++) {
            JsonObject r = to.get(i).getAsJsonObject();
            JsonObject recipient = new JsonObject();
            LocalAccount target;
            if (type.equals("Pager")) {
                String ext = LocalRoutes.str(r, "extensionNumber");
                target = byExtension(s, a, ext);
                if (target == null) {
                    throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [extensionNumber] value is invalid", "to");
                }
                recipient.addProperty("extensionNumber", ext);
                people.add("x" + ext);
            } else {
                String number = LocalRoutes.str(r, "phoneNumber");
                if (digits(number).length() < 3) {
                    throw new LocalRestServer.Fault(400, "InvalidParameter", "Parameter [phoneNumber] value is invalid", "to");
                }
                recipient.addProperty("phoneNumber", number);
                target = LocalRoutes.owner(s, number);
                people.add(digits(number));
            }
            if (target != null) {
                recipient.addProperty("name", target.name());
                locals.add(target);
            }
            recipients.add(recipient);
        }
        long conversationId = Math.abs((long) people.toString().hashCode()) + 1L;
        if (body.has("replyOn")) {
            // a reply joins the thread of the message it answers, which must still be in the store
            JsonObject original = find(a, body.get("replyOn").getAsString());
            if (original == null || !"Alive".equals(LocalRoutes.str(original, "availability"))) {
                throw new LocalRestServer.Fault(403, "OldThreadReply", "The thread replied to is no longer available", "replyOn");
            }
            conversationId = original.get("conversationId").getAsLong();
        }
        String id = LocalRoutes.newId();
        List<byte[]> contents = new ArrayList<byte[]>();
        List<String> types = new ArrayList<String>();
        if (text != null && !text.isEmpty() && !type.equals("Fax")) {
            contents.add(text.getBytes(StandardCharsets.UTF_8));
            types.add("text/plain");
        }
        int pages = 0;
        if (multipart) {
            for (Object[] p : parts) {
                String partType = LocalRoutes.header(p, "Content-Type");
                if (partType != null && partType.contains("json")) {
                    continue;
                }
                contents.add((byte[]) p[1]);
                types.add(partType == null ? "application/octet-stream" : partType);
                pages += pageCount((byte[]) p[1], partType);
            }
        }
        if (type.equals("Fax") && contents.isEmpty() && LocalRoutes.str(body, "coverPageText") == null) {
            throw new LocalRestServer.Fault(400, "InvalidParameter", "Fax has no pages", "attachment");
        }
        JsonObject m = message(s, a, id, type, "Outbound", from, recipients, conversationId, contents, types);
        m.addProperty("readStatus", "Read");
        // The same call later sets the fax to Sent, before the answer is built (see below), so the
        // caller never sees Queued. The real service queues a fax and its status moves on from
        // Queued only as it is sent.
        m.addProperty("messageStatus", type.equals("Fax") ? "Queued" : "Sent");
        if (type.equals("Fax")) {
            JsonObject sent = body.deepCopy();
            JsonArray files = new JsonArray();
            for (byte[] file : contents) {
                files.add(new String(file, StandardCharsets.ISO_8859_1));
            }
            sent.add("files", files);
            a.faxesSent.add(sent);
            m.addProperty("faxResolution", body.has("faxResolution") ? body.get("faxResolution").getAsString() : "High");
            m.addProperty("faxPageCount", pages + (body.has("coverIndex") && !"0".equals(LocalRoutes.str(body, "coverIndex")) ? 1 : 0));
        }
        if (text != null) {
            m.addProperty("subject", text);
        }
        a.messages.add(LocalRoutes.touch(m));
        for (LocalAccount target : locals) {
            String inboundId = LocalRoutes.newId();
            JsonObject in = message(s, target, inboundId, type, "Inbound", from, recipients, conversationId, contents, types);
            in.addProperty("readStatus", "Unread");
            in.addProperty("messageStatus", "Received");
            if (m.has("faxPageCount")) {
                in.addProperty("faxPageCount", m.get("faxPageCount").getAsInt());
                in.addProperty("faxResolution", m.get("faxResolution").getAsString());
            }
            if (text != null) {
                in.addProperty("subject", text);
            }
            synchronized (s) {
                target.messages.add(LocalRoutes.touch(in));
            }
        }
        if (type.equals("Fax")) {
            // the fax leaves the queue once it has been handed on
            m.addProperty("messageStatus", "Sent");
        }
        return LocalRoutes.out(m);
    }

    private static JsonObject message(LocalRestServer s, LocalAccount owner, String id, String type, String direction,
                                      JsonObject from, JsonArray to, long conversationId, List<byte[]> contents,
                                      List<String> types) {
        JsonObject m = new JsonObject();
        m.addProperty("id", Long.parseLong(id));
        m.addProperty("uri", s.uri("/restapi/v1.0/account/" + owner.accountId + "/extension/" + owner.extensionId
                + "/message-store/" + id));
        m.addProperty("type", type);
        m.addProperty("direction", direction);
        m.add("from", from.deepCopy());
        m.add("to", to.deepCopy());
        m.addProperty("creationTime", LocalRestServer.now());
        m.addProperty("availability", "Alive");
        m.addProperty("priority", "Normal");
        m.addProperty("conversationId", conversationId);
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", String.valueOf(conversationId));
        m.add("conversation", conversation);
        JsonArray attachments = new JsonArray();
        for (int i = 0; i < contents.size(); i++) {
            String attId = LocalRoutes.newId();
            String key = id + "/" + attId;
            owner.attachments.put(key, contents.get(i));
            owner.attachmentTypes.put(key, types.get(i));
            JsonObject att = new JsonObject();
            att.addProperty("id", Long.parseLong(attId));
            att.addProperty("uri", m.get("uri").getAsString() + "/content/" + attId);
            boolean text = i == 0 && "text/plain".equals(types.get(i));
            att.addProperty("type", type.equals("Fax") ? "RenderedDocument"
                    : type.equals("VoiceMail") ? (text ? "AudioTranscription" : "AudioRecording")
                    : text ? "Text" : "MmsAttachment");
            att.addProperty("contentType", types.get(i));
            if (att.get("type").getAsString().equals("MmsAttachment")) {
                att.addProperty("fileName", attId + "." + types.get(i).substring(types.get(i).indexOf('/') + 1));
            }
            attachments.add(att);
        }
        m.add("attachments", attachments);
        return m;
    }

    /**
     * Page counts are only estimated here: a PDF counts its /Type /Page markers, at least 1, and
     * any other file counts as one page whatever it holds, even a multipage TIFF.
     */
    private static int pageCount(byte[] content, String type) {
        if (type != null && type.toLowerCase(Locale.US).contains("pdf")) {
            String text = new String(content, StandardCharsets.ISO_8859_1);
            int pages = 0;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
            while (m.find()) {
                pages++;
            }
            return Math.max(1, pages);
        }
        return 1;
    }

    private static LocalAccount byExtension(LocalRestServer s, LocalAccount sender, String extension) {
        for (LocalAccount a : s.accounts()) {
            if (a.accountId == sender.accountId && a.extension.equals(extension)) {
                return a;
            }
        }
        return null;
    }

    private static String digits(String s) {
        return LocalRestServer.digits(s);
    }

    /**
     * Puts a message into an account's store as if it had come in (a text, pager message, fax or a
     * voicemail, whose text is then its transcription), with an attachment when content is given.
     */
    static JsonObject receive(LocalRestServer s, LocalAccount a, String type, String fromNumber, String text,
                              String contentType, byte[] content) {
        JsonObject from = new JsonObject();
        from.addProperty("phoneNumber", fromNumber);
        LocalAccount sender = LocalRoutes.owner(s, fromNumber);
        if (sender != null) {
            from.addProperty("name", sender.name());
        }
        JsonArray to = new JsonArray();
        JsonObject me = new JsonObject();
        me.addProperty("phoneNumber", a.phone);
        me.addProperty("name", a.name());
        to.add(me);
        Set<String> people = new TreeSet<String>();
        people.add(digits(fromNumber));
        people.add(digits(a.phone));
        List<byte[]> contents = new ArrayList<byte[]>();
        List<String> types = new ArrayList<String>();
        if (text != null) {
            contents.add(text.getBytes(StandardCharsets.UTF_8));
            types.add("text/plain");
        }
        if (content != null) {
            contents.add(content);
            types.add(contentType);
        }
        synchronized (s) {
            JsonObject m = message(s, a, LocalRoutes.newId(), type, "Inbound", from, to,
                    Math.abs((long) people.toString().hashCode()) + 1L, contents, types);
            m.addProperty("readStatus", "Unread");
            m.addProperty("messageStatus", "Received");
            if (text != null) {
                m.addProperty("subject", text);
            }
            if (type.equals("VoiceMail")) {
                m.addProperty("vmTranscriptionStatus", text == null ? "NotAvailable" : "Completed");
            }
            a.messages.add(LocalRoutes.touch(m));
            return LocalRoutes.out(m);
        }
    }
}
