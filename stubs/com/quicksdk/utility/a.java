// Stand-in for the channel SDK (sign-in and billing), which no registry serves: it hands out an
// adapter factory whose activity adapter logs the application that it is handed, and signs in or
// bills nothing.
package com.quicksdk.utility;

import android.util.Log;

import com.quicksdk.apiadapter.IAdapterFactory;

public class a {

    private static final IAdapterFactory FACTORY = () -> application ->
            Log.i("ChannelSdk", "onApplicationInit: application=" + application);

    public static IAdapterFactory a() {
        return FACTORY;
    }
}
