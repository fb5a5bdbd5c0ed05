/*
 * Support shared by the Robolectric tests and HostRun. Static helpers mimic sign-in, drain the
 * main looper together with the app's background threads, and launch whatever activity the app
 * asked to start. Per-test setup signs in P1/person1 and points serverUrl at a freshly started
 * BackendServer.
 */
package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnobex.campusm.util.DataHelper;
import com.sun.net.httpserver.HttpServer;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host does around the app, for the tests and HostRun. */
public abstract class TestHost {

    /** Stores what sign-in stores in cmPrefs, then has the app load it. */
    public static cmApp signIn(String profileId, String personId) {
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        // commit rather than apply writes synchronously, so loadState reads the new values at
        // once.
        app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).edit()
                .putString("profileId", profileId).putString("personId", personId).commit();
        app.loadState();
        return app;
    }

    protected cmApp app;
    protected HttpServer server;
    protected String serverUrl;

    /** For the tests: a signed-in person, and the back-end stand-in on a free port. */
    @Before
    public void signInAndStartBackend() throws Exception {
        // languagePack is static and outlives each test's application, so it is reset to keep one
        // test's pack out of the next.
        DataHelper.languagePack = null;
        app = signIn("P1", "person1");
        // Port 0 lets the system pick a free port, which is read back to build serverUrl.
        server = BackendServer.start(0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        app.defaults.setProperty("serverUrl", serverUrl);
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    /** Runs what is queued on the main looper, waits for the app's own threads, then runs what they queued. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Threads made with a plain new Thread() get default names such as "Thread-3", which is
        // how the updateAlerts and runStartupMEP threads are found. Each join waits at most ten
        // seconds.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t != Thread.currentThread() && t.getName().matches("Thread-\\d+"))
                t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches, as Android would, the next activity that the app started; null if none. */
    public static Activity launchNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null)
            return null;
        // setup() takes the activity through create, start and resume with the started intent, so
        // onCreate sees its extras; settle then lets its background work finish.
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        return activity;
    }

    public static String screenText(Activity activity) {
        // Reads the first child of the content frame, which matches FragmentHolder's single
        // TextView; any other view counts as an empty screen.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
