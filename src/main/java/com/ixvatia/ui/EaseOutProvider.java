/*
 * Supplies a new cubic Bézier PathInterpolator on each invoke; SplashActivity hands the shared
 * INSTANCE to a lazy holder for its ease-out animators.
 */
package com.ixvatia.ui;

import android.view.animation.PathInterpolator;

import kotlin.jvm.functions.Function0;

final class EaseOutProvider implements Function0<PathInterpolator> {
    public static final EaseOutProvider INSTANCE = new EaseOutProvider();

    EaseOutProvider() {
    }

    @Override
    public final PathInterpolator invoke() {
        return new PathInterpolator(0.22f, 0.61f, 0.36f, 1.0f);
    }
}
