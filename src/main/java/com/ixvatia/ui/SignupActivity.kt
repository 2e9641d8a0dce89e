/*
 * Sign-up screen that sends a user with a saved login straight to home, and otherwise checks name,
 * mobile and PIN on the device before posting them to the register endpoint with the stored
 * Firebase token. On success it saves the returned user data, marks the user as logged in and
 * opens home. A failure message containing "already" sends the user to login instead. The request
 * runs on the IO dispatcher in lifecycleScope, and each UI update switches back to Main. The
 * loading state disables the button while a request is pending.
 */
package com.ixvatia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.LoginResponse
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignupActivity : BaseLocaleActivity() {

    private lateinit var prefManager: PreferenceManager
    private lateinit var etName: EditText
    private lateinit var etMobile: EditText
    private lateinit var etPin: EditText

    private lateinit var btnSignup: Button
    private lateinit var tvLogin: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Reads all three lateinit input fields, so it must run only after initViews has assigned
     * them.
     */
    private fun applyInputTextColors() {
        val gold = ContextCompat.getColor(this, R.color.gold_light)
        val hintGray = ContextCompat.getColor(this, R.color.bid_hint_text)
        listOf(etName, etMobile, etPin).forEach { field ->
            field.setTextColor(gold)
            field.setHintTextColor(hintGray)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PreferenceManager(this)

        // Already logged in? Go to Home
        if (prefManager.isLoggedIn()) {
            navigateHome()
            // Returning before setContentView leaves every view field unassigned, so nothing below
            // may touch them on this path.
            return
        }

        setContentView(getLayoutResourceId())
        initViews()
        setupListeners()
    }

    /**
     * Looks the layout up by name at runtime; getIdentifier returns 0 when no resource with that
     * name exists.
     */
    private fun getLayoutResourceId(): Int =
        resources.getIdentifier("activity_signup", "layout", packageName)

    /**
     * Each view is found by its id name, and the colour step at the end depends on all three
     * inputs being assigned first.
     */
    private fun initViews() {
        etName = findViewById(resources.getIdentifier("etName", "id", packageName))
        etMobile = findViewById(resources.getIdentifier("etMobile", "id", packageName))
        etPin = findViewById(resources.getIdentifier("etPin", "id", packageName))

        btnSignup = findViewById(resources.getIdentifier("btnSignup", "id", packageName))
        tvLogin = findViewById(resources.getIdentifier("tvLogin", "id", packageName))
        progressBar = findViewById(resources.getIdentifier("progressBar", "id", packageName))
        applyInputTextColors()
    }

    private fun setupListeners() {
        btnSignup.setOnClickListener {
            // Values are trimmed once here, and the trimmed values are both validated and sent.
            val name = etName.text.toString().trim()
            val mobile = etMobile.text.toString().trim()
            val pin = etPin.text.toString().trim()

            if (validate(name, mobile, pin)) {
                register(name, mobile, pin)
            }
        }

        tvLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun validate(name: String, mobile: String, pin: String): Boolean {
        return when {
            // The name may contain only letters and whitespace and needs at least two characters.
            // For example, "Jo" and "A B" pass, while "J" and "Jo3" fail. The checks run in order,
            // so only the first failure's toast appears.
            !name.matches(Regex("^[A-Za-z\\s]{2,}$")) -> {
                toast("Name must be at least 2 letters (A-Z only)")
                false
            }
            // The regex alone already requires exactly ten digits starting with 6–9. For example,
            // "9876543210" passes and "5876543210" fails.
            mobile.length != 10 || !mobile.matches(Regex("^[6-9]\\d{9}$")) -> {
                toast("Enter valid 10-digit mobile number")
                false
            }
            // The PIN is checked only for length; any characters are accepted.
            pin.length < 4 -> {
                toast("PIN must be at least 4 characters")
                false
            }
            else -> true
        }
    }

    private fun register(name: String, mobile: String, pin: String) {
        showLoading(true)

        // The token is read on the main thread before launching; a null token is sent as an empty
        // string.
        val fcmToken = prefManager.getFirebaseToken()

        // lifecycleScope cancels this coroutine if the activity is destroyed mid-request.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.register(
                    mapOf(
                        "name" to name,
                        "mobile" to mobile,
                        "password" to pin,
                        "firebase_token" to (fcmToken ?: "")
                    )
                )

                withContext(Dispatchers.Main) {
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!

                        // Success requires both the success flag and a non-null data object;
                        // otherwise the else branch shows the server's message.
                        if (body.success && body.data != null) {
                            prefManager.saveUserData(
                                body.data!!.name,
                                body.data!!.mobile,
                                body.data!!.userId,
                                body.data!!.balance
                            )
                            prefManager.setLoggedIn(true)
                            toast("Signup successful")
                            navigateHome()
                        } else {
                            // A null or blank message falls back to the generic text.
                            toast(body.message?.ifBlank { "Signup failed" } ?: "Signup failed")

                            // A message containing "already" in any case opens login and closes
                            // this screen after the toast.
                            if (body.message?.contains("already", ignoreCase = true) == true) {
                                startActivity(Intent(this@SignupActivity, LoginActivity::class.java))
                                finish()
                            }
                        }
                    } else {
                        // The error body is parsed as a LoginResponse only to extract its message.
                        // Any parse failure yields null, so the toast falls back to text such as
                        // "Server error: 500".
                        val errorBody = response.errorBody()?.string()
                        val errorMessage = try {
                            if (errorBody != null)
                                Gson().fromJson(errorBody, LoginResponse::class.java).message
                            else null
                        } catch (e: Throwable) {
                            null
                        }

                        toast(errorMessage?.ifBlank { "Server error: ${response.code()}" } ?: "Server error: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                // Views may only be touched on Main, so the UI reset switches back before hiding
                // the spinner.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    toast("Network error: ${e.message}")
                }
            }
        }
    }

    private fun navigateHome() {
        // finish removes the signup screen, so pressing back from home does not return here.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // The button stays disabled while the spinner shows, so a repeated tap cannot start a
        // second request.
        btnSignup.isEnabled = !show
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
