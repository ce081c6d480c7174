/*
 * Turns an event's location and description into a meeting result. The config JSON is parsed once
 * into meeting types, a phone pattern and an access-code pattern, and parseEvent runs all three
 * over the joined text. getInstance builds the shared matcher lazily from the config saved in
 * shared preferences, and falls back to the bundled asset when nothing is saved or the saved copy
 * fails to load. updateConfig swaps in a new matcher only after its JSON loads, and saves that
 * JSON for later starts. The returned Result answers the IMeetingParser questions from the first
 * matching type, the access code and the numbers found.
 */
package com.ixlevan.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.meetingparser.IMeetingParser;
import com.ixlevan.phoneparser.PhoneParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds in an event's description and location how to join its meeting, by the rules of the
 * meeting config (assets/meetingEventRegex_9_0_1.json, replaced by the copy that
 * AssetsConfigHelper downloads): each meeting type has a name, the app that opens it, a join-link
 * pattern and the URIs to try ({0} is the whole link, {1} its first group); "phone" and
 * "accessCode" find the dial-in numbers and the code.
 */
public class CalendarEventMatcher {
    private static final String TAG = "[RC]CalendarEventMatcher";
    private static final String ASSET = "meetingEventRegex_9_0_1.json";
    private static final String PREFS = "com.ixlevan.android.meeting_regex";
    private static final String KEY_CONFIG = "config";

    /**
     * Shared matcher. getInstance and updateConfig both hold the class lock while reading or
     * replacing it, so a caller that kept an older reference goes on using the older rules.
     */
    private static CalendarEventMatcher instance;

    /**
     * Meeting types in config order; parseEvent stops at the first one whose join pattern finds a
     * match, so the order sets priority.
     */
    private final List<MeetingType> types = new ArrayList<>();
    private Pattern phonePattern;
    private Pattern accessCodePattern;

    private static class MeetingType {
        String name;
        String appName;
        Pattern join;
        List<String> openUris = new ArrayList<>();
    }

    /**
     * Builds the matcher on first use. When the saved config fails, load has already cleared any
     * types it added, so the asset can be loaded into the same instance.
     */
    public static synchronized CalendarEventMatcher getInstance(Context context) {
        if (instance == null) {
            String config = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
            instance = new CalendarEventMatcher();
            if (config == null || !instance.load(config)) {
                instance.load(readAsset(context));
            }
        }
        return instance;
    }

