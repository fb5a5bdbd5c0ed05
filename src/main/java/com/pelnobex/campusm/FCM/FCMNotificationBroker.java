/*
 * Dispatches its launch intent and then closes itself. A "runStartupMEP" flag starts cmApp's full
 * startup fetch, and "runStartupMEP_MenusOnly" starts the menus-only fetch. Any other intent is
 * forwarded to FragmentHolder with the same action and extras.
 */
package com.pelnobex.campusm.FCM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/** Runs the startup run that a message asks for, or hands a notification's tap on to FragmentHolder. */
public class FCMNotificationBroker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cmApp app = (cmApp) getApplication();
        Intent i = getIntent();
        // The full-run flag is checked first, so an intent that carries both flags gets the full
        // fetch.
        if (i.getBooleanExtra("runStartupMEP", false)) {
            app.runStartupMEP(false);
        } else if (i.getBooleanExtra("runStartupMEP_MenusOnly", false)) {
            app.runStartupMEP(true);
        } else {
            Intent next = new Intent(this, FragmentHolder.class);
            next.setAction(i.getAction());
            if (i.getExtras() != null)
                next.putExtras(i.getExtras());
            startActivity(next);
        }
        finish();
    }
}
