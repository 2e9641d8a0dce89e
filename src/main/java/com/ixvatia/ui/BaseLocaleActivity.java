/*
 * Base activity that hands its context to LanguageManager before it is attached, and colors the
 * status and navigation bars in both onCreate and onResume. A subclass turns the bar coloring off
 * by overriding useBrownStatusBarTheme to return false.
 */
package com.ixvatia.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixvatia.R;
import com.ixvatia.utils.LanguageManager;

import kotlin.jvm.internal.Intrinsics;

public class BaseLocaleActivity extends AppCompatActivity {

    protected boolean useBrownStatusBarTheme() {
        return true;
    }

    protected final void applyBrownStatusBarTheme() {
        // Checked on every call, so a subclass's override also takes effect on each resume.
        if (!useBrownStatusBarTheme()) return;
        int statusBar = ContextCompat.getColor(this, R.color.header_gradient_start);
        int navBar = ContextCompat.getColor(this, R.color.home_screen_bg);
        getWindow().setStatusBarColor(statusBar);
        getWindow().setNavigationBarColor(navBar);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false asks for light-colored status and navigation bar icons rather than dark
        // ones.
        insets.setAppearanceLightStatusBars(false);
        insets.setAppearanceLightNavigationBars(false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Throws a NullPointerException naming newBase if the platform passes null.
        Intrinsics.checkNotNullParameter(newBase, "newBase");
        // Wrapping here, before the activity has its base context, means every later resource
        // lookup through this activity uses the context LanguageManager returns.
        super.attachBaseContext(LanguageManager.INSTANCE.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyBrownStatusBarTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyBrownStatusBarTheme();
    }
}
