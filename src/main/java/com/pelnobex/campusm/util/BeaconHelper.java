/*
 * Stateless helpers for beacon handling. One builds an intent that opens FragmentHolder from any
 * context, one builds a notification after making sure the default channel exists, and one posts
 * an attendance item and ignores the result. The server URL and the strings come from cmApp and
 * resources.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

public class BeaconHelper {

    public static Intent getBeaconIntent(Context context) {
        Intent i = new Intent(context, FragmentHolder.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity, such as a receiver.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** An auto-cancelling notification on the default channel, which is created if missing. */
    public static Notification createBasicNotification(cmApp app, PendingIntent pIntent, String title, String text, NotificationCompat.Action[] actions) {
        String channelId = app.getString(R.string.default_notification_channel_id);
        // Channels exist only from Android O. The channel is created once and reused; on older
        // versions the builder ignores the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(channelId) == null)
                manager.createNotificationChannel(new NotificationChannel(channelId, app.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, channelId)
                .setSmallIcon(R.drawable.ic_notification_)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        if (actions != null)
            for (NotificationCompat.Action action : actions)
                builder.addAction(action);
        return builder.build();
    }

    public static void attemptCheckin(Context context, AttendanceQueueItem item) {
        try {
            // Blocks the caller's thread and drops the response. Any failure, including an HTTP
            // status of 300 or more, is only logged, so the caller never learns whether the
            // check-in arrived.
            DataHelper.httpPost(((cmApp) context.getApplicationContext()).defaults.getProperty("serverUrl") + "/attendance", new Gson().toJson(item));
        } catch (Exception e) {
            Log.e("BeaconHelper : attemptCheckin : ", "" + e.getMessage());
        }
    }
}
