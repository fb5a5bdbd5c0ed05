/*
 * Robolectric tests that feed data messages to CampusmMessagingService. They check the
 * notifications posted, the activities their taps start, the startup data and alerts fetched from
 * the test back end, and the encrypted token stored. TestHost signs in P1/person1 and points
 * serverUrl at BackendServer before each test.
 */
package com.pelnobex.campusm.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.TestHost;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CampusmMessagingServiceTest extends TestHost {

    /**
     * Takes keys and values in alternating order, so an odd count throws. A fresh service handles
     * each message, and settle lets its background work finish. The list returned holds every
     * notification still posted in the test, not only those from this message.
     */
    private List<Notification> deliver(String... keysAndValues) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (int k = 0; k < keysAndValues.length; k += 2)
            message.addData(keysAndValues[k], keysAndValues[k + 1]);
        Robolectric.buildService(CampusmMessagingService.class).create().get().onMessageReceived(message.build());
        TestHost.settle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void piMessagePostsNotificationThatOpensBroker() throws Exception {
        app.startupData.put("iosColor", "1A2B3C");
        // Maps the title prefix in the device language, so the expected title shows the pack's
        // value rather than the key.
        app.dh.getWritableDatabase().execSQL("INSERT INTO languagepack VALUES (?, ?, ?)", new Object[]{Locale.getDefault().getLanguage(), "New message from", "Message from"});
        List<Notification> posted = deliver("category", "PI", "payload", "Exam moved to room 4", "action", "view");

        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Message from Big Sky U", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Exam moved to room 4", n.extras.getString(Notification.EXTRA_TEXT));
        // The iosColor value is stored without "#", yet it is expected as the notification colour.
        assertEquals(Color.parseColor("#1A2B3C"), n.color);
        // The tap goes first to FCMNotificationBroker, carrying the payload as "_data" along with
        // the original keys, which the broker passes on.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FCMNotificationBroker.class.getName(), tap.getComponent().getClassName());
        assertEquals("Exam moved to room 4", tap.getStringExtra("_data"));
        assertEquals("PI", tap.getStringExtra("category"));
        assertEquals("view", tap.getStringExtra("action"));
    }

    @Test
    public void actionRunsStartupThroughBroker() throws Exception {
        // Each post to /startup adds a run on the test back end, and runStartupMEP uses only the
        // newest one.
        DataHelper.httpPost(serverUrl + "/startup", "{\"iosColor\":\"#00AA00\",\"menus\":\"old\"}");
        deliver("action", "RUNSTARTUPMEP");
        // "RUNSTARTUPMEP" is expected to start the broker's full run, which copies every key.
        assertTrue(TestHost.launchNext() instanceof FCMNotificationBroker);
        assertEquals("#00AA00", app.startupData.get("iosColor"));
        assertEquals("old", app.startupData.get("menus"));

        // Any other action takes only the menus from the newest startup data.
        DataHelper.httpPost(serverUrl + "/startup", "{\"iosColor\":\"#FF0000\",\"menus\":\"new\"}");
        // iosColor keeps "#00AA00" from the first run because startupData is merged into, not
        // replaced.
        deliver("action", "refreshMenus");
        TestHost.launchNext();
        assertEquals("#00AA00", app.startupData.get("iosColor"));
        assertEquals("new", app.startupData.get("menus"));
    }

    @Test
    public void payloadRefreshesAlertsThenNotificationOpensThem() throws Exception {
        // The alert is stored for person1, the personId that TestHost signs in with, which matches
        // the "/alerts/" path built by updateAlerts.
        DataHelper.httpPost(serverUrl + "/alerts/person1", "{\"text\":\"Library closes at 6\"}");
        List<Notification> posted = deliver("payload", "You have a new alert", "openAlerts", "true");

        assertEquals(1, posted.size());
        assertEquals("You have a new alert", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        posted.get(0).contentIntent.send();
        // The first launch is the broker, which forwards to FragmentHolder; the second is the
        // screen listing the fetched alerts.
        TestHost.launchNext();
        assertEquals("Library closes at 6", TestHost.screenText(TestHost.launchNext()));
    }

    @Test
    public void failedAlertRefreshStillPostsNotification() throws Exception {
        // With the server down, updateAlerts logs the failure but still calls its listener, so the
        // notification is still expected.
        server.stop(0);
        assertEquals(1, deliver("payload", "Campus news").size());
    }

    @Test
    public void postsNothingForEmptyMessageMissingPayloadOrNoPerson() throws Exception {
        // An empty message, or one without payload, posts nothing; signing in with no personId
        // also posts nothing and starts no activity.
        assertEquals(0, deliver().size());
        assertEquals(0, deliver("category", "PI").size());
        TestHost.signIn("P1", null);
        assertEquals(0, deliver("category", "PI", "payload", "Hello").size());
        assertNull(TestHost.launchNext());
    }

    @Test
    public void tappingNotificationShowsMessage() throws Exception {
        // Tapping the older of two notifications must show its own text, so each notification
        // needs a distinct PendingIntent that the newer extras do not overwrite.
        Notification older = deliver("category", "PI", "payload", "See you at 9").get(0);
        deliver("category", "PI", "payload", "Room changed");
        older.contentIntent.send();
        assertTrue(TestHost.launchNext() instanceof FCMNotificationBroker);
        Activity shown = TestHost.launchNext();
        assertTrue(shown instanceof FragmentHolder);
        assertEquals("See you at 9", TestHost.screenText(shown));
    }

    @Test
    public void newTokenIsStoredEncryptedAndReadBack() throws Exception {
        Robolectric.buildService(CampusmMessagingService.class).create().get().onNewToken("unused");
        // The expected stored token comes from FirebaseInstanceId, not from the argument passed to
        // onNewToken.
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
        String stored = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString("deviceToken", null);
        // A stored value that differs from the plain token shows that it is kept encrypted in
        // preferences.
        assertNotEquals(token, stored);

        // Clearing the field first proves that loadState decrypts the stored value rather than
        // keeping the old one.
        app.deviceToken = null;
        app.loadState();
        assertEquals(token, app.deviceToken);
    }
}