    /**
     * Keeps a downloaded config that parses, and uses it from now on.
     */
    public static synchronized void updateConfig(Context context, String json) {
        // A fresh matcher takes the new JSON, so a bad download never touches the one in use; only
        // on success is the JSON saved and the matcher made current.
        CalendarEventMatcher matcher = new CalendarEventMatcher();
        if (matcher.load(json)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_CONFIG, json).apply();
            instance = matcher;
        }
    }

    /**
     * Reads the bundled config in 4 KB chunks and decodes it as UTF-8. On an I/O error it returns
     * an empty JSON object, which load accepts as no meeting types with the default patterns.
     */
    private static String readAsset(Context context) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger3.errorWithStack(TAG, "readAsset", e);
            return "{}";
        }
    }

    /**
     * Appends the config's meeting types and returns true. It returns false on malformed JSON, a
     * missing name or join, or a bad regex (PatternSyntaxException is a RuntimeException), after
     * clearing any types it had already added.
     */
    private boolean load(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray meetings = root.optJSONArray("meetings");
            for (int i = 0; meetings != null && i < meetings.length(); i++) {
                JSONObject m = meetings.getJSONObject(i);
                MeetingType type = new MeetingType();
                type.name = m.getString("name");
                // The app name defaults to the type's name.
                type.appName = m.optString("app", type.name);
                type.join = Pattern.compile(m.getString("join"), Pattern.CASE_INSENSITIVE);
                JSONArray uris = m.optJSONArray("openUris");
                for (int j = 0; uris != null && j < uris.length(); j++) {
                    type.openUris.add(uris.getString(j));
                }
                // A type with no openUris still offers the matched link itself.
                if (type.openUris.isEmpty()) {
                    type.openUris.add("{0}");
                }
                types.add(type);
            }
            // Default phone pattern: an optional plus, a digit, at least six digits, spaces,
            // parentheses or hyphens, and a closing digit, so at least eight characters in all.
            phonePattern = Pattern.compile(root.optString("phone", "\\+?\\d[\\d ()-]{6,}\\d"));
            // Default code pattern: "access code", "meeting id" or "pin", an optional colon or
            // hash, then group 1 of at least four digits and spaces, starting and ending with a
            // digit.
            accessCodePattern = Pattern.compile(root.optString("accessCode",
                    "(?:access code|meeting id|pin)\\s*[:#]?\\s*(\\d[\\d ]{2,}\\d)"), Pattern.CASE_INSENSITIVE);
            return true;
        } catch (JSONException | RuntimeException e) {
            Logger3.errorWithStack(TAG, "load", e);
            types.clear();
            return false;
        }
    }

    public IMeetingParser parseEvent(String description, String location) {
        // Location comes first, then a newline and the description; a null or empty part becomes
        // empty.
        String text = (TextUtils.isEmpty(location) ? "" : location) + "\n" + (TextUtils.isEmpty(description) ? "" : description);
        Result result = new Result();
        for (MeetingType type : types) {
            Matcher m = type.join.matcher(text);
            if (m.find()) {
                result.type = type;
                for (String uri : type.openUris) {
                    // Example: a join pattern meet/(\d+) that finds "meet/42" turns the URI
                    // "open?id={1}" into "open?id=42" and "{0}" into "meet/42". {1} becomes empty
                    // when the pattern has no group or the group took no part.
                    result.joinUris.add(uri.replace("{0}", m.group()).replace("{1}", m.groupCount() > 0 && m.group(1) != null ? m.group(1) : ""));
                }
                break;
            }
        }
        // Only the first code match counts, with its spaces removed: "PIN: 123 456" gives 123456.
        Matcher code = accessCodePattern.matcher(text);
        if (code.find()) {
            result.accessCode = code.group(1).replace(" ", "");
        }
        Matcher phone = phonePattern.matcher(text);
        // A match is skipped when its digits equal the access code, since a code of eight or more
        // characters also fits the default phone pattern.
        while (phone.find()) {
            String shown = phone.group().trim();
            String digits = shown.replaceAll("[^\\d+]", "");
            if (result.accessCode != null && digits.equals(result.accessCode)) {
                continue;
            }
            PhoneParser parser = PhoneParserProvider.parse(shown);
            // Uses PhoneParser's E.164 form when there is one, else the digits and plus. Numbers
            // are deduplicated on that form and keep the first shown text, so numbers and shown
            // stay index-aligned.
            String number = parser != null && !TextUtils.isEmpty(parser.getE164()) ? parser.getE164() : digits;
            if (!result.numbers.contains(number)) {
                result.numbers.add(number);
                result.shown.add(shown);
            }
        }
        return result;
    }

    /**
     * Holds the outcome of one parse. The platform and version arguments are ignored, and the join
     * list is returned as is, not copied.
     */
    private static class Result implements IMeetingParser {
        MeetingType type;
        final ArrayList<String> joinUris = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
        final List<String> shown = new ArrayList<>();
        String accessCode;

        @Override
        public boolean canJoin(String platform, String version) {
            return !joinUris.isEmpty();
        }

        @Override
        public boolean canDialIn() {
            // Dial-in needs a matched type, an access code and a number. Otherwise any number
            // found is offered as a plain call through canMakeCall, so the two never both hold.
            return type != null && accessCode != null && !numbers.isEmpty();
        }

        @Override
        public boolean canMakeCall() {
            return !canDialIn() && !numbers.isEmpty();
        }

        @Override
        public ArrayList<String> getJoinOpenUriArray(String platform, String version) {
            return joinUris;
        }

        @Override
        public String getMatchedTypeName() {
            return type == null ? "" : type.name;
        }

        @Override
        public String getMeetingAppName() {
            return type == null ? "" : type.appName;
        }

        @Override
        public String getDialInPostfix() {
            // Suffix for a dialed number: two commas, the code and a hash, so code 123456 gives
            // ",,123456#".
            return accessCode == null ? "" : ",," + accessCode + "#";
        }

        @Override
        public List<String> getCallNumbers() {
            return numbers;
        }

        @Override
        public List<String> getDialInfos() {
            return shown;
        }
    }
}
