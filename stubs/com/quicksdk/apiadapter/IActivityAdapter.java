// Stand-in for the channel SDK (sign-in and billing), which no registry serves: only what the app calls.
package com.quicksdk.apiadapter;

import android.app.Application;

public interface IActivityAdapter {

    void onApplicationInit(Application application);
}
