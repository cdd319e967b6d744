// Stand-in for the channel SDK (sign-in and billing), which no registry serves: only what the app calls.
package com.quicksdk.apiadapter;

public interface IAdapterFactory {

    IActivityAdapter adtActivity();
}
