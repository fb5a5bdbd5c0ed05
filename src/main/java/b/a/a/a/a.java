package b.a.a.a;

import android.util.Log;

/** Outlined logging helper: builds a message and logs it with the exception's message. */
public class a {

    public static StringBuilder w(String s) {
        return new StringBuilder(s);
    }

    public static void M(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }
}
