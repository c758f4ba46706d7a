package com.pelralia.droid.app;

import android.app.Application;

/**
 * Common base of the apps' Application classes.
 */
public class BaseApplication extends Application {
}
