/*
 * Turns Firebase Cloud Messaging data messages into system notifications and stores refreshed push
 * tokens. onMessageReceived reads the optional category, action, openAlerts and payload keys.
 * Category "PI" posts the payload at once, passing category and action as extras. Any other
 * category may first start FCMNotificationBroker to rerun startup, then posts the payload only
 * after the app's alert list has been refreshed. sendNotification restores app state and the
 * language pack if they are missing, posts nothing unless personId is set, and picks a platform
 * builder on Android O and later or a compat big-text style before that. onNewToken fetches the
 * token, keeps it on the app object and saves it encrypted in the "cmPrefs" preferences.
 */
package com.pelnobex.campusm.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Random;

public class CampusmMessagingService extends FirebaseMessagingService {

    /**
     * Every path through here either posts through sendNotification, starts the broker activity,
     * or does nothing; any exception is only logged, so a malformed message is dropped silently.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        try{
            final cmApp app = (cmApp) getApplication();
            Dbg.i("CampusmMessagingService : onMessageReceived : ","Remote Message->"+message.getData());
            // Messages with an empty data map are ignored entirely.
            if (message.getData().size() > 0) {
                String category = "";
                String action = null;
                Boolean openAlerts = false;
                String payload = "";
                if(message.getData().containsKey("category"))
                    category = message.getData().get("category");

                if(message.getData().containsKey("action"))
                    action = message.getData().get("action");

                if(message.getData().containsKey("openAlerts"))
                    openAlerts = message.getData().get("openAlerts").equals("true");

                if(message.getData().containsKey("payload"))
                    payload = message.getData().get("payload");

                // A message without a category keeps the empty string and so falls to the default
                // branch.
                switch(category){

                    case "PI":

                        if(!payload.isEmpty()){
                            Bundle data = new Bundle();
                            data.putString("category",category);
                            data.putString("action",action);
                            if (action != null) {
                                Intent i = new Intent(app, FCMNotificationBroker.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtras(data);
                            }
                            // showAlerts is always false here; the bundle's category and action
                            // are copied by sendNotification into the tap intent's extras.
                            sendNotification(payload,false,data);
                        }

                        break;

                    default:

                        // An action of "runStartupMEP", in any case, asks the broker for a full
                        // startup run; any other non-empty action asks for the menus-only run.
                        if (action != null && !action.equals("")) {
                            Intent i = new Intent(app, FCMNotificationBroker.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (action.equalsIgnoreCase("runStartupMEP"))
                                i.putExtra("runStartupMEP", true);
                            else
                                i.putExtra("runStartupMEP_MenusOnly", true);
                            // NEW_TASK was set above because the activity is started from a
                            // service context rather than from an activity.
                            app.startActivity(i);
                        }


                        if(!payload.isEmpty()){
                            final String notificationText = payload;
                            final Boolean showAlerts = openAlerts;

                            // The listener is registered before updateAlerts is called, so the
                            // notification appears only once the refreshed alert list is in place.
                            // It clears itself after the first callback, so later alert updates do
                            // not post this payload again.
                            app.setAlertListUpdateListener(new AlertUpdateListener() {

                                @Override
                                public void onAlertUpdate() {
                                    if(notificationText!=null && !notificationText.isEmpty()) {
                                        sendNotification(notificationText, showAlerts, null);
                                    }
                                    app.setAlertListUpdateListener(null);
                                }
                            });
                            app.updateAlerts();

                        }
                }


            }

        }
        catch (Exception ex){
            Log.e("CampusmMessagingService : onMessageReceived : ", "" + ex.getMessage());
        }


    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        try {
            cmApp app = (cmApp) getApplication();
            // The token is re-read through FirebaseInstanceId with the sender id and "FCM" scope;
            // the token argument itself is only handed to super.
            app.deviceToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
            Dbg.i("CampusmMessagingService : onNewToken : ","New token->"+app.deviceToken);

            SharedPreferences prefs = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The token is encrypted with EncryptionHelper before it is stored under
            // "deviceToken", so anything reading it back must decrypt it first.
            editor.putString("deviceToken", EncryptionHelper.encryptText(app.deviceToken));
            editor.apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * _data is the body text, showAlerts sets the intent action the broker sees, and data may be
     * null; only its "category" and "action" entries reach the tap intent.
     */
    public void sendNotification(String _data, Boolean showAlerts, Bundle data) {

        try {

            cmApp app = (cmApp) getApplication();
            // The service can run in a freshly started process with no app state loaded, so state
            // and the language pack are restored before any strings or ids are read.
            if (app.profileId == null) {
                app.loadState();
            }
            if (app.getLanguagePack() == null) {
                app.switchLanguagePack();
            }


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Zero means no colour was configured and selects the builders without setColor. A
            // value such as "1A73E8" gets a '#' prepended before parsing; an unparsable value
            // throws and is caught at the end, so nothing is posted.
            int defaultColor = 0;
            if (app.startupData.containsKey("iosColor") && app.startupData.get("iosColor") != null && app.startupData.get("iosColor").length() > 0) {
                defaultColor = Color.parseColor((app.startupData.get("iosColor").startsWith("#") ? "" : "#") + app.startupData.get("iosColor"));
            }

            String profile = app.personId;
            if (profile != null && !profile.isEmpty()) {
                // The channel is created before every post. Creating a channel whose id already
                // exists does not reset the importance the user chose.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager = getSystemService(NotificationManager.class);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                profile = app.personId;
                if (profile != null && !profile.isEmpty()) {

                    // The same text serves as ticker and title: the localized "new message from"
                    // string followed by the app name.
                    String tickerText = DataHelper.getDatabaseString(getString(R.string.lp_new_message_from)) + " " + app.getString(R.string.app_name);
                    String bodyText = _data;


                    Intent notificationIntent = new Intent(app, FCMNotificationBroker.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    // The broker can tell from this action that the alert list should open.
                    if (showAlerts) {
                        notificationIntent.setAction("com.pelnobex.campusm.SHOWALERTS");
                    }
                    notificationIntent.putExtra("_data", bodyText);
                    if (data != null) {
                        if (data.containsKey("category"))
                            notificationIntent.putExtra("category", (String) data.get("category"));
                        if (data.containsKey("action"))
                            notificationIntent.putExtra("action", (String) data.get("action"));
                    }
                    // The id is in 1..1000 (nextInt gives 0..999, plus 1), so new notifications
                    // usually add to earlier ones rather than replace them. As the request code, it
                    // keeps each notification's extras apart.
                    int notificationId = new Random().nextInt(1000) + 1;
                    // With FLAG_UPDATE_CURRENT, a later notification that draws the same request
                    // code replaces the extras held by the earlier pending intent.
                    PendingIntent pIntent = PendingIntent.getActivity(app, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notification = null;
                    // Android O and later need the channel id on the builder. setExtras receives
                    // data directly, which may be null on the alert-update path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (defaultColor != 0) {
                            notification = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                                    .setTicker(tickerText)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                            R.drawable.ic_launcher))
                                    .setContentTitle(tickerText)
                                    .setContentText(bodyText)
                                    .setColor(defaultColor)
                                    .setContentIntent(pIntent).setAutoCancel(true)
                                    .setExtras(data)
                                    .setSound(defaultSoundUri)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                        } else {
                            notification = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                                    .setTicker(tickerText)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                            R.drawable.ic_launcher))
                                    .setContentTitle(tickerText)
                                    .setContentText(bodyText)
                                    .setContentIntent(pIntent).setAutoCancel(true)
                                    .setExtras(data)
                                    .setSound(defaultSoundUri)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                        }
                    } else {
                        // Before O, the compat builder is wrapped in a big-text style so long
                        // payloads expand. It sets no auto-cancel itself; the flag is added below.
                        if (defaultColor != 0) {
                            notification = new NotificationCompat.BigTextStyle(
                                    new NotificationCompat.Builder(this).setTicker(tickerText).setSmallIcon(R.drawable.ic_notification_)
                                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                                    R.drawable.ic_launcher))
                                            .setContentTitle(tickerText)
                                            .setContentText(bodyText)
                                            .setColor(defaultColor)
                                            .setContentIntent(pIntent)
                                            .setSound(defaultSoundUri)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            ).setBigContentTitle(tickerText).bigText(bodyText).build();
                        } else {
                            notification = new NotificationCompat.BigTextStyle(
                                    new NotificationCompat.Builder(this).setTicker(tickerText).setSmallIcon(R.drawable.ic_notification_)
                                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                                    R.drawable.ic_launcher))
                                            .setContentTitle(tickerText)
                                            .setContentText(bodyText)
                                            .setContentIntent(pIntent)
                                            .setSound(defaultSoundUri)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            ).setBigContentTitle(tickerText).bigText(bodyText).build();
                        }
                    }


                    // The auto-cancel flag is applied to every branch, including the compat ones
                    // that do not call setAutoCancel.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                    // The random id used as the request code also becomes the notification id, so
                    // a matching later id replaces this notification.
                    mNotificationManager.notify(notificationId, notification);

                }
            }
        }
        catch(Exception e){
            Log.e("CampusmMessagingService : sendNotification : ", "" + e.getMessage());
        }

    }
}
