package com.ixvatia.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Asks the backend (app_version.php) whether a newer release than this install exists. The splash
 * screen waits on the answer: it moves on only after onResult(false, false) or onError(). When an
 * update exists or there is no connection, this class owns the dialog that follows. Results
 * arrive on the main thread.
 */
class AppUpdateManager(private val activity: Activity) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var dialog: AlertDialog? = null

    fun checkForUpdate(
        onResult: (hasUpdate: Boolean, isInternetRequired: Boolean) -> Unit,
        onError: () -> Unit
    ) {
        scope.launch {
            try {
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.apiService.checkAppVersion(
                        PackageInfoCompat.getLongVersionCode(info).toInt(),
                        info.versionName ?: ""
                    )
                }
                val body = response.body()
                // Any reply other than a successful body is unexpected, and the app goes on.
                if (!response.isSuccessful || body?.success != true) {
                    onError()
                    return@launch
                }
                val data = body.data
                if (data?.updateAvailable == true) {
                    onResult(true, false)
                    showUpdateDialog(data.latestVersionName, data.updateUrl)
                } else {
                    onResult(false, false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                onResult(false, true)
                showRetryDialog(onResult, onError)
            } catch (e: Exception) {
                onError()
            }
        }
    }

    /** The update is required: the only way on is the update link. */
    private fun showUpdateDialog(versionName: String?, updateUrl: String?) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage("A new version${versionName?.let { " ($it)" } ?: ""} is available. Please update to continue.")
            .setCancelable(false)
            .setPositiveButton("Update") { _, _ ->
                if (!updateUrl.isNullOrBlank()) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
                    } catch (_: Exception) {
                    }
                }
                activity.finish()
            }
            .show()
    }

    private fun showRetryDialog(
        onResult: (hasUpdate: Boolean, isInternetRequired: Boolean) -> Unit,
        onError: () -> Unit
    ) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("No internet connection")
            .setMessage("Please check your connection and try again.")
            .setCancelable(false)
            .setPositiveButton("Retry") { _, _ -> checkForUpdate(onResult, onError) }
            .show()
    }

    /** Stops a check under way and closes its dialog. */
    fun cleanup() {
        scope.cancel()
        dialog?.dismiss()
        dialog = null
    }
}
