package com.activeandroid.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * Opens the app's database when the application starts.
 */
public class AAApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
