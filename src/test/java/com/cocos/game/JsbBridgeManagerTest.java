/*
 * Checks, under Robolectric, each message that script can send to native code. Every test creates
 * AppActivity, which starts JsbBridgeManager, then sends a method name and data through
 * JsbBridge.sendToNative as script would. Replies coming back through JsbBridge.sendToScript are
 * collected as "method data" strings. Effects on the activity, started screens, broadcasts and the
 * main looper are read from Robolectric's shadows. WeChat messages need the WeChat package
 * installed and initNative sent first, and sendToWeChat does both in that order.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.lib.JsbBridge;
import com.example.newfarm.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsbBridgeManagerTest {
    /**
     * The aliPay test polls this list from the test thread while waiting for a reply, so adds and
     * reads may happen on different threads.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private Application app;
    private AppActivity activity;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // The listener is static, so each test replaces it with one that fills this test's own
        // list.
        JsbBridge.scriptListener = new JsbBridge.ICallback() {
            @Override
            public void onScript(String method, String data) {
                replies.add(method + " " + data);
            }
        };
        // This must run before any send, because onCreate is what starts JsbBridgeManager.
        activity = Robolectric.setupActivity(AppActivity.class);
    }

    private void send(String method, String data) {
        JsbBridge.sendToNative(method, data);
    }

    /** Starts the stand-in WeChat app and the WeChat API, then returns the next screen started. */
    private Intent sendToWeChat(String method, String data) {
        StartExample.installWeChat();
        send("initNative", "");
        send(method, data);
        // Each call takes one intent off the queue of started screens and gives null when none is
        // left, so later calls in a test see only screens started after this one.
        return shadowOf(app).getNextStartedActivity();
    }

    private File pngFile(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file always holds a PNG whatever its name, so installApp can be given an
            // existing file named game.apk.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Serves the image at http://127.0.0.1:port/farm.png until the server is stopped. */
    private HttpServer serve(byte[] png) throws Exception {
        // Port 0 lets the system choose a free port, which the share test reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/farm.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void exitFinishesTheGame() {
        send("exit", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hideSplashRemovesTheSplashShownAtStart() {
        assertNotNull(activity.findViewById(R.id.splash));
        // Sending hideSplash a second time checks that removing an already removed splash does no
        // harm.
        send("hideSplash", "");
        assertNull(activity.findViewById(R.id.splash));
        send("hideSplash", "");
        assertNull(activity.findViewById(R.id.splash));
    }

    @Test
    public void initNativeTurnsCrashReportingOnAndRegistersWithWeChat() {
        StartExample.installWeChat();
        send("initNative", "");
        assertEquals("YOUR_CRASH_REPORT_APP_ID", CrashReport.getAppID());
        // Only the first broadcast is checked, so the WeChat registration must be the first
        // broadcast sent.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void openPortraitTurnsToPortraitAndRepliesOnlyAfter700ms() {
        send("openPortrait", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // At 699 ms no reply is due yet and at 700 ms it arrives, so the reply is posted with a
        // 700 ms delay on the main looper. The data is empty, which leaves a trailing space in
        // "openPortraitResult ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertTrue(replies.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("openPortraitResult "), replies);
    }

    @Test
    public void closePortraitTurnsToLandscape() {
        send("closePortrait", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void wxLoginAsksWeChatForUserInfo() {
        Bundle req = sendToWeChat("wxLogin", "").getExtras();
        assertEquals("snsapi_userinfo", req.getString("_wxapi_sendauth_req_scope"));
        assertEquals("com.example.newfarm", req.getString("_wxapi_sendauth_req_state"));
    }

    @Test
    public void wxShareSendsTextLinkAndLocalImage() throws Exception {
        // Type '1' with scene WXSceneTimeline is expected as scene 1 and a transaction starting
        // with "text".
        Bundle text = sendToWeChat("wxShare", "{scene:'WXSceneTimeline',type:'1',title:'Hi',desc:'D'}").getExtras();
        assertEquals(1, text.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(text.getString("_wxapi_basereq_transaction").startsWith("text"));
        assertEquals("Hi", text.getString("_wxtextobject_text"));

        // A link share with an unusable imageUrl is still sent, as scene 0 with a transaction
        // starting with "img".
        send("wxShare", "{scene:'WXSceneSession',type:'0',link:'https://farm.example/x',title:'T',desc:'D',imageUrl:'bad'}");
        Bundle link = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals(0, link.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(link.getString("_wxapi_basereq_transaction").startsWith("img"));
        assertEquals("https://farm.example/x", link.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("T", link.getString("_wxobject_title"));

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The seeded Random gives the same 600 by 600 image of random pixels on every run.
        Bitmap.createBitmap(new Random(1).ints(600 * 600).toArray(), 600, 600, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, photo);
        HttpServer server = serve(photo.toByteArray());
        try {
            send("wxShare", "{scene:'WXSceneSession',type:'0',link:'https://farm.example/y',title:'T',desc:'D',"
                    + "imageUrl:'http://127.0.0.1:" + server.getAddress().getPort() + "/farm.png'}");
        } finally {
            // The server stops as soon as send returns, so the download must finish inside the
            // send call for the thumbnail checked below.
            server.stop(0);
        }
        byte[] thumb = shadowOf(app).getNextStartedActivity().getExtras().getByteArray("_wxobject_thumbdata");
        // The 600 pixel wide download is expected back as a 150 pixel wide thumbnail.
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        // Type '2' shares the image at a local file path, expected with a transaction starting
        // with "text" and the full image data.
        send("wxShare", "{scene:'WXSceneSession',type:'2',imageUrl:'" + pngFile("share.png") + "'}");
        Bundle image = shadowOf(app).getNextStartedActivity().getExtras();
        assertTrue(image.getString("_wxapi_basereq_transaction").startsWith("text"));
        assertNotNull(BitmapFactory.decodeByteArray(image.getByteArray("_wximageobject_imageData"), 0,
                image.getByteArray("_wximageobject_imageData").length));
    }

    @Test
    public void wxPaySendsTheOrderAndNothingWhenAKeyIsMissing() {
        String order = "{partnerid:'p',prepayid:'wx1',noncestr:'n',timestamp:'17',sign:'s',package:'Sign=WXPay'}";
        Bundle req = sendToWeChat("wxPay", order).getExtras();
        assertEquals("p", req.getString("_wxapi_payreq_partnerid"));
        assertEquals("wx1", req.getString("_wxapi_payreq_prepayid"));
        assertEquals("n", req.getString("_wxapi_payreq_noncestr"));
        assertEquals("17", req.getString("_wxapi_payreq_timestamp"));
        assertEquals("s", req.getString("_wxapi_payreq_sign"));
        // The order's "package" value is expected under the packagevalue key.
        assertEquals("Sign=WXPay", req.getString("_wxapi_payreq_packagevalue"));

        // Dropping only the sign key is enough for no screen to start.
        send("wxPay", order.replace("sign:'s',", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aliPayRepliesWithTheSdkResultAsJson() throws Exception {
        send("aliPay", "app_id=1&biz_content=%7B%7D&sign=x");
        // Polls every 100 ms for at most 600 rounds, about 60 seconds; if no reply comes, get(0)
        // below throws.
        for (int i = 0; i < 600 && replies.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(replies.get(0).startsWith("aliPayResult "));
        JSONObject result = new JSONObject(replies.get(0).substring("aliPayResult ".length()));
        // The test needs only some result back as JSON, and this order never gives status 9000.
        assertNotEquals("9000", result.getString("resultStatus"));
    }

    @Test
    public void deviceSignIsTheMiddleOfTheDeviceMd5() throws Exception {
        send("deviceSign", "");
        String id = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device string is ANDROID_ID followed by board, device, brand and model, hashed with
        // MD5.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((id + Build.BOARD + Build.DEVICE + Build.BRAND + Build.MODEL).getBytes());
        // The digest is written as 32 hex digits, zero-padded on the left, and characters 8 to 23
        // are kept. For example "0123456789abcdef0123456789abcdef" gives "89abcdef01234567".
        assertEquals("deviceSignResult " + String.format("%032x", new BigInteger(1, md5)).substring(8, 24), replies.get(0));
    }

    @Test
    public void callPhoneOpensTheDialer() {
        send("callPhone", "10086");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the number filled in and places no call.
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void getPackageTagReplies100AndAnUnknownMethodIsIgnored() {
        send("noSuchMethod", "");
        send("getPackageTag", "");
        // The unknown method produces no reply and no exception, so the only reply is the package
        // tag.
        assertEquals(List.of("getPackageTagResult 100"), replies);
    }

    @Test
    public void installAppOpensTheInstallerAndNothingForAMissingFile() throws Exception {
        send("installApp", new File(app.getCacheDir(), "missing.apk").getPath());
        // A path to a file that does not exist starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        send("installApp", pngFile("game.apk").getPath());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.example.newfarm.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/game.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void isWxInstallAnswersWhetherWeChatIsInstalled() {
        send("initNative", "");
        send("isWxInstall", "");
        StartExample.installWeChat();
        send("isWxInstall", "");
        // Before WeChat is installed the answer is 0; after installing it the same bridge answers
        // 1 without a second initNative.
        assertEquals(List.of("isWxInstallResult 0", "isWxInstallResult 1"), replies);
    }

    @Test
    public void transStringToMapSplitsEntriesAndValues() {
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", null);
        // Entries are split on ^ and key from value on '; an entry with no ' maps its key to null,
        // so "a'1^b" gives a=1 and b=null.
        assertEquals(expected, JsbBridgeManager.transStringToMap("a'1^b"));
    }

    @Test
    public void bmpToByteArrayGivesThePngAndRecyclesOnlyWhenAsked() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        byte[] kept = JsbBridgeManager.bmpToByteArray(bitmap, false);
        assertFalse(bitmap.isRecycled());
        // The returned bytes are checked by decoding them back to a bitmap 3 pixels wide.
        assertEquals(3, BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
        JsbBridgeManager.bmpToByteArray(bitmap, true);
        assertTrue(bitmap.isRecycled());
    }
}
