/*
 * Declares the app's Application subclass, which adds nothing to the base class.
 */
package com.ixvatia;

import android.app.Application;

public final class BheeduApplication extends Application {
}
