/*
 * Records which activity is on top by registering lifecycle callbacks on the application, so
 * getTopActivity returns null until init has run and some activity has resumed. Each resume
 * overwrites the held reference, and only the destruction of that same activity clears it, so
 * pausing or stopping leaves it in place. Every init call registers one more callback set.
 */
package com.mirezo.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Starts the toolkit on the application and keeps the activity on top: the one that resumed
 * last, until it is destroyed. It is held weakly, so a finished activity is not kept alive.
 */
public class ToolkitInit {

    /**
     * Starts empty, so getTopActivity gives null before the first resume.
     */
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Compares by identity, so destroying an older activity never clears the newer one
                // that replaced it on top.
                if (topActivity.get() == activity) {
                    topActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }
}
