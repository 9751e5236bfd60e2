// Stand-in for the Cocos engine's bridge between the game's script and native code.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String method, String data);
    }

    private static ICallback callback;
    /** Script's side: receives each reply that native code sends to script. */
    public static ICallback scriptListener;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String method, String data) {
        // Drops replies when no listener is set, where the engine passes them to script.
        if (scriptListener != null) {
            scriptListener.onScript(method, data);
        }
    }

    /** Script's side: sends a message to the callback that native code set. */
    public static void sendToNative(String method, String data) {
        callback.onScript(method, data);
    }
}
