/*
 * Shows a bottom sheet with phone and WhatsApp support contacts. show inflates and displays the
 * sheet with a loading label, then fetches the contact numbers off the main thread. It fills any
 * missing number from the other one or from a string resource, and strips both to digits. Back on
 * the main thread it sets the label and wires the two rows to open the dialer or a wa.me link,
 * showing a toast when a number is empty or the launch fails.
 */
package com.ixvatia.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GetSupportBottomSheet {

    /**
     * Removes every non-digit, so "+1 (555) 010-0199" becomes "15550100199".
     */
    private fun digitsOnly(value: String): String = value.replace(Regex("[^0-9]"), "")

    /** Display label: India (10-digit) → +91…; otherwise "+" + digits for worldwide format. */
    private fun formatInternationalDisplay(raw: String): String {
        val t = raw.trim()
        // A value that already has a plus sign is shown exactly as written.
        if (t.contains("+")) return t
        val d = digitsOnly(t)
        // Input with no digits is returned trimmed and otherwise unchanged.
        if (d.isEmpty()) return t
        return when {
            // For example, "5550100199" has 10 digits and becomes "+915550100199", while
            // "15550100199" becomes "+15550100199".
            d.length == 10 -> "+91$d"
            else -> "+$d"
        }
    }

    fun show(activity: AppCompatActivity) {
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_get_support, null)
        dialog.setContentView(view)

        val tvPhone = view.findViewById<TextView>(R.id.tvSupportPhoneDisplay)
        val rowCall = view.findViewById<View>(R.id.rowSupportCall)
        val rowWa = view.findViewById<View>(R.id.rowSupportWhatsapp)

        tvPhone.text = activity.getString(R.string.support_loading_phone)
        dialog.show()

        // Work runs in the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            var telRaw = ""
            var waRaw = ""
            // An unsuccessful response or any thrown exception leaves both values empty, so the
            // fallback below applies.
            try {
                val res = RetrofitClient.apiService.getContact(emptyMap())
                if (res.isSuccessful && res.body()?.success == true) {
                    val payload = res.body()?.data
                    if (payload != null) {
                        telRaw = payload.phone?.trim().orEmpty()
                        waRaw = payload.whatsapp?.trim().orEmpty()
                    }
                }
            } catch (_: Exception) {
            }

            val fallback = activity.getString(R.string.default_contact_phone)
            // If both values are blank, each gets the resource number; if only one is blank, it
            // copies the other.
            if (telRaw.isBlank() && waRaw.isBlank()) {
                telRaw = fallback
                waRaw = fallback
            } else {
                if (telRaw.isBlank()) telRaw = waRaw.ifBlank { fallback }
                if (waRaw.isBlank()) waRaw = telRaw.ifBlank { fallback }
            }

            // The tel: and wa.me links use digits only, without a plus sign.
            val telDigits = digitsOnly(telRaw)
            val waDigits = digitsOnly(waRaw)

            withContext(Dispatchers.Main) {
                // The label is built from the raw phone value, not from telDigits.
                tvPhone.text = formatInternationalDisplay(telRaw)
                rowCall.setOnClickListener {
                    if (telDigits.isBlank()) {
                        Toast.makeText(activity, R.string.support_phone_unavailable, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$telDigits"))
                        )
                    } catch (_: Exception) {
                        // startActivity throws if no app can handle the dial intent.
                        Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_SHORT).show()
                    }
                }
                rowWa.setOnClickListener {
                    if (waDigits.isBlank()) {
                        Toast.makeText(activity, R.string.support_whatsapp_unavailable, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    try {
                        val message = activity.getString(R.string.support_whatsapp_prefill)
                        // The prefilled message is URL-encoded so it travels intact as the text
                        // query parameter.
                        val url = "https://wa.me/$waDigits?text=${Uri.encode(message)}"
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                        Toast.makeText(activity, R.string.support_open_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
