/*
 * Handles attendance-related broadcasts: check-in requests, dismissal of the check-in prompt, and
 * touchpoint launches. A check-in looks up the calendar item for the event ref. If the item's end
 * time minus the configured padding has already passed, it posts a "window closed" notice.
 * Otherwise it builds an AttendanceQueueItem from the event, its location and the last known
 * position, and hands it to BeaconHelper.attemptCheckin on a new thread. Action strings carry the
 * application id as a prefix.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.BuildConfig;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver {

    /**
     * Prefixing every action with the application id keeps the broadcasts of different app builds
     * apart.
     */
    public static final String BASE_PACKAGE              = BuildConfig.APPLICATION_ID;

    public static final String ACTION_WAKEUP           = BASE_PACKAGE + ".BEACON_WAKEUP";
    public static final String ACTION_CHECKIN         = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
    public static final String ACTION_TOUCHPOINT        = BASE_PACKAGE + ".TOUCHPOINT";
    public static final String ACTION_NOT_NOW       = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
    public static final String ACTION_NEVER         = BASE_PACKAGE + ".ATTENDANCE_NEVER";
    public static final String ACTION_AUTO_SET_OFF  = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";
    public static final String ACTION_AUTO_SET_ON   = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";

    public static final String EXTRA_EVENT_REF          = "eventRef";
    public static final String EXTRA_LOC_REF            = "locRef";

    public static final int NOTIFICATION_AUTO_CHECKIN   = 2001;

    @Override
    public void onReceive(Context context, Intent i) {
        if(i != null){
            cmApp app = (cmApp)context.getApplicationContext();
            String action = i.getAction();
            // Each action is tested by its own if rather than an else chain; the strings differ,
            // so at most one branch runs.
            if(action.equals(ACTION_CHECKIN)){
                String eventRef = null;
                if(i.getExtras() != null && i.getExtras().containsKey(EXTRA_EVENT_REF)){
                    eventRef            = i.getStringExtra(EXTRA_EVENT_REF);
                }
                // The check-in prompt is dismissed before any lookup, using the same id that the
                // window-closed notice reuses below.
                NotificationManagerCompat.from(context).cancel(9920);

                if(eventRef != null){
                    CalendarItem ci = app.dh.getCalendarItemFromEventRef(eventRef);
                    if(ci != null){
                        HashMap<String, Object> locItem = app.dh.getLocationFromLocRef(app.profileId, ci.getLocCode());
                        // The padding is in milliseconds, because it is subtracted from a
                        // getTime() value. For example, with an end of 10:00 and a padding of
                        // "600000", the window closes at 09:50. A missing or non-numeric property
                        // makes parseLong throw.
                        if((ci.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding"))) < System.currentTimeMillis()){
                            String title = DataHelper.getATMString("Check-in window closed for  {className}", ci, app);
                            String description = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed", ci, app);
                            // FLAG_ONE_SHOT lets the notice's pending intent fire only once.
                            PendingIntent pIntent = PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context), PendingIntent.FLAG_ONE_SHOT);
                            Notification n = BeaconHelper.createBasicNotification(app, pIntent, title, description, null);
                            NotificationManagerCompat.from(context).notify(9920, n);
                        }else{
                            //doCheckin

                            double lat = 0.0;
                            double lon = 0.0;
                            int accuracy = -1;

                            if(cmApp.currentLocation != null){
                                lat = cmApp.currentLocation.getLatitude();
                                lon = cmApp.currentLocation.getLongitude();
                                accuracy = (int) cmApp.currentLocation.getAccuracy();
                            }

                            final AttendanceQueueItem item;
                            long sdt = 0;
                            long edt = 0;
                            // If either time cannot be read, the item still goes out with 0 for
                            // that time.
                            try{
                                sdt = ci.getStart().getTime();
                                edt = ci.getEnd().getTime();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            item = new AttendanceQueueItem(
                                    app.profileId
                                    ,app.personId
                                    ,cmApp.getOrgCode(app)
                                    ,1

                                    ,System.currentTimeMillis() //checkin date
                                    ,2

                                    ,ci.getLocCode()
                                    ,app.deviceToken
                                    ,lat, lon, ci.getEventRef(), sdt, edt, ci.getDesc1()
                                    ,false, true, edt, accuracy
                                    ,(String)locItem.get("desc"), ci.getDesc1(), sdt, edt, false, 0, ""
                            );
                            // onReceive runs on the main thread, so the check-in attempt is moved
                            // to a plain background thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    BeaconHelper.attemptCheckin(context, item);
                                }
                            }).start();
                        }
                    }
                }

            }
            if(action.equals(ACTION_NOT_NOW)){
                NotificationManagerCompat.from(context).cancel(9920);
            }
            if(action.equals(ACTION_TOUCHPOINT)){
                // NEW_TASK is needed because the activity is started from a receiver context;
                // FragmentHolder gets the location ref under "_launchLocref".
                Intent iTouch = new Intent(context, FragmentHolder.class);
                iTouch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iTouch.putExtra("_launchLocref", i.getStringExtra(EXTRA_LOC_REF));
                context.startActivity(iTouch);
            }
        }
    }

}
