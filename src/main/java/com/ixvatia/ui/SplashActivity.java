/*
 * Runs an entrance animation and an update check side by side, and leaves the screen only when
 * both have finished. onCreate sets the views to their start state, starts the animators, then
 * starts the check. Each finished task sets its own flag and calls tryNavigate, which routes only
 * when both flags are true. After the animation ends, the screen waits another 1100 ms before
 * setting its flag. onDestroy cancels the animator, removes any pending delayed step and cleans up
 * the update manager.
 */
package com.ixvatia.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatia.R;
import com.ixvatia.utils.AppUpdateManager;
import com.ixvatia.utils.LanguageManager;
import com.ixvatia.utils.PreferenceManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

/**
 * Animated splash.
 * - Routes to LanguageSelectActivity when no language has been chosen yet
 * - Routes to LoginActivity when NOT logged in
 * - Routes to HomeActivity when already logged in
 */
public final class SplashActivity extends BaseLocaleActivity {

    private FrameLayout logoContainer;
    private ImageView ivSplashLogo;
    private TextView tvAppName;
    private TextView tvTagline;
    private PreferenceManager prefManager;
    private AppUpdateManager updateManager;

    /**
     * Posts the delayed step that ends the animation wait; onDestroy removes that post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AnimatorSet splashAnimator;
    /**
     * Kept so onDestroy can remove the pending post.
     */
    private Runnable navigateRunnable;
    /**
     * Navigation needs both this flag and updateCheckDone to be true; whichever is set second
     * triggers it.
     */
    private boolean animationsDone = false;
    private boolean updateCheckDone = false;

    /**
     * Each interpolator is built on the first getValue and then reused by every animator that asks
     * for it.
     */
    private final Lazy<PathInterpolator> easeOut = LazyKt.lazy(EaseOutProvider.INSTANCE);
    private final Lazy<PathInterpolator> easeStandard = LazyKt.lazy(EaseStandardProvider.INSTANCE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prefManager = new PreferenceManager(this);
        updateManager = new AppUpdateManager(this);

        initViews();
        startAnimations();
        checkForUpdates();
    }

    @Override
    protected boolean useBrownStatusBarTheme() {
        return false;
    }

    private void checkForUpdates() {
        updateManager.checkForUpdate(
                (hasUpdate, isInternetRequired) -> {
                    // Navigation waits unless there is no update and no connectivity problem
                    if (!isInternetRequired && !hasUpdate) {
                        updateCheckDone = true;
                        tryNavigate();
                    }
                    return Unit.INSTANCE;
                },
                () -> {
                    // On error, proceed with navigation
                    updateCheckDone = true;
                    tryNavigate();
                    return Unit.INSTANCE;
                }
        );
    }

    private void tryNavigate() {
        // For example, the animators end at about 1060 ms and the flag is set at about 2160 ms. If
        // the check answered earlier, navigation happens then; otherwise it happens when the
        // check's callback arrives.
        if (animationsDone && updateCheckDone) {
            navigateToNext();
        }
    }

    private float dp(float v) {
        // Converts dp to pixels; at density 2.0, dp(36) gives 72 px.
        return v * getResources().getDisplayMetrics().density;
    }

    private PathInterpolator getEaseOut() {
        return easeOut.getValue();
    }

    private PathInterpolator getEaseStandard() {
        return easeStandard.getValue();
    }

    private void initViews() {
        logoContainer = findViewById(R.id.logoContainer);
        ivSplashLogo  = findViewById(R.id.ivSplashLogo);
        tvAppName     = findViewById(R.id.tvAppName);
        tvTagline     = findViewById(R.id.tvTagline);

        // Puts each view in the state its animators start from. nameSlide and taglineSlide read
        // their start offset back through getTranslationY, so this must run before
        // startAnimations.
        float logoSlideDistance = dp(36f);
        logoContainer.setAlpha(0f);
        logoContainer.setScaleX(0.88f);
        logoContainer.setScaleY(0.88f);
        logoContainer.setTranslationY(logoSlideDistance);
        ivSplashLogo.setScaleX(0.92f);
        ivSplashLogo.setScaleY(0.92f);
        tvAppName.setAlpha(0f);
        tvAppName.setTranslationY(dp(18f));
        tvTagline.setAlpha(0f);
        tvTagline.setTranslationY(dp(14f));
    }

