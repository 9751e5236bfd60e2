/*
 * Hosts the game screen: onCreate keeps this instance in a static field for exit, lays a
 * full-screen splash over the game and starts JsbBridgeManager.
 */
package com.cocos.game;

import android.os.Bundle;
import android.view.ViewGroup;

import com.cocos.lib.CocosActivity;
import com.example.newfarm.R;

public class AppActivity extends CocosActivity {
    private static AppActivity running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
        // The splash covers the game until script sends "hideSplash".
        addContentView(getLayoutInflater().inflate(R.layout.splash, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JsbBridgeManager.start(this);
    }

    public static void exit() {
        // Throws NullPointerException if no AppActivity has been created yet.
        running.finish();
    }
}
