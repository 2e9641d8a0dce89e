/*
 * Shows and edits the signed-in user's profile inside the container that BasePageActivity
 * provides. onCreate first fills the page from cached preferences, then fetches the server copy on
 * the IO dispatcher and writes it into the views on the main thread. saveProfile checks the form,
 * disables the save button and sends the update. It restores the button whether the request
 * succeeds or fails, then caches the new name. The cached mobile number is the key for both
 * requests, so without it neither request is sent.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * User Profile activity.
 */
class ProfileActivity : BasePageActivity() {

    /**
     * Supplies the cached name and mobile number, and receives the new name after a successful
     * save.
     */
    private lateinit var prefManager: PreferenceManager

    private lateinit var tvProfileInitial: TextView
    private lateinit var tvProfileName: TextView
    private lateinit var tvProfileMobile: TextView
    private lateinit var etProfileName: EditText
    private lateinit var etProfileEmail: EditText
    private lateinit var etProfileMobile: EditText
    private lateinit var tvJoinedDate: TextView
    private lateinit var tvAccountStatus: TextView
    private lateinit var btnSaveProfile: Button
    private lateinit var loadingOverlay: FrameLayout

    override fun getDrawerMenuId(): Int = R.id.nav_settings
    override fun getBottomMenuId(): Int = R.id.bottom_home
    override fun pageTitleRes(): Int = R.string.profile_edit_title

    /**
     * prefManager must be set before setupUI reads it, and setupUI must bind the views before
     * fetchProfile's callback writes to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PreferenceManager(this)
        setupUI()
        fetchProfile()
    }

    private fun setupUI() {
        // When no container exists, the method returns without inflating or binding any view.
        val container = contentContainer ?: return
        container.removeAllViews()

        val inflater = LayoutInflater.from(this)
        // attachToRoot is false because the page is added explicitly on the next line.
        val page = inflater.inflate(R.layout.activity_profile, container, false)
        container.addView(page)

        tvProfileInitial = page.findViewById(R.id.tvProfileInitial)
        tvProfileName = page.findViewById(R.id.tvProfileName)
        tvProfileMobile = page.findViewById(R.id.tvProfileMobile)
        etProfileName = page.findViewById(R.id.etProfileName)
        etProfileEmail = page.findViewById(R.id.etProfileEmail)
        etProfileMobile = page.findViewById(R.id.etProfileMobile)
        tvJoinedDate = page.findViewById(R.id.tvJoinedDate)
        tvAccountStatus = page.findViewById(R.id.tvAccountStatus)
        btnSaveProfile = page.findViewById(R.id.btnSaveProfile)

        // Cached values fill the page at once, before the server responds; an empty name gives the
        // initial "U".
        val name = prefManager.userName ?: "User"
        val mobile = prefManager.userMobile ?: ""
        val initial = name.firstOrNull()?.toString()?.uppercase() ?: "U"

        tvProfileInitial.text = initial
        tvProfileName.text = name
        tvProfileMobile.text = "+91 $mobile"
        etProfileName.setText(name)
        etProfileMobile.setText(mobile)

        btnSaveProfile.setOnClickListener { saveProfile() }
    }

    private fun fetchProfile() {
        // With no cached mobile number no request is made, and the page keeps its cached values.
        val mobile = prefManager.userMobile ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = RetrofitClient.apiService.getProfile(mapOf("mobile" to mobile))
                // Views are only touched on the main dispatcher.
                withContext(Dispatchers.Main) {
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        // A successful response with null data leaves the page unchanged and shows
                        // no toast.
                        val user = resp.body()?.data ?: return@withContext
                        // Each missing field falls back on its own: the name falls back to the
                        // cached name, then to "User".
                        val name = user.name ?: prefManager.userName ?: "User"
                        val email = user.email ?: ""
                        val joinedDate = user.joinedDate ?: "--"
                        val status = user.status ?: "Active"
                        val initial = name.firstOrNull()?.toString()?.uppercase() ?: "U"

                        tvProfileInitial.text = initial
                        tvProfileName.text = name
                        etProfileName.setText(name)
                        etProfileEmail.setText(email)
                        tvJoinedDate.text = joinedDate
                        tvAccountStatus.text = status

                        // The status is lowercased, so "Active" and "ACTIVE" both match; any
                        // unknown status gets the third color.
                        val statusColor = when (status.lowercase()) {
                            "active" -> 0xFF10B981.toInt()
                            "blocked", "inactive" -> 0xFFEF4444.toInt()
                            else -> 0xFF6B7280.toInt()
                        }
                        tvAccountStatus.setTextColor(statusColor)
                    } else {
                        showToast(resp.body()?.message ?: "Failed to load profile")
                    }
                }
            } catch (_: Exception) {
                // Any exception, including a failure while parsing the response, shows the same
                // network-error toast.
                withContext(Dispatchers.Main) { showToast(getString(R.string.toast_network_error)) }
            }
        }
    }

    private fun saveProfile() {
        // Trimming comes first, so a name like " A " is one character and fails the length check.
        val name = etProfileName.text?.toString()?.trim() ?: ""
        val email = etProfileEmail.text?.toString()?.trim() ?: ""
        // Without a cached mobile number, tapping save does nothing and shows no message.
        val mobile = prefManager.userMobile ?: return

        // Validate
        if (name.length < 2) {
            showToast(getString(R.string.profile_err_name))
            return
        }
        // Email is optional; it is checked against Patterns.EMAIL_ADDRESS only when it is
        // non-empty.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.profile_err_email))
            return
        }

        // The button is disabled while the request runs so repeated taps cannot send duplicate
        // updates.
        btnSaveProfile.isEnabled = false
        btnSaveProfile.text = getString(R.string.profile_saving)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val body = mutableMapOf<String, Any>("mobile" to mobile, "name" to name)
                // An empty email is left out of the body, so the server then receives only mobile
                // and name.
                if (email.isNotEmpty()) body["email"] = email

                val resp = RetrofitClient.apiService.updateProfile(body)
                withContext(Dispatchers.Main) {
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)

                    if (resp.isSuccessful && resp.body()?.success == true) {
                        showToast(getString(R.string.profile_updated))
                        // Only the name is cached locally; the email is not stored in preferences.
                        prefManager.userName = name

                        // Update header display
                        tvProfileInitial.text = name.firstOrNull()?.toString()?.uppercase() ?: "U"
                        tvProfileName.text = name
                    } else {
                        showToast(resp.body()?.message ?: "Failed to update profile")
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    // The failure path must restore the button too, or it would stay disabled with
                    // the saving label.
                    btnSaveProfile.isEnabled = true
                    btnSaveProfile.text = getString(R.string.profile_save_changes)
                    showToast(getString(R.string.toast_network_error))
                }
            }
        }
    }
}
