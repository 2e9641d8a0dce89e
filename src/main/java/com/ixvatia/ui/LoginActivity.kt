/*
 * Runs the login screen as a three-step flow: the user enters a mobile number, the checkMobile
 * answer moves the screen to password login or to signup, and the one action button runs whichever
 * step `mode` names. `mode` is the shared state: it decides which input section is shown, which
 * label showLoading puts back on the button, and what the back key does. Each server call runs on
 * Dispatchers.IO inside lifecycleScope and switches to Main before it touches views or `mode`. At
 * startup the activity also fetches the messaging token and the support WhatsApp number in the
 * background; forgot-password refuses to run until that number has arrived.
 */
package com.ixvatia.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.LoginRequest
import com.ixvatia.network.LoginResponse
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder

class LoginActivity : BaseLocaleActivity() {

    /**
     * Current step of the flow, starting at CHECK. It is set to LOGIN or SIGNUP by
     * checkMobileAndProceed, to SIGNUP by handleForgotPassword, and back to CHECK by
     * onBackPressed. The button listener, showLoading and onBackPressed all read it.
     */
    private var mode = Mode.CHECK

    // Views
    private lateinit var etMobile: EditText
    private lateinit var etPassword: EditText
    private lateinit var etName: EditText
    private lateinit var etPin: EditText
    private lateinit var etPinConfirm: EditText
    private lateinit var passwordSection: View
    private lateinit var signupSection: View
    private lateinit var btnAction: Button
    private lateinit var btnForgotPassword: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Stays empty until fetchSupportContact gets a response whose contact has a non-null whatsapp
     * value. handleForgotPassword treats a blank value as support being unavailable.
     */
    private var supportWhatsApp: String = ""
    private lateinit var prefManager: PreferenceManager

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The result is only logged, and nothing else depends on whether
     * permission was granted.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d("FCM", "Notification permission granted")
        } else {
            Log.d("FCM", "Notification permission denied")
        }
    }

    /**
     * prefManager is created first because fetchFcmToken stores the token through it. initViews
     * must run before setupClickListeners and the animation, since both use the lateinit views it
     * binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PreferenceManager(this)

        setContentView(getLayoutResourceId())

        initViews()
        setupClickListeners()
        startLogoPulseAnimation()
        fetchFcmToken()
        fetchSupportContact()
    }

    /**
     * In CHECK the back key opens the exit dialog and does not finish the activity. In LOGIN or
     * SIGNUP it returns to CHECK, hides both sections and clears the password, name and PIN text.
     * The mobile number stays so the user can correct it and continue again.
     */
    override fun onBackPressed() {
        when (mode) {
            Mode.CHECK -> showThemedExitDialog()
            Mode.LOGIN, Mode.SIGNUP -> {
                mode = Mode.CHECK
                passwordSection.visibility = View.GONE
                signupSection.visibility = View.GONE
                btnAction.text = "CONTINUE"
                etMobile.requestFocus()
                etPassword.text?.clear()
                etName.text?.clear()
                etPin.text?.clear()
            }
            else -> {}
        }
    }

    /**
     * Looks up the layout by name at runtime. getIdentifier returns 0 when no resource has that
     * name.
     */
    private fun getLayoutResourceId(): Int {
        return resources.getIdentifier("activity_login", "layout", packageName)
    }

    /**
     * Every view is found by resource name, so the layout must contain each of these ids. The text
     * and color setup at the end runs last because it reads btnForgotPassword and the five inputs.
     */
    private fun initViews() {
        etMobile = findViewById(resources.getIdentifier("etMobile", "id", packageName))
        etPassword = findViewById(resources.getIdentifier("etPassword", "id", packageName))
        etName = findViewById(resources.getIdentifier("etName", "id", packageName))
        etPin = findViewById(resources.getIdentifier("etPin", "id", packageName))
        etPinConfirm = findViewById(resources.getIdentifier("etPinConfirm", "id", packageName))

        passwordSection = findViewById(resources.getIdentifier("passwordSection", "id", packageName))
        signupSection = findViewById(resources.getIdentifier("signupSection", "id", packageName))

        btnAction = findViewById(resources.getIdentifier("btnAction", "id", packageName))
        btnForgotPassword = findViewById(resources.getIdentifier("btnForgotPassword", "id", packageName))
        progressBar = findViewById(resources.getIdentifier("progressBar", "id", packageName))

        setupLoginAccentText()
        applyInputTextColors()
    }

    /**
     * Gives all five inputs the same text color and the same hint color.
     */
    private fun applyInputTextColors() {
        val textColor = ContextCompat.getColor(this, R.color.gold_light)
        val textHint = ContextCompat.getColor(this, R.color.bid_hint_text)

        listOf(etMobile, etPassword, etName, etPin, etPinConfirm).forEach { input ->
            input.setTextColor(textColor)
            input.setHintTextColor(textHint)
        }
    }

    /**
     * Styles two texts. The forgot-password label gets accent color, bold and underline over its
     * whole length. In the footer, the prefix is white and only the link part gets accent, bold
     * and underline.
     */
    private fun setupLoginAccentText() {
        val accent = ContextCompat.getColor(this, R.color.accent)
        val white = ContextCompat.getColor(this, R.color.white)

        // Reads the text the layout already set, so the spans cover exactly that string.
        val forgotText = btnForgotPassword.text.toString()
        val forgotSpannable = SpannableString(forgotText)
        forgotSpannable.setSpan(
            ForegroundColorSpan(accent),
            0,
            forgotSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        forgotSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            forgotSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        forgotSpannable.setSpan(
            UnderlineSpan(),
            0,
            forgotSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        btnForgotPassword.text = forgotSpannable

        val tvFooter: TextView = findViewById(resources.getIdentifier("tvFooter", "id", packageName))
        val prefix = getString(R.string.login_terms_prefix)
        val linkText = getString(R.string.login_terms_link)
        // The prefix length is the split point between the two styles. For a 10-character prefix
        // and a 6-character link, white covers 0–10 and the accent, bold and underline spans cover
        // 10–16.
        val footerSpannable = SpannableString(prefix + linkText)
        footerSpannable.setSpan(
            ForegroundColorSpan(white),
            0,
            prefix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        footerSpannable.setSpan(
            ForegroundColorSpan(accent),
            prefix.length,
            footerSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        footerSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            prefix.length,
            footerSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        footerSpannable.setSpan(
            UnderlineSpan(),
            prefix.length,
            footerSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvFooter.text = footerSpannable
    }

    /**
     * The action button does nothing itself and hands off to one step based on the current mode.
     */
    private fun setupClickListeners() {
        btnAction.setOnClickListener {
            when (mode) {
                Mode.CHECK -> checkMobileAndProceed()
                Mode.LOGIN -> attemptLogin()
                Mode.SIGNUP -> attemptSignup()
            }
        }

        btnForgotPassword.setOnClickListener {
            handleForgotPassword()
        }

        // Like SignupActivity's login link, the screen it opens takes this one's place.
        findViewById<TextView>(resources.getIdentifier("tvSignupLink", "id", packageName)).setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
            finish()
        }
    }

    /**
     * This path checks only for an empty value and a length of 10, not the first-digit rule in
     * validateMobile, so "1234567890" passes here. The blank-support check comes before the
     * network call, so no request is made when there is no number to send the user to.
     */
    private fun handleForgotPassword() {
        val mobile = etMobile.text.toString().trim()
        if (mobile.isEmpty()) {
            showToast("Please enter your mobile number first")
            etMobile.requestFocus()
            return
        }
        if (mobile.length != 10) {
            showToast("Please enter a valid 10-digit mobile number")
            etMobile.requestFocus()
            return
        }

        if (supportWhatsApp.isBlank()) {
            showToast("Support not available. Please try again later.")
            return
        }

        showLoading(true, "Checking...")
        // Network work runs on IO. All view changes and mode changes happen inside
        // withContext(Main), on both the success path and the error path.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.checkMobile(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    if (response.isSuccessful && response.body() != null) {
                        val data = response.body()?.data
                        val exists = data?.exists ?: false
                        val name = data?.name ?: ""

                        // An existing number opens WhatsApp whatever its status is. The name is
                        // the one the server returned, or empty if it returned none.
                        if (exists) {
                            openWhatsAppForPasswordReset(mobile, name)
                        } else {
                            // An unknown number switches the screen to signup, the same way
                            // checkMobileAndProceed does.
                            mode = Mode.SIGNUP
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE
                            btnAction.text = "SIGN UP"
                            etName.requestFocus()
                            showToast("Number not registered. Please sign up.")
                        }
                    } else {
                        showToast("Check failed: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * Strips every non-digit from the support number before building the wa.me link; for example
     * "+1 (555) 010-2000" becomes "15550102000". The three-line message is URL-encoded as UTF-8.
     * Any exception from building or starting the intent, including the case where no app can
     * handle it, ends in a toast.
     */
    private fun openWhatsAppForPasswordReset(mobile: String, name: String) {
        try {
            val cleanPhone = supportWhatsApp.replace("[^0-9]".toRegex(), "")
            val message = """
Number: $mobile
Name: $name
I forgot my password
            """.trimIndent()

            val url = "https://wa.me/$cleanPhone?text=${URLEncoder.encode(message, "UTF-8")}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            showToast("Could not open WhatsApp: ${e.message}")
        }
    }

    /**
     * Chooses the next step from the server answer. If the number exists and the status is Active
     * (compared ignoring case, so "ACTIVE" also matches), the screen moves to LOGIN. If the number
     * does not exist, it moves to SIGNUP. If the number exists with any other status, a toast is
     * shown and the mode stays CHECK. Missing data counts as not existing, and a missing status
     * counts as "Inactive".
     */
    private fun checkMobileAndProceed() {
        val mobile = etMobile.text.toString().trim()
        if (!validateMobile(mobile)) return

        showLoading(true, "Checking...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.checkMobile(
                    mapOf("mobile" to mobile)
                )

                withContext(Dispatchers.Main) {
                    // This call restores the button label for the old mode. The branches below
                    // then set the label again for the new mode.
                    showLoading(false)

                    if (response.isSuccessful && response.body() != null) {
                        val data = response.body()?.data
                        val exists = data?.exists ?: false
                        val status = data?.status ?: "Inactive"
                        val isActive = status.equals("Active", ignoreCase = true)

                        if (exists && isActive) {
                            mode = Mode.LOGIN
                            passwordSection.visibility = View.VISIBLE
                            signupSection.visibility = View.GONE
                            btnAction.text = "LOGIN"
                            etPassword.requestFocus()
                        } else if (!exists) {
                            mode = Mode.SIGNUP
                            passwordSection.visibility = View.GONE
                            signupSection.visibility = View.VISIBLE
                            btnAction.text = "SIGN UP"
                            etName.requestFocus()
                        } else {
                            showToast("Account inactive. Contact support.")
                        }
                    } else {
                        showToast("Check failed: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * Both values are trimmed before validation, so spaces at either end are dropped. For example,
     * "  ab  " becomes "ab" and fails the four-character rule.
     */
    private fun attemptLogin() {
        val mobile = etMobile.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (!validateMobile(mobile)) return
        if (!validatePassword(password)) return

        performLogin(mobile, password)
    }

    /**
     * Sends whatever getFirebaseToken returns, including null, directly in the request. Success
     * needs four things together: an HTTP success code, a non-null body, body.success set to true,
     * and non-null data. A non-2xx response shows only its status code.
     */
    private fun performLogin(mobile: String, password: String) {
        showLoading(true, "Logging in...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = LoginRequest(
                    mobile = mobile,
                    password = password,
                    firebaseToken = prefManager.getFirebaseToken()
                )

                val response = RetrofitClient.apiService.login(request)

                withContext(Dispatchers.Main) {
                    showLoading(false)

                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val data = body.data
                        if (body.success && data != null) {
                            // The user fields are saved before navigateToHome, so they are stored
                            // by the time this activity finishes.
                            prefManager.saveUserData(
                                data.name,
                                data.mobile,
                                data.userId,
                                data.balance
                            )

                            Toast.makeText(
                                this@LoginActivity,
                                body.message ?: "Login successful!",
                                Toast.LENGTH_SHORT
                            ).show()

                            navigateToHome()
                        } else {
                            showToast(body.message ?: "Login failed")
                        }
                    } else {
                        showToast("Server error: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * The checks run in this order: mobile, name, PIN length, then the PIN match. Only the first
     * failing check shows a toast. Both PIN fields are trimmed before they are compared.
     */
    private fun attemptSignup() {
        val name = etName.text.toString().trim()
        val mobile = etMobile.text.toString().trim()
        val pin = etPin.text.toString().trim()

        if (!validateMobile(mobile)) return
        if (!validateName(name)) return
        if (!validatePin(pin)) return
        if (pin != etPinConfirm.text.toString().trim()) {
            showToast(getString(R.string.pin_err_mismatch))
            return
        }

        performSignup(name, mobile, pin)
    }

    /**
     * The PIN is sent under the "password" key. A null messaging token is sent as an empty string.
     */
    private fun performSignup(name: String, mobile: String, pin: String) {
        showLoading(true, "Signing up...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val registerBody = mapOf(
                    "name" to name,
                    "mobile" to mobile,
                    "password" to pin,
                    "firebase_token" to (prefManager.getFirebaseToken() ?: "")
                )

                val response = RetrofitClient.apiService.register(registerBody)

                withContext(Dispatchers.Main) {
                    showLoading(false)

                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val data = body.data
                        if (body.success && data != null) {
                            prefManager.saveUserData(
                                data.name,
                                data.mobile,
                                data.userId,
                                data.balance
                            )
                            // Unlike performLogin, this path also sets the logged-in flag.
                            prefManager.setLoggedIn(true)

                            showToast("Signup successful")
                            navigateToHome()
                        } else {
                            val serverMessage = body.message
                            if (!serverMessage.isNullOrBlank()) {
                                showToast(serverMessage)
                            } else {
                                showToast("Signup failed")
                            }
                        }
                    } else {
                        // For a non-2xx response, the error body is parsed as a LoginResponse to
                        // show its message. For example, {"message":"Mobile already registered"}
                        // shows that text. If parsing throws, or the message is blank, the toast
                        // shows the status code instead.
                        val errJson = response.errorBody()?.string()
                        val uiMsg = errJson?.let {
                            try { Gson().fromJson(it, LoginResponse::class.java).message } catch (e: Throwable) { null }
                        }
                        if (!uiMsg.isNullOrBlank()) {
                            showToast(uiMsg)
                        } else {
                            showToast("Server error: ${response.code()}")
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    /**
     * Finishing this activity means back from the home screen does not return to the login screen.
     */
    private fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * While busy, the button is disabled, so a second tap cannot start another request. It is also
     * shrunk to 75% and its label cleared to make room for the spinner. When loading ends, the
     * label comes from the current mode.
     */
    private fun showLoading(show: Boolean, message: String = "Please wait") {
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnAction.isEnabled = false
            btnAction.animate().scaleX(0.75f).scaleY(0.75f).setDuration(180).start()
            btnAction.text = ""
        } else {
            progressBar.visibility = View.GONE
            btnAction.isEnabled = true
            btnAction.animate().scaleX(1f).scaleY(1f).setDuration(180).start()
            when (mode) {
                Mode.CHECK -> btnAction.text = "CONTINUE"
                Mode.LOGIN -> btnAction.text = "LOGIN"
                Mode.SIGNUP -> btnAction.text = "SIGN UP"
            }
        }
    }

    /**
     * Stay only dismisses the dialog. Leave calls finishAffinity, which finishes this activity and
     * the ones below it in the task. The window is 85% of the screen width; for example, a
     * 1080px-wide screen gives 918px.
     */
    private fun showThemedExitDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val view = layoutInflater.inflate(R.layout.dialog_exit_confirm, null)

        view.findViewById<TextView>(R.id.tvExitTitle)
            .setText(R.string.exit_dialog_title_login)
        view.findViewById<TextView>(R.id.tvExitMessage)
            .setText(R.string.exit_dialog_message_login)

        view.findViewById<TextView>(R.id.btnExitStay).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btnExitLeave).setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }

        dialog.setContentView(view)
        val widthPx = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        // The window starts at 80% scale and fully transparent. It then grows and fades in over
        // 280 ms, overshooting slightly before settling at full size.
        val decorView = dialog.window?.decorView
        decorView?.scaleX = 0.8f
        decorView?.scaleY = 0.8f
        decorView?.alpha = 0f
        decorView?.animate()
            ?.scaleX(1f)?.scaleY(1f)?.alpha(1f)
            ?.setDuration(280)
            ?.setInterpolator(OvershootInterpolator(1.1f))
            ?.start()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The safe call means no animation starts if the layout has no logoCard view.
     */
    private fun startLogoPulseAnimation() {
        val pulseGlowAnim = AnimationUtils.loadAnimation(this, R.anim.pulse_glow)
        findViewById<View>(R.id.logoCard)?.startAnimation(pulseGlowAnim)
    }

    /**
     * The regex already requires exactly 10 digits starting with 6–9, so the length test only adds
     * an earlier exit. "9876543210" passes, and "5876543210" fails.
     */
    private fun validateMobile(mobile: String): Boolean {
        if (mobile.length != 10 || !mobile.matches(Regex("^[6-9]\\d{9}$"))) {
            showToast("Enter valid 10-digit mobile number")
            return false
        }
        return true
    }

    /**
     * Accepts only ASCII letters and whitespace, with at least two characters. "Al" passes, but
     * "A1" and "José" fail.
     */
    private fun validateName(name: String): Boolean {
        if (!name.matches(Regex("^[A-Za-z\\s]{2,}$"))) {
            showToast("Name must be at least 2 letters (A-Z only)")
            return false
        }
        return true
    }

    /**
     * Only the length is checked, so any four characters pass.
     */
    private fun validatePassword(password: String): Boolean {
        if (password.length < 4) {
            showToast("Password must be at least 4 characters")
            return false
        }
        return true
    }

    /**
     * Like validatePassword, this checks length only and not whether the characters are digits.
     */
    private fun validatePin(pin: String): Boolean {
        if (pin.length < 4) {
            showToast("PIN must be at least 4 digits")
            return false
        }
        return true
    }

    /**
     * The permission request is started but not waited for, and the topic subscription and the
     * token request run right after it. The token reaches prefManager only when its task
     * completes; a failure is only logged.
     */
    private fun fetchFcmToken() {
        askNotificationPermission()

        FirebaseMessaging.getInstance().subscribeToTopic("announcements")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Subscribed to topic: announcements")
                }
            }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("FCM", "FCM token received")
                prefManager.setFcmToken(token)
            } else {
                Log.e("FCM", "Failed to get FCM token", task.exception)
            }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions this method
     * does nothing.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("FCM", "Notification permission already granted")
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Sends an empty map as the request body. A failure is only logged, so supportWhatsApp stays
     * empty. A null whatsapp value in the response is also stored as an empty string.
     */
    private fun fetchSupportContact() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                if (response.isSuccessful && response.body() != null) {
                    response.body()?.data?.let { contact ->
                        supportWhatsApp = contact.whatsapp ?: ""
                    }
                }
            } catch (e: Exception) {
                Log.e("Login", "Failed to fetch support contact: ${e.message}")
            }
        }
    }
}
