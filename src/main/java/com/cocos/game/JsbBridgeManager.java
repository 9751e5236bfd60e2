/*
 * Routes named requests from the Cocos script layer to native Android features: WeChat login,
 * share and pay, Alipay, crash reporting, orientation, dialing, APK install, device signing and
 * splash removal. start stores the activity and fills a static map from method name to handler,
 * then registers one JsbBridge callback that looks up each incoming name and runs its handler with
 * the raw data string. Results go back to script through JsbBridge.sendToScript under names ending
 * in "Result". The WeChat handle is shared static state created only by "initNative", so that call
 * must come before any WeChat request.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.cocos.lib.JsbBridge;
import com.example.newfarm.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * All members are static, so one activity and one WeChat handle serve the whole process, and a
 * later start call replaces the stored activity.
 */
public class JsbBridgeManager {
    private static JsbBridgeManager instance = null;
    /**
     * Holds the scene chosen by the latest wxShare call and is read back when that request is
     * built.
     */
    private static int mTargetScene;
    /**
     * Keyed by the exact method name sent from script; put replaces any earlier handler, so
     * calling start again re-registers the same names without duplicates.
     */
    public static HashMap<String, JsBridgeCallBack> jsBridgeCallBackHashMap = new HashMap<>();
    /**
     * Stays null until "initNative" runs; WeChat handlers that run before it hit a
     * NullPointerException.
     */
    private static IWXAPI iwxapi;
    /**
     * Set by start; hideSplash and installApp read it, so start must run first.
     */
    private static Activity cocosActivity;
    public static final String ALI_APP_ID = "YOUR_ALI_APP_ID";

