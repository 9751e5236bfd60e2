/*
 * Plays a file of script messages through the started game and prints what each one does. Before
 * the activity starts, installWeChat puts a WeChat package into Robolectric's package manager,
 * which JsbBridgeManagerTest also uses. Then each non-blank line is sent through
 * JsbBridge.sendToNative, the main looper is run forward one second, and every screen started, the
 * requested orientation, whether the activity is finishing and whether the splash shows are
 * printed. Replies to script are printed by the listener as they arrive.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.example.newfarm.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: starts the game under Robolectric, sends each line of the message file named
 * by -Dmessages ("method data") as script would, and prints what the game does after each one.
 * Run it with: mvn -q test -Dtest=StartExample -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The stand-in for the WeChat app: an installed package com.tencent.mm that takes pay too. */
    static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        // Without this meta-data entry the installed package would not offer a pay entry.
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.PayEntryActivity");
        // Registers the package with Robolectric's package manager, so lookups for com.tencent.mm
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    @Test
    public void run() throws Exception {
        // Installed before setupActivity, so WeChat is already present while the game starts.
        installWeChat();
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // The listener is set only after setupActivity, so replies sent during startup are not
        // printed.
        JsbBridge.scriptListener = new JsbBridge.ICallback() {
            @Override
            public void onScript(String method, String data) {
                System.out.println("  reply to script: " + method + " " + data);
            }
        };
        System.out.println("started: splash showing " + (activity.findViewById(R.id.splash) != null));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) {
                continue;
            }
            // A limit of 2 keeps spaces inside the data: "callPhone 10086" gives ["callPhone",
            // "10086"], and a line with no space is sent with empty data.
            String[] message = line.split(" ", 2);
            System.out.println("> " + line);
            JsbBridge.sendToNative(message[0], message.length > 1 ? message[1] : "");
            // Idling one second lets delayed main-looper work, such as openPortrait's 700 ms
            // reply, run before the state is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Drains the whole queue of started screens, so each message prints only the screens
            // it started.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  screen started: " + started + " data " + started.getData() + " extras " + started.getExtras());
            }
            System.out.println("  orientation " + activity.getRequestedOrientation() + ", finishing " + activity.isFinishing()
                    + ", splash showing " + (activity.findViewById(R.id.splash) != null));
        }
    }
}
