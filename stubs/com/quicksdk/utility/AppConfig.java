// Stand-in for the channel SDK (sign-in and billing), which no registry serves: it logs the context
// that it is handed and reads no channel configuration.
package com.quicksdk.utility;

import android.content.Context;
import android.util.Log;

public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i("ChannelSdk", "AppConfig.init: context=" + context);
    }
}