    public interface JsBridgeCallBack {
        void onTrigger(String data);
    }
   /**
    * View changes must happen on the UI thread, so the removal is posted there; the null check
    * means a second call, after the splash is gone, does nothing.
    */
   public static void hideSplash() {
        cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View splash = cocosActivity.findViewById(R.id.splash);
                if (splash != null) {
                    ((ViewGroup) splash.getParent()).removeView(splash);
                }
            }
        });
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void start(Activity activity) {
        // Later handlers use both this field and the activity parameter captured by the anonymous
        // classes; both refer to the same object.
        cocosActivity = activity;
        jsBridgeCallBackHashMap.put("exit", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    AppActivity.exit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("hideSplash", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                hideSplash();
            }
        });
        jsBridgeCallBackHashMap.put("initNative", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    // Crash reporting and the WeChat handle are set up together here, so a failure
                    // in the first call skips the WeChat setup and leaves iwxapi null.
                    CrashReport.initCrashReport(cocosActivity.getApplicationContext(), "YOUR_CRASH_REPORT_APP_ID", true);
                    iwxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false);
                    iwxapi.registerApp("YOUR_WX_APP_ID");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        jsBridgeCallBackHashMap.put("openPortrait", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // The result is sent on both the success and the failure path, so script
                    // always gets "openPortraitResult" after asking for portrait.
                    sendPortraitResult();
                } catch (Exception e) {
                    sendPortraitResult();
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("closePortrait", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    // Unlike openPortrait, no result is sent back to script here.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("wxLogin", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "com.example.newfarm";
                    iwxapi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("wxShare", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    //分享场景。0为好友，1为朋友圈
                    if (json.getString("scene").equals("WXSceneTimeline")) {
                        mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
                    } else {
                        mTargetScene = SendMessageToWX.Req.WXSceneSession;
                    }
                    String type = json.getString("type");
                    WXMediaMessage msg;
                    // 根据分享类型创建对应的微信消息对象
                    switch (type) {
                        case "0":  // 分享链接 (0), 分享文字(1), 分享图片(2)
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = json.getString("link");
                            msg = new WXMediaMessage(webpage);
                            msg.title = json.getString("title");
                            msg.description = json.getString("desc");
                            // getBitmap returns null when the download or decode fails, and the
                            // link then goes without a thumbnail. The SDK refuses a thumbnail over
                            // 64 KB, so the image is scaled down to 150 x 150 first.
                            Bitmap thumbBmp = getBitmap(json.getString("imageUrl"));
                            if (thumbBmp != null) {
                                msg.setThumbImage(Bitmap.createScaledBitmap(thumbBmp, 150, 150, true));
                            }
                            break;
                        case "1":  // 分享文字
                            WXTextObject textObj = new WXTextObject();
                            textObj.text = json.getString("title");
                            msg = new WXMediaMessage(textObj);
                            msg.description = json.getString("desc");
                            break;
                        case "2":  // 分享图片
                            String imgUrl = json.getString("imageUrl");
                            WXImageObject imgObj;
                            if (imgUrl.contains("https://") || imgUrl.contains("http://")) {
                                Bitmap bmp = getBitmap(imgUrl);
                                imgObj = new WXImageObject(bmp);
                            } else {
                                imgObj = new WXImageObject(BitmapFactory.decodeFile(imgUrl));
                            }
                            msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            break;
                        default:
                            // An unknown type still sends a request, with a message that has no
                            // media object.
                            msg = new WXMediaMessage(); // 未知类型
                            break;
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    //请求标识
                    req.transaction = ("1".equals(type) || "2".equals(type)) ? buildTransaction("text") : buildTransaction("img");
                    req.message = msg;
                    req.scene = mTargetScene;
                    iwxapi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        jsBridgeCallBackHashMap.put("wxPay", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    PayReq req = new PayReq();
                    // Only the app id is fixed in code; the other fields are copied unchanged from
                    // the JSON sent by script, and a missing key throws JSONException, so no
                    // request is sent.
                    req.appId = "YOUR_WX_APP_ID";
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.sign = json.getString("sign");
                    req.packageValue = json.getString("package");
                    iwxapi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("aliPay", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the payment flow ends, which is why it runs on
                            // the separate thread started below instead of the caller's thread.
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(data, true);
                            // The result map from the SDK is turned into a JSON object so script
                            // receives it as a single string under "aliPayResult".
                            JSONObject jsonObject = new JSONObject(result);
                            JsbBridge.sendToScript("aliPayResult", jsonObject.toString());
                            Log.i("msp", jsonObject.toString());
                        }
                    };
                    // 在子线程中发起支付
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("deviceSign", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    // The ANDROID_ID key constant from Settings.Secure is passed to
                    // Settings.System.getString here.
                    String androidId = Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // If androidId is null, string concatenation inserts "null", so a sign is
                    // still produced.
                    JsbBridge.sendToScript("deviceSignResult", toMD5(androidId + Build.BOARD + Build.DEVICE + Build.BRAND + Build.MODEL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("callPhone", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to confirm the call, so no call permission is needed.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + data));
                    activity.startActivity(dialIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("getPackageTag", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    // Always replies with the same fixed tag regardless of data.
                    JsbBridge.sendToScript("getPackageTagResult", "100");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("installApp", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                try {
                    File apkFile = new File(data);
                    // A missing file ends the handler silently, with no result sent to script.
                    if (!apkFile.exists()) {
                        return;
                    }
                    //打开安装页面
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The intent is started from the application context, not an activity, and
                    // that requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //授予读写权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri path;
                    //安卓7.0及以上操作
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = FileProvider.getUriForFile(cocosActivity.getApplicationContext(), "com.example.newfarm.provider", apkFile);
                    } else {
                        path = Uri.fromFile(apkFile);
                    }
                    intent.setDataAndType(path, "application/vnd.android.package-archive");
                    cocosActivity.getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        jsBridgeCallBackHashMap.put("isWxInstall", new JsBridgeCallBack() {
            @Override
            public void onTrigger(String data) {
                // This call sits outside the try block, so if initNative never ran, the
                // NullPointerException is not caught here and goes up to the caller of onTrigger.
                boolean isWXAppInstalled = iwxapi.isWXAppInstalled();
                try {
                    if (isWXAppInstalled) {
                        JsbBridge.sendToScript("isWxInstallResult", "1");
                    } else {
                        JsbBridge.sendToScript("isWxInstallResult", "0");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Only one callback is set on JsbBridge; the map lookup inside dispatches every script
        // call to the matching handler above.
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String method, String data) {
                // Handlers are looked up by the exact method name sent from script, so only the
                // names registered above have a handler. Any other name is ignored.
                JsBridgeCallBack callBack = jsBridgeCallBackHashMap.get(method);
                if (callBack != null) {
                    callBack.onTrigger(data);
                }
            }
        });

    }

    /**
     * 把图片转换为二进制数组
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Writes the whole bitmap as PNG; PNG is lossless, so the quality value 100 has no effect
        // on the output.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens only after compress has written the pixels, so the returned bytes stay
        // valid even though the bitmap can no longer be drawn.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 标识请求的唯一性
     */
    private static String buildTransaction(final String type) {
        // With "text" the result is "text" followed by the current time in milliseconds; with null
        // it is the millisecond value alone. Two calls in the same millisecond with the same type
        // give the same tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns null whenever the URL, the connection or the decode fails; every exception is
     * printed and swallowed.
     */
    public static Bitmap getBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            // On a malformed URL myFileUrl stays null, the openConnection call below throws, and
            // the second catch turns that into a null result.
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream also returns null when the response body is not an image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void sendPortraitResult() {
        // Posting to the main looper with a 700 ms delay sends the reply to script only after that
        // wait, on the main thread, whatever thread the request came in on.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                JsbBridge.sendToScript("openPortraitResult", "");
            }
        }, 700);
    }

    private static String toMD5(String src) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset, so non-ASCII input may hash differently on
        // devices that use different charsets.
        byte[] digest = md5.digest(src.getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; ++i) {
            // Masking with 255 turns a negative byte into its unsigned value, for example -1 gives
            // "ff", and a single digit such as "a" is padded to "0a" by the check below.
            String hex = Integer.toHexString(255 & digest[i]);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        // The full digest is 32 hex characters; characters 8 to 23 are kept, giving a 16-character
        // sign.
        return sb.toString().substring(8, 24);
    }

    /**
     * Parses entries separated by "^", each holding a key and a value separated by "'". For
     * example, "a'1^b'2^c" gives {a=1, b=2, c=null}.
     */
    public static Map transStringToMap(String mapString) {
        Map map = new HashMap();
        StringTokenizer items;
        // StringTokenizer skips empty tokens, so "^^" adds no entry. Tokens after the second in an
        // entry are ignored, a repeated key keeps its last value, and an entry made only of "'"
        // has no token, so nextToken throws NoSuchElementException.
        for (StringTokenizer entries = new StringTokenizer(mapString, "^"); entries.hasMoreTokens(); map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : null)) {
            items = new StringTokenizer(entries.nextToken(), "'");
        }
        return map;
    }
}
