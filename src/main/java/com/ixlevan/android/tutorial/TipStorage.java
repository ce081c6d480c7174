/*
 * Reads one screen's tips from the app's JSON assets and pairs each tip with a seen-flag kept in
 * shared preferences. loadTips checks that the asset exists, parses it with Gson so that every tip
 * becomes a TipInfo, then sets each tip's marked flag from preferences. saveTip writes the flag
 * back under the same key, the tip's view id.
 */
package com.ixlevan.android.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorsatec.android.logging.Logger3;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a screen's tips from the asset tips/&lt;screen&gt;.json ({"tips": [...]}, TipJsonInfo) and keeps
 * which of them were shown in preferences.
 */
public class TipStorage {
    private static final String PREFS = "com.ixlevan.android.tips";

    public static List<TipInfo> loadTips(Context context, String screenName) {
        List<TipInfo> result = new ArrayList<TipInfo>();
        String[] files;
        try {
            // Listing the folder first lets a screen without a tips file return an empty list
            // without opening a missing asset; a failure to list also gives an empty list.
            files = context.getAssets().list("tips");
        } catch (Exception e) {
            return result;
        }
        if (files == null || !java.util.Arrays.asList(files).contains(screenName + ".json")) {
            return result;
        }
        // TipItem is abstract, so Gson cannot build it itself; this adapter turns every element
        // declared as TipItem into a TipInfo, which keeps the cast below from failing.
        Gson gson = new GsonBuilder().registerTypeAdapter(TipItem.class, new JsonDeserializer<TipItem>() {
            @Override
            public TipItem deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
                return ctx.deserialize(json, TipInfo.class);
            }
        }).create();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("tips/" + screenName + ".json"), "UTF-8")) {
            TipJsonInfo info = gson.fromJson(reader, TipJsonInfo.class);
            if (info != null && info.getTips() != null) {
                for (TipItem item : info.getTips()) {
                    TipInfo tip = (TipInfo) item;
                    // The key is the view id alone, so tips with the same view id, even on
                    // different screens, share one flag; an unknown id reads as false.
                    tip.setMarked(prefs.getBoolean(tip.getViewId(), false));
                    result.add(tip);
                }
            }
        } catch (Exception e) {
            Logger3.error("[RC]TipStorage", "loadTips " + screenName + ": " + e);
        }
        return result;
    }

    public static void saveTip(Context context, TipInfo tip) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(tip.getViewId(), tip.isMarked()).apply();
    }
}
