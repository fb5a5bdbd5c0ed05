/*
 * Picks the text for a single TextView from the launch intent. The default is the "_data" extra. A
 * "_launchLocref" extra replaces it with the stored location description for the signed-in
 * profile, and the SHOWALERTS action replaces it with the alert texts.
 */
package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

/** Shows a location's description, the alerts, or a message, as the intent asks. */
public class FragmentHolder extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cmApp app = (cmApp) getApplication();
        Intent i = getIntent();
        String text = i.getStringExtra("_data");
        if (i.hasExtra("_launchLocref")) {
            HashMap<String, Object> location = app.dh.getLocationFromLocRef(app.profileId, i.getStringExtra("_launchLocref"));
            // A locRef with no matching row shows an empty screen instead of failing.
            text = location == null ? "" : (String) location.get("desc");
        } else if ("com.pelnobex.campusm.SHOWALERTS".equals(i.getAction()) && app.alerts != null) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement alert : app.alerts)
                sb.append(alert.getAsJsonObject().get("text").getAsString()).append('\n');
            text = sb.toString().trim();
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
