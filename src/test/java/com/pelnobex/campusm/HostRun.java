/*
 * Single JUnit entry point driven by -D system properties, with no assertions. It signs in, runs a
 * SQL file, hands a token and a data message to CampusmMessagingService and sends a broadcast.
 * Then it prints each notification, each launched activity, the startup data and the stored token.
 * Each step runs only when its property is set, and always in this order, so later steps see the
 * sign-in and rows from earlier ones.
 */
package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.FCM.CampusmMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: does the host's part (sign-in, sync, Google Play services, broadcasts, taps) as
 * -D properties ask, and prints what the app shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        // No TestHost setup runs here, so serverUrl comes from defaults.properties and this class
        // starts no back end.
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        String login = System.getProperty("login"), sql = System.getProperty("sql"), token = System.getProperty("token");
        String fcm = System.getProperty("fcm"), broadcast = System.getProperty("broadcast");
        // login is "profileId,personId", for example "P1,person1"; without a comma, reading the
        // second part throws.
        if (login != null)
            TestHost.signIn(login.split(",")[0], login.split(",")[1]);
        // The file is split on every ";", so a semicolon inside a string literal breaks the
        // statement. Blank pieces, such as the tail after the last ";", are skipped.
        if (sql != null)
            for (String statement : new String(Files.readAllBytes(Paths.get(sql)), StandardCharsets.UTF_8).split(";"))
                if (!statement.trim().isEmpty())
                    app.dh.getWritableDatabase().execSQL(statement);
        CampusmMessagingService service = Robolectric.buildService(CampusmMessagingService.class).create().get();
        if (token != null)
            service.onNewToken(token);
        if (fcm != null) {
            RemoteMessage.Builder message = new RemoteMessage.Builder("app");
            // fcm is "key=value,key=value". The limit of 2 keeps any "=" inside a value, but
            // values cannot contain commas.
            for (String pair : fcm.split(","))
                message.addData(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            service.onMessageReceived(message.build());
        }
        if (broadcast != null) {
            // The first part is the intent action; the rest are key=value pairs added as string
            // extras.
            String[] parts = broadcast.split(",");
            Intent intent = new Intent(parts[0]);
            for (int k = 1; k < parts.length; k++)
                intent.putExtra(parts[k].split("=", 2)[0], parts[k].split("=", 2)[1]);
            app.sendBroadcast(intent);
        }
        // Settling before reading lets the message and broadcast handlers and their background
        // threads finish.
        TestHost.settle();
        launchStarted();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted)
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | colour #" + Integer.toHexString(n.color) + " | tap " + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
        // Only the most recently posted notification is tapped, and only when "tap" is set to any
        // value.
        if (System.getProperty("tap") != null && !posted.isEmpty()) {
            posted.get(posted.size() - 1).contentIntent.send();
            launchStarted();
        }
        System.out.println("startupData: " + app.startupData);
        System.out.println("stored deviceToken: " + app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString("deviceToken", null));
    }

    private static void launchStarted() throws Exception {
        for (Activity activity; (activity = TestHost.launchNext()) != null; )
            System.out.println("activity: " + activity.getClass().getSimpleName() + " | screen: " + TestHost.screenText(activity));
    }
}
