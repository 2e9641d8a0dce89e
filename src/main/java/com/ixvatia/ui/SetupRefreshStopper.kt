/*
 * A () -> Unit that, each time it is invoked, stops the activity's swipe-refresh spinner.
 */
package com.ixvatia.ui

internal class SetupRefreshStopper(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.swipeRefresh.isRefreshing = false
    }
}
