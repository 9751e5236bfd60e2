// Stand-in for the Cocos engine's activity: a plain Activity that runs no game.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
