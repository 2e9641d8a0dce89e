/*
 * Inflates the PIN form into the base page's content container, then checks the trimmed fields in
 * a fixed order and stops at the first failure, focusing the field at fault. A valid form is sent
 * on the IO dispatcher, and all view updates switch back to Main. The progress bar and the
 * disabled button block a second submit while a request runs, and every outcome restores both. On
 * success the form is cleared and the screen closes 1.5 seconds later.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ChangePasswordActivity
 *
 * Lets a logged-in user change their account PIN.  Reached from the side
 * drawer's change-password item.
 *
 * Client-side rules checked before submitting:
 *   - Current PIN required
 *   - New PIN required, must differ from current
 *   - New PIN ≥ 4 chars
 *   - Confirm field must match New PIN.
 *
 * The request body is:
 *   { user_id, current_password, new_password }
 * The server's message is shown verbatim when the change fails.
 */
class ChangePasswordActivity : BasePageActivity() {

    override fun getDrawerMenuId(): Int = R.id.nav_change_password
    override fun getBottomMenuId(): Int = R.id.bottom_home

    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnChangePassword: Button
    private lateinit var progressBar: ProgressBar

    @StringRes
    override fun pageTitleRes(): Int = R.string.pin_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate because setupUI reads contentContainer from the base page.
        setupUI()
    }

    private fun setupUI() {
        // When there is no container, none of the lateinit views are assigned. No click listener
        // exists in that case, so validateAndSubmit can never run.
        val container = contentContainer ?: return
        // Clears any existing children so the PIN form is the only content.
        container.removeAllViews()

        // Inflating with attachToRoot false and then calling addView applies the container's
        // layout params without attaching the view twice.
        val view = LayoutInflater.from(this)
            .inflate(R.layout.activity_change_password, container, false)
        container.addView(view)

        etCurrentPassword = view.findViewById(R.id.etCurrentPassword)
        etNewPassword = view.findViewById(R.id.etNewPassword)
        etConfirmPassword = view.findViewById(R.id.etConfirmPassword)
        btnChangePassword = view.findViewById(R.id.btnChangePassword)
        progressBar = view.findViewById(R.id.progressBar)

        btnChangePassword.setOnClickListener { validateAndSubmit() }
    }

    private fun validateAndSubmit() {
        // Trimming means a field holding only spaces counts as empty, and surrounding spaces are
        // never sent.
        val current = etCurrentPassword.text.toString().trim()
        val newPin  = etNewPassword.text.toString().trim()
        val confirm = etConfirmPassword.text.toString().trim()

        if (current.isEmpty()) {
            showToast(getString(R.string.pin_err_current))
            etCurrentPassword.requestFocus(); return
        }
        if (newPin.isEmpty()) {
            showToast(getString(R.string.pin_err_new))
            etNewPassword.requestFocus(); return
        }
        // Minimum length is checked here so the user sees the message
        // before a network round-trip.
        if (newPin.length < 4) {
            showToast(getString(R.string.pin_err_min_length))
            etNewPassword.requestFocus(); return
        }
        if (confirm.isEmpty()) {
            showToast(getString(R.string.pin_err_confirm))
            etConfirmPassword.requestFocus(); return
        }
        // Mismatch is checked before sameness. With current 1234, new 1234 and confirm 1243, the
        // user sees the mismatch message, not the same-PIN message.
        if (newPin != confirm) {
            showToast(getString(R.string.pin_err_mismatch))
            etConfirmPassword.requestFocus(); return
        }
        if (newPin == current) {
            showToast(getString(R.string.pin_err_same))
            etNewPassword.requestFocus(); return
        }

        changePassword(current, newPin)
    }

    private fun changePassword(currentPassword: String, newPassword: String) {
        progressBar.visibility = View.VISIBLE
        btnChangePassword.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The user id is converted to a string so that all three request values share one
                // String map.
                val prefs = PreferenceManager(this@ChangePasswordActivity)
                val resp = RetrofitClient.apiService.changePassword(
                    mapOf(
                        "user_id"         to prefs.userId.toString(),
                        "current_password" to currentPassword,
                        "new_password"    to newPassword
                    )
                )
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnChangePassword.isEnabled = true

                    // Success needs both an HTTP 2xx and a body flag of true. A 200 response whose
                    // body says success false goes to the else branch.
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        showToast(getString(R.string.pin_changed_success))
                        // Clear the form and close the screen shortly after
                        etCurrentPassword.text.clear()
                        etNewPassword.text.clear()
                        etConfirmPassword.text.clear()
                        // Posting on the button delays finish by 1500 ms, so the cleared form and
                        // the toast are visible before the screen closes.
                        btnChangePassword.postDelayed({ finish() }, 1500)
                    } else {
                        // Retrofit leaves body null on non-2xx responses, so those failures fall
                        // back to the fixed message.
                        val msg = resp.body()?.message ?: "Failed to change password"
                        showToast(msg)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnChangePassword.isEnabled = true
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }
}
