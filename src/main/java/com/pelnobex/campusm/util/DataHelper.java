/*
 * Wraps one SQLite database with three tables: calendar rows keyed by eventRef, location
 * descriptions per profile, and translated strings per language. Lookups return null when no row
 * matches. The static string helpers translate through languagePack. The HTTP helpers block, use
 * ten-second timeouts and throw IOException for any status of 300 or more.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

/** The app's database (filled by sync) and the HTTP calls to the server. */
public class DataHelper extends SQLiteOpenHelper {

    /** The language pack in use, name to translated value; null until one is switched to. */
    public static HashMap<String, String> languagePack;

    public DataHelper(Context context) {
        // The version is 1 and onUpgrade is empty, so a schema change needs a version bump plus
        // upgrade code, or existing installs keep the old tables.
        super(context, "campusm.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are epoch milliseconds, since getCalendarItemFromEventRef turns them straight into
        // Date.
        db.execSQL("CREATE TABLE calendar (eventRef TEXT PRIMARY KEY, locCode TEXT, startTime INTEGER, endTime INTEGER, desc1 TEXT)");
        db.execSQL("CREATE TABLE locations (profileId TEXT, locRef TEXT, description TEXT)");
        db.execSQL("CREATE TABLE languagepack (lang TEXT, name TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CalendarItem getCalendarItemFromEventRef(String eventRef) {
        Cursor c = getReadableDatabase().rawQuery("SELECT eventRef, locCode, startTime, endTime, desc1 FROM calendar WHERE eventRef = ?", new String[]{eventRef});
        try {
            if (!c.moveToFirst())
                return null;
            // Column indexes follow the SELECT list; a null time becomes a null Date rather than
            // the epoch.
            return new CalendarItem(c.getString(0), c.getString(1), c.isNull(2) ? null : new Date(c.getLong(2)), c.isNull(3) ? null : new Date(c.getLong(3)), c.getString(4));
        } finally {
            c.close();
        }
    }

    public HashMap<String, Object> getLocationFromLocRef(String profileId, String locRef) {
        // locations has no key, so when rows are duplicated only the first one found is returned.
        Cursor c = getReadableDatabase().rawQuery("SELECT description FROM locations WHERE profileId = ? AND locRef = ?", new String[]{profileId, locRef});
        try {
            if (!c.moveToFirst())
                return null;
            HashMap<String, Object> location = new HashMap<>();
            location.put("desc", c.getString(0));
            return location;
        } finally {
            c.close();
        }
    }

    public HashMap<String, String> readLanguagePack(String lang) {
        HashMap<String, String> pack = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT name, value FROM languagepack WHERE lang = ?", new String[]{lang});
        // If a name repeats within one language, the last value read wins.
        while (c.moveToNext())
            pack.put(c.getString(0), c.getString(1));
        c.close();
        return pack;
    }

    public static String getDatabaseString(String text) {
        // Falls back to the key itself. For example, "New message from" stays as it is until a
        // pack maps it, and the test pack maps it to "Message from".
        String value = languagePack == null ? null : languagePack.get(text);
        return value == null ? text : value;
    }

    public static String getATMString(String text, CalendarItem ci, cmApp app) {
        // Translates the text, then puts the item's desc1 wherever "{className}" appears; for
        // example, "... for {className}" with "Chemistry 200" ends in "for Chemistry 200".
        return getDatabaseString(text).replace("{className}", ci.getDesc1());
    }

    public static String httpGet(String url) throws IOException {
        return read(open(url));
    }

    public static String httpPost(String url, String json) throws IOException {
        HttpURLConnection con = open(url);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        OutputStream out = con.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        return read(con);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // An unreachable or silent server fails a call after about ten seconds for each phase.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        return con;
    }

    private static String read(HttpURLConnection con) throws IOException {
        // Bodies of redirect and error responses are never read; the status code goes into the
        // exception message, which callers log.
        if (con.getResponseCode() >= 300)
            throw new IOException("HTTP " + con.getResponseCode());
        // The "\\A" delimiter matches only the start of input, so one next() returns the whole
        // body; an empty body gives "" because hasNext is false.
        Scanner s = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
        String body = s.hasNext() ? s.next() : "";
        s.close();
        return body;
    }
}
