/*
 * Supplies a new cubic Bézier PathInterpolator on each invoke; SplashActivity passes the shared
 * INSTANCE to a lazy holder for its fade and slide animators on the text.
 */
package com.ixvatia.ui;

import android.view.animation.PathInterpolator;

import kotlin.jvm.functions.Function0;

final class EaseStandardProvider implements Function0<PathInterpolator> {
    public static final EaseStandardProvider INSTANCE = new EaseStandardProvider();

    EaseStandardProvider() {
    }

    @Override
    public final PathInterpolator invoke() {
        return new PathInterpolator(0.25f, 0.10f, 0.25f, 1.0f);
    }
}