    private void startAnimations() {
        // Must equal the distance in initViews, or the logo would jump on the first frame.
        float logoSlideDistance = dp(36f);

        ObjectAnimator logoAlpha = ObjectAnimator.ofFloat(logoContainer, View.ALPHA, 0f, 1f);
        logoAlpha.setDuration(780L);
        logoAlpha.setInterpolator(getEaseOut());
        ObjectAnimator logoSlide = ObjectAnimator.ofFloat(logoContainer, View.TRANSLATION_Y, logoSlideDistance, 0f);
        logoSlide.setDuration(780L);
        logoSlide.setInterpolator(getEaseOut());
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoContainer, View.SCALE_X, 0.88f, 1f);
        logoScaleX.setDuration(780L);
        logoScaleX.setInterpolator(getEaseOut());
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoContainer, View.SCALE_Y, 0.88f, 1f);
        logoScaleY.setDuration(780L);
        logoScaleY.setInterpolator(getEaseOut());
        ObjectAnimator iconScaleX = ObjectAnimator.ofFloat(ivSplashLogo, View.SCALE_X, 0.92f, 1f);
        iconScaleX.setDuration(720L);
        // With the 120 ms delay, the icon finishes at 840 ms, after the container's 780 ms.
        iconScaleX.setStartDelay(120L);
        iconScaleX.setInterpolator(getEaseOut());
        ObjectAnimator iconScaleY = ObjectAnimator.ofFloat(ivSplashLogo, View.SCALE_Y, 0.92f, 1f);
        iconScaleY.setDuration(720L);
        iconScaleY.setStartDelay(120L);
        iconScaleY.setInterpolator(getEaseOut());
        AnimatorSet logoReveal = new AnimatorSet();
        logoReveal.playTogether(logoAlpha, logoSlide, logoScaleX, logoScaleY, iconScaleX, iconScaleY);

        ObjectAnimator nameAlpha = ObjectAnimator.ofFloat(tvAppName, View.ALPHA, 0f, 1f);
        nameAlpha.setDuration(520L);
        // The name starts at 420 ms and ends at 940 ms.
        nameAlpha.setStartDelay(420L);
        nameAlpha.setInterpolator(getEaseStandard());
        ObjectAnimator nameSlide = ObjectAnimator.ofFloat(tvAppName, View.TRANSLATION_Y, tvAppName.getTranslationY(), 0f);
        nameSlide.setDuration(520L);
        nameSlide.setStartDelay(420L);
        nameSlide.setInterpolator(getEaseStandard());
        AnimatorSet nameReveal = new AnimatorSet();
        nameReveal.playTogether(nameAlpha, nameSlide);

        ObjectAnimator taglineAlpha = ObjectAnimator.ofFloat(tvTagline, View.ALPHA, 0f, 1f);
        taglineAlpha.setDuration(480L);
        // The tagline ends at 580 + 480 = 1060 ms, the latest of all, so the whole set ends then.
        taglineAlpha.setStartDelay(580L);
        taglineAlpha.setInterpolator(getEaseStandard());
        ObjectAnimator taglineSlide = ObjectAnimator.ofFloat(tvTagline, View.TRANSLATION_Y, tvTagline.getTranslationY(), 0f);
        taglineSlide.setDuration(480L);
        taglineSlide.setStartDelay(580L);
        taglineSlide.setInterpolator(getEaseStandard());
        AnimatorSet taglineReveal = new AnimatorSet();
        taglineReveal.playTogether(taglineAlpha, taglineSlide);

        AnimatorSet all = new AnimatorSet();
        all.playTogether(logoReveal, nameReveal, taglineReveal);
        all.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                navigateRunnable = () -> {
                    animationsDone = true;
                    tryNavigate();
                };
                // Holds the finished screen for 1100 ms before marking the animation done.
                mainHandler.postDelayed(navigateRunnable, 1_100L);
            }
        });
        all.start();
        // Stored so onDestroy can cancel the set if it is still running.
        splashAnimator = all;
    }

    private void navigateToNext() {
        Intent intent;
        // The language check comes first, so even a logged-in user with no chosen language sees
        // LanguageSelectActivity, which sends them to HomeActivity on save.
        if (!LanguageManager.INSTANCE.isChosen(this)) {
            intent = new Intent(this, LanguageSelectActivity.class);
        } else if (prefManager.isLoggedIn()) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // Replaces the default activity transition with the splash fade pair.
        overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling a running set fires onAnimationEnd, which posts a new navigateRunnable. The
        // removal below runs afterwards, so it also clears that new post.
        if (splashAnimator != null) splashAnimator.cancel();
        splashAnimator = null;
        if (navigateRunnable != null) mainHandler.removeCallbacks(navigateRunnable);
        navigateRunnable = null;
        // Runs on every destroy, whether or not the check has answered.
        updateManager.cleanup();
        super.onDestroy();
    }
}
