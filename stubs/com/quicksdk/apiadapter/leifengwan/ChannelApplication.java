// Stand-in for the channel SDK (sign-in and billing), which no registry serves: the Application
// that the app extends. It adds nothing to android.app.Application.
package com.quicksdk.apiadapter.leifengwan;

import android.app.Application;

public class ChannelApplication extends Application {
}
