// Stand-in for an obfuscated crash-report SDK that no registry serves: it turns crash reporting on
// by logging each uncaught exception with the app id before handing it on.
package b1;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void a(Context context, final String appId, boolean debug) {
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("CrashReport", "crash in app " + appId, e);
                if (before != null) {
                    before.uncaughtException(thread, e);
                }
            }
        });
    }
}
