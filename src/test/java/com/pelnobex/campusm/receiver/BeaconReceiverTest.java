/*
 * Robolectric tests that send beacon broadcasts to BeaconReceiver. A late check-in posts a notice,
 * one inside the window sends an attendance item to the test back end, "not now" cancels the
 * notice, and a touchpoint opens FragmentHolder with the location description.
 */
package com.pelnobex.campusm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnobex.campusm.TestHost;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest extends TestHost {

    @Before
    public void storeCalendarAndLocation() {
        long now = System.currentTimeMillis();
        // EV-OPEN runs from ten minutes ago to an hour from now. EV-CLOSED started an hour ago and
        // ends in five minutes (300000 ms), so its window has already closed.
        app.dh.getWritableDatabase().execSQL("INSERT INTO calendar VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", new Object[]{
                "EV-OPEN", "LOC1", now - 600000, now + 3600000, "Biology 101",
                "EV-CLOSED", "LOC1", now - 3600000, now + 300000, "Chemistry 200"});
        // The profileId must match the signed-in P1, because getLocationFromLocRef filters by it.
        app.dh.getWritableDatabase().execSQL("INSERT INTO locations VALUES (?, ?, ?)", new Object[]{"P1", "LOC1", "Science Hall, room 4"});
    }

    private void broadcast(String action, String key, String value) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        TestHost.settle();
    }

    private Notification notice() {
        // The notice is looked up by the fixed id; null means none is currently posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9920);
    }

    @Test
    public void checkinAfterWindowClosedPostsNotice() throws Exception {
        // The window closes attendanceEndPadding (10 minutes) before an end 5 minutes away.
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "EV-CLOSED");
        assertEquals("Check-in window closed for  Chemistry 200", notice().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void checkinInsideWindowSendsAttendance() throws Exception {
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "EV-OPEN");

        assertNull(notice());
        // GET /attendance on the test back end is expected to list what attemptCheckin posted, and
        // exactly one item shows a single send.
        JsonArray sent = JsonParser.parseString(DataHelper.httpGet(serverUrl + "/attendance")).getAsJsonArray();
        assertEquals(1, sent.size());
        JsonObject item = sent.get(0).getAsJsonObject();
        assertEquals("EV-OPEN", item.get("eventRef").getAsString());
        assertEquals("person1", item.get("personId").getAsString());
        // orgCode and locationDesc come from app data, not from the broadcast, which carried only
        // the event ref.
        assertEquals("BIGSKYU", item.get("orgCode").getAsString());
        assertEquals("Science Hall, room 4", item.get("locationDesc").getAsString());
        // The test sets no location, and the item is expected with zero coordinates and accuracy
        // -1.
        assertEquals(0.0, item.get("latitude").getAsDouble(), 0);
        assertEquals(0.0, item.get("longitude").getAsDouble(), 0);
        assertEquals(-1, item.get("accuracy").getAsInt());
    }

    @Test
    public void notNowCancelsNotice() throws Exception {
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "EV-CLOSED");
        assertNotNull(notice());
        broadcast(BeaconReceiver.ACTION_NOT_NOW, BeaconReceiver.EXTRA_EVENT_REF, "EV-CLOSED");
        // The same event ref identifies which notice to cancel.
        assertNull(notice());
    }

    @Test
    public void touchpointShowsLocation() throws Exception {
        // The receiver is expected to start FragmentHolder for LOC1, which shows the description
        // stored for P1.
        broadcast(BeaconReceiver.ACTION_TOUCHPOINT, BeaconReceiver.EXTRA_LOC_REF, "LOC1");
        Activity shown = TestHost.launchNext();
        assertEquals(FragmentHolder.class, shown.getClass());
        assertEquals("Science Hall, room 4", TestHost.screenText(shown));
    }
}
