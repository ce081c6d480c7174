/*
 * Supplies maps from tier id to name: one parsed on demand from the tier_id_data.xml asset, the
 * other a fixed built-in table. getTierMap loads the asset when the cached map is null or empty.
 * loadTierData lets one thread parse while other callers wait on a shared lock, and the loading
 * flag tells them a parse is already running. Parse errors are logged rather than thrown, so the
 * cached map can end up empty or partial. An empty map causes another load attempt on the next
 * call.
 */
package com.ixlevan.android.tier;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TierData {
    private static volatile HashMap<String,String> tiers;
    private static volatile boolean loading;
    private static volatile Object lock = new Object();
    private static HashMap<String,String> defaultTiers = new HashMap<String, String>();

    private TierData() {
    }

    public static HashMap<String,String> getTierMap() {
        // If loading throws before a map is assigned, for example because the asset cannot be
        // opened, the error is logged and null is returned.
        if(tiers == null || tiers.isEmpty()) {
            try
            {
                loadTierData();
            }
            catch (Exception e) {
                Logger3.error("[RC] LoadTierData", "getData(): " + e.getMessage());
            }
        }
        return tiers;
    }

    public static HashMap<String, String> getDefaultTiers()
    {
        if(defaultTiers == null || defaultTiers.isEmpty()) {
            try{
                initDefaultTiers();
            }
            catch (Exception e) {
                Logger3.error("[RC] LoadTierData", "getData(): " + e.getMessage());
            }
        }
        return defaultTiers;
    }

    public static void loadTierData() throws Exception {
        synchronized (lock) {
            // Checked under the lock so a caller that arrives after another thread has finished
            // does not parse again.
            if (tiers != null && !tiers.isEmpty()) {
                return;
            }
            // Another thread is already loading: wait for it to finish
            if (loading) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
                return;
            }
            // The flag is claimed inside the lock, but the asset is read outside it; later callers
            // see loading as true and wait.
            loading = true;
        }

        InputStream input = IxleVanApp.getAppContext().getResources().getAssets().open("tier_id_data.xml", 0);
        try {
            tiers = parseXml(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Logger3.error("[RC] LoadTierData", "loadTierData(): " + e.getMessage());
            }
        }

        synchronized (lock) {
            loading = false;
            // Wakes every caller blocked in lock.wait() once tiers has been assigned.
            lock.notifyAll();
        }
    }

    private static void initDefaultTiers()
    {
        // Cleared first so a repeated call rebuilds the same entries instead of keeping stale
        // ones.
        defaultTiers.clear();
        defaultTiers.put("3610", "IxleVan Canada");
        defaultTiers.put("1210", "IxleVan");
        defaultTiers.put("3420", "AT&T");
        defaultTiers.put("3710", "IxleVan UK");
        defaultTiers.put("3711", "IxleVan UK");
        defaultTiers.put("3712", "IxleVan UK");
        defaultTiers.put("3713", "IxleVan UK");
        defaultTiers.put("7310", "TELUS VoIP Test");
        defaultTiers.put("7710", "BT Cloud Phone");
        defaultTiers.put("2010", "IxleVan EU");
        defaultTiers.put("5010", "IxleVan AU");
    }

    private static HashMap<String, String> parseXml(InputStream stream) {
        TierXmlHandler xmlHandler = new  TierXmlHandler();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(xmlHandler);
            xmlReader.parse(new InputSource(stream));

        } catch (Exception ex) {
            Logger3.error("[RC] LoadTierData", "loadXmlData : exception " + ex);
        }

        // Returns whatever the handler collected before any error, so a failed parse gives an
        // empty or partial map rather than null.
        return xmlHandler.getFields();
    }
}
