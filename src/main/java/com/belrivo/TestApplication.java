/*
 * Application subclass that initializes AppConfig with the base context before the parent attaches
 * it. On creation it obtains an IAdapterFactory from a.a(), runs its application-init hook, calls
 * the parent's onCreate and then initializes ToolkitInit.
 */
package com.belrivo;

import android.content.Context;

import com.mirezo.core.ToolkitInit;
import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.apiadapter.leifengwan.ChannelApplication;
import com.quicksdk.utility.AppConfig;
import com.quicksdk.utility.a;

public class TestApplication extends ChannelApplication{


	private IAdapterFactory api = null;

	@Override
	protected void attachBaseContext(Context base) {
		AppConfig.getInstance().init(base);
		super.attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		api = a.a();
		api.adtActivity().onApplicationInit(this);
		super.onCreate();
		ToolkitInit.init(this);
	}

}
