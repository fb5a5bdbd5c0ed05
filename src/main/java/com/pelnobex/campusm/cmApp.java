/*
 * Holds app-wide state that other components read directly. The sign-in fields are reloaded from
 * the "cmPrefs" preferences, the defaults come from the bundled defaults.properties asset, and the
 * DataHelper database is created at startup. updateAlerts and runStartupMEP fetch from the server
 * URL in defaults on background threads and write into the alerts and startupData fields; callers
 * read those fields afterwards. Every failure is logged and swallowed, so the fields keep their
 * earlier values.
 */
package com.pelnobex.campusm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** The application: the signed-in person, the startup data, the defaults and the database. */
public class cmApp extends Application {

    public String profileId;
    public String personId;
    public String deviceToken;
    public HashMap<String, String> startupData = new HashMap<>();
    public Properties defaults = new Properties();
    public DataHelper dh;
    public static Location currentLocation;
    /** The alerts last fetched by updateAlerts(), or null. */
    public JsonArray alerts;
    private AlertUpdateListener alertListener;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A missing or unreadable asset is only logged; defaults then stay empty and
            // getProperty returns null for serverUrl and orgCode.
            InputStream in = getAssets().open("defaults.properties");
            defaults.load(in);
            in.close();
        } catch (Exception e) {
            Log.e("cmApp : onCreate : ", "" + e.getMessage());
        }
        dh = new DataHelper(this);
        loadState();
    }

    public void loadState() {
        SharedPreferences prefs = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        profileId = prefs.getString("profileId", null);
        personId = prefs.getString("personId", null);
        try {
            String token = prefs.getString("deviceToken", null);
            // The token is stored encrypted by EncryptionHelper; if decryption fails, deviceToken
            // keeps whatever it held before.
            deviceToken = token == null ? null : EncryptionHelper.decryptText(token);
        } catch (Exception e) {
            Log.e("cmApp : loadState : ", "" + e.getMessage());
        }
    }

    public HashMap<String, String> getLanguagePack() {
        return DataHelper.languagePack;
    }

    public void switchLanguagePack() {
        // Replaces the shared static pack with the rows for the device's current language. An
        // unknown language gives an empty map, so getDatabaseString then returns its keys
        // unchanged.
        DataHelper.languagePack = dh.readLanguagePack(Locale.getDefault().getLanguage());
    }

    public void setAlertListUpdateListener(AlertUpdateListener listener) {
        alertListener = listener;
    }

    /** Fetches the person's alerts on its own thread, then tells the listener, also on failure. */
    public void updateAlerts() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // On any failure, alerts keeps its previous value, which is null before the
                    // first success.
                    alerts = JsonParser.parseString(DataHelper.httpGet(defaults.getProperty("serverUrl") + "/alerts/" + personId)).getAsJsonArray();
                } catch (Exception e) {
                    Log.e("cmApp : updateAlerts : ", "" + e.getMessage());
                }
                // The listener is read once into a local, so one cleared meanwhile is never called
                // after the null check. The callback runs on this background thread.
                AlertUpdateListener listener = alertListener;
                if (listener != null)
                    listener.onAlertUpdate();
            }
        }).start();
    }

    public static String getOrgCode(Context context) {
        // The context's application must be cmApp, or the cast throws.
        return ((cmApp) context.getApplicationContext()).defaults.getProperty("orgCode");
    }

    /** Fetches the newest startup data on its own thread: all of it, or only "menus". */
    public void runStartupMEP(final boolean menusOnly) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JsonArray runs = JsonParser.parseString(DataHelper.httpGet(defaults.getProperty("serverUrl") + "/startup")).getAsJsonArray();
                    // The server returns a list of runs and only the last is used. An empty list
                    // throws, which is logged, and startupData stays as it was.
                    JsonObject newest = runs.get(runs.size() - 1).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : newest.entrySet()) {
                        // With menusOnly, only "menus" is copied. Entries are merged without
                        // clearing the map, so other keys keep older values. Primitives are stored
                        // as plain strings; objects and arrays keep their JSON text.
                        if (!menusOnly || entry.getKey().equals("menus"))
                            startupData.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
                    }
                } catch (Exception e) {
                    Log.e("cmApp : runStartupMEP : ", "" + e.getMessage());
                }
            }
        }).start();
    }
}
