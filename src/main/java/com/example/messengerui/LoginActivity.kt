/*
 * Shows a sign-in screen built entirely in code; if TokenStore reports a session, it skips
 * straight to MainActivity, and otherwise it lays out username, password, sign-in, registration
 * and recovery controls in a scrolling column. Every PulseApi call runs on one single-thread
 * executor, and each result comes back through runOnUiThread before any view is touched, so
 * requests run one at a time in the order they were made. Registration uses two dialogs: the first
 * validates fields, checks availability while the user types and asks for an emailed code, and the
 * second submits that code. Recovery leads either to user-ID recovery or to a
 * code-then-new-password reset. A successful sign-in or verification saves the returned token and
 * user fields to TokenStore and replaces this activity with MainActivity.
 */
package com.example.messengerui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.util.Locale
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var status: TextView
    /**
     * One worker thread for every network request, so a second request waits until the first
     * finishes. It is shut down in onDestroy, and results are only ever applied on the UI thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before any view is built leaves the lateinit fields unset, which holds up
        // because onDestroy uses only the executor.
        if (TokenStore(this).isLoggedIn()) {
            openMain()
            return
        }
        // Keeps the keyboard closed when the screen opens, and resizes the window when it does
        // appear so the ScrollView can bring the lower fields above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(36, 32, 36, 32)
        }
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.logo_4c_pulse)
            contentDescription = "4C Pulse"
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 220).apply {
                bottomMargin = 8
            }
        }
        val subtitle = TextView(this).apply {
            text = "Secure messaging server connection"
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }
        // The night bit of the current configuration picks between the dark and light palettes
        // below. It is read once, so the colours are fixed for this instance of the activity.
        val darkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val loginTeal = Color.rgb(24, 145, 129)
        val fieldStroke = if (darkMode) Color.rgb(115, 138, 143) else Color.rgb(167, 186, 189)
        val fieldFill = if (darkMode) Color.rgb(38, 45, 50) else Color.WHITE
        val fieldText = if (darkMode) Color.WHITE else Color.rgb(29, 42, 46)
        val fieldHint = if (darkMode) Color.rgb(188, 200, 203) else Color.rgb(95, 110, 115)
        val density = resources.displayMetrics.density
        // Converts dp to pixels with round-half-up; at density 2.625, dp(52) is 52 × 2.625 + 0.5 =
        // 137.0, which gives 137 px, and dp(13) is 34.625, which truncates to 34.
        fun dp(value: Int): Int = (value * density + 0.5f).toInt()
        // Builds a rounded rectangle with a 1 dp border. A fresh drawable is made per call, so
        // every field and button owns its own background.
        fun rounded(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(13).toFloat()
            setColor(fill)
            setStroke(dp(1), stroke)
        }
        // Applies the shared button look: the text and the left icon get the same tint, and the
        // height is at least 52 dp.
        fun iconButton(button: Button, icon: Int, tint: Int) {
            button.setTextColor(tint)
            button.isAllCaps = false
            button.textSize = 15f
            button.gravity = Gravity.CENTER
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            button.compoundDrawablePadding = dp(9)
            // mutate() gives this button its own copy of the system icon, so tinting it does not
            // recolour the same resource on other buttons, such as the sign-in and recovery
            // buttons that share the lock icon.
            button.compoundDrawables[0]?.mutate()?.setTint(tint)
            button.minHeight = dp(52)
        }
        username = EditText(this).apply {
            hint = "Username"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(fieldText)
            setHintTextColor(fieldHint)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = rounded(fieldFill, fieldStroke)
        }
        password = EditText(this).apply {
            hint = "Password"
            isSingleLine = true
            // The password variation masks the characters; the username field uses plain text.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(fieldText)
            setHintTextColor(fieldHint)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = rounded(fieldFill, fieldStroke)
        }
        loginButton = Button(this).apply {
            text = "Sign in"
            iconButton(this, android.R.drawable.ic_lock_lock, Color.WHITE)
            background = rounded(loginTeal, loginTeal)
        }
        registerButton = Button(this).apply {
            text = "Create account · Email verification"
            iconButton(this, android.R.drawable.ic_menu_add, loginTeal)
            background = rounded(if (darkMode) Color.rgb(34, 62, 62) else Color.rgb(232, 247, 244), loginTeal)
        }
        status = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 18, 0, 0)
        }
        content.addView(logo)
        content.addView(subtitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(username, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(12)
        })
        content.addView(password, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(20)
        })
        content.addView(loginButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(12)
        })
        content.addView(registerButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        // Recovery is a local view rather than a field because nothing after onCreate needs to
        // enable or disable it; setBusy changes only the sign-in and register buttons.
        val recoveryButton = Button(this).apply {
            text = "Forgot User ID / Password?"
            iconButton(this, android.R.drawable.ic_lock_lock, loginTeal)
            background = rounded(if (darkMode) Color.rgb(34, 62, 62) else Color.rgb(232, 247, 244), loginTeal)
        }
        content.addView(recoveryButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(12)
        })
        content.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        recoveryButton.setOnClickListener { showRecoveryChoice() }
        // isFillViewport stretches the column to the screen height when it is short, and the
        // ScrollView lets it scroll when the keyboard shrinks the window.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(scroll)

        // Scroll a focused field into view so the keyboard does not hide it
        fun revealField(field: EditText) {
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) scroll.post { scroll.smoothScrollTo(0, field.top) }
            }
        }
        revealField(username)
        revealField(password)

        // Listeners are attached last, after every view they touch has been created and added.
        loginButton.setOnClickListener { authenticate() }
        registerButton.setOnClickListener { showRegistrationDialog() }
    }

    /**
     * Checks the lengths locally, then signs in off the main thread. The username is trimmed but
     * the password is sent exactly as typed, so spaces around it count toward the 8 characters.
     */
    private fun authenticate() {
        val u = username.text.toString().trim()
        val p = password.text.toString()
        if (u.length < 3 || p.length < 8) {
            status.text = "Username must be 3+ characters and password 8+ characters."
            return
        }
        // Disables both buttons during the call so a second tap cannot queue a duplicate login
        // behind the first on the single executor.
        setBusy(true, "Signing in…")
        executor.execute {
            val result = PulseApi.login(u, p)
            // Back on the UI thread, the busy state is cleared first so the buttons come back
            // whether the login worked or not. On success the session is stored before
            // MainActivity opens, and on failure the exception message or a fallback shows in
            // status.
            runOnUiThread {
                setBusy(false, "")
                result.onSuccess { login ->
                    TokenStore(this).save(login.token, login.user.id, login.user.username, login.user.profilePictureUrl)
                    openMain()
                }.onFailure { status.text = it.message ?: "Sign-in failed" }
            }
        }
    }

    /**
     * Builds and shows the registration dialog. Its colours repeat the palette from onCreate
     * because those were locals there. The values it collects go to requestRegistrationOtp, and on
     * success the flow moves on to showOtpDialog with the same values.
     */
    private fun showRegistrationDialog() {
        val darkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        val loginTeal = Color.rgb(24, 145, 129)
        val stroke = if (darkMode) Color.rgb(115, 138, 143) else Color.rgb(167, 186, 189)
        val fill = if (darkMode) Color.rgb(38, 45, 50) else Color.WHITE
        val textColor = if (darkMode) Color.WHITE else Color.rgb(29, 42, 46)
        val hintColor = if (darkMode) Color.rgb(188, 200, 203) else Color.rgb(95, 110, 115)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(10), dp(20), dp(10))
        }
        val usernameInput = field(textColor, hintColor, fill, stroke, "Username (3–32 characters)", InputType.TYPE_CLASS_TEXT)
        val passwordInput = field(textColor, hintColor, fill, stroke, "Password (at least 8 characters)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val emailInput = field(textColor, hintColor, fill, stroke, "Email address", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Region code to calling code. Several regions share a code (US, CA, DO and JM all map to
        // 1; RU and KZ to 7), so the code alone cannot pick a region. The entries are sorted by
        // country name in the device language, so their order follows the phone's language
        // setting.
        val countryCodes = mapOf(
            "US" to "1", "CA" to "1", "MX" to "52", "GB" to "44", "IE" to "353", "PK" to "92",
            "IN" to "91", "BD" to "880", "LK" to "94", "NP" to "977",
            "AE" to "971", "SA" to "966", "QA" to "974", "KW" to "965",
            "BH" to "973", "OM" to "968", "TR" to "90", "IR" to "98",
            "IQ" to "964", "AF" to "93", "JO" to "962", "LB" to "961",
            "IL" to "972", "FR" to "33", "DE" to "49", "IT" to "39",
            "ES" to "34", "PT" to "351", "NL" to "31", "BE" to "32",
            "CH" to "41", "AT" to "43", "SE" to "46", "NO" to "47",
            "DK" to "45", "FI" to "358", "PL" to "48", "CZ" to "420",
            "GR" to "30", "RO" to "40", "UA" to "380", "RU" to "7",
            "KZ" to "7", "UZ" to "998", "CN" to "86", "JP" to "81",
            "KR" to "82", "HK" to "852", "TW" to "886", "SG" to "65",
            "MY" to "60", "ID" to "62", "PH" to "63", "TH" to "66",
            "VN" to "84", "MM" to "95", "KH" to "855", "AU" to "61",
            "NZ" to "64", "ZA" to "27", "NG" to "234", "EG" to "20",
            "KE" to "254", "GH" to "233", "ET" to "251", "MA" to "212",
            "DZ" to "213", "TN" to "216", "BR" to "55", "AR" to "54",
            "CL" to "56", "CO" to "57", "PE" to "51", "VE" to "58",
            "EC" to "593", "UY" to "598", "CR" to "506", "PA" to "507",
            "DO" to "1", "JM" to "1"
        )
            .entries
            .sortedBy { Locale("", it.key).getDisplayCountry(Locale.getDefault()) }
        // Labels are built from the sorted entries in the same order, so a spinner position is
        // also an index into countryCodes; the submit handler relies on this.
        val countryLabels = countryCodes.map { (iso, code) ->
            "${flag(iso)} ${Locale("", iso).getDisplayCountry(Locale.getDefault())} (+$code)"
        }
        val countryInput = Spinner(this).apply {
            adapter = ArrayAdapter(this@LoginActivity, android.R.layout.simple_spinner_dropdown_item, countryLabels)
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(fill)
                setStroke(dp(1), stroke)
            }
            setPadding(dp(12), 0, dp(12), 0)
            // Preselects the device's region. A locale with no region, or one not in the list,
            // gives indexOfFirst = -1 and falls back to position 0, the first country
            // alphabetically.
            val deviceCountry = Locale.getDefault().country.uppercase(Locale.US)
            val selectedCountryIndex = countryCodes.indexOfFirst { it.key == deviceCountry }
            setSelection(if (selectedCountryIndex >= 0) selectedCountryIndex else 0)
            contentDescription = "Select country and calling code"
        }
        val phoneInput = field(textColor, hintColor, fill, stroke, "Phone number (without country code)", InputType.TYPE_CLASS_PHONE)
        val note = TextView(this).apply {
            text = "We will email a six-digit code. Your phone number will be stored as unverified."
            textSize = 13f
            setTextColor(hintColor)
            setPadding(0, dp(6), 0, dp(8))
        }
        val usernameAvailability = TextView(this).apply {
            textSize = 12f
            setTextColor(hintColor)
        }
        val emailAvailability = TextView(this).apply {
            textSize = 12f
            setTextColor(hintColor)
        }
        container.addView(usernameInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        container.addView(usernameAvailability, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(10)
        })
        container.addView(passwordInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(12)
        })
        container.addView(emailInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        container.addView(emailAvailability, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(10)
        })
        container.addView(countryInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(8)
        })
        container.addView(phoneInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            bottomMargin = dp(12)
        })
        container.addView(note)
        // The handler posts delayed checks on the main thread. availabilityTasks keeps at most one
        // pending check per field key ("username" or "email"). registrationDialogOpen is captured
        // by the closures below and cleared when the dialog is dismissed.
        val handler = Handler(Looper.getMainLooper())
        val availabilityTasks = mutableMapOf<String, Runnable>()
        var registrationDialogOpen = true
        // Debounced server check whether the typed username or email is still free
        fun watchAvailability(field: String, input: EditText, feedback: TextView) {
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun afterTextChanged(s: android.text.Editable?) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke cancels the check still waiting for this field, so only the
                    // last value the user pauses on is sent. Typing "abc" then "abcd" within 700
                    // ms sends only "abcd".
                    availabilityTasks.remove(field)?.let(handler::removeCallbacks)
                    val value = s?.toString()?.trim().orEmpty()
                    // Old feedback is cleared right away, so a verdict for a previous value never
                    // stays next to edited text.
                    feedback.text = ""
                    // Only values that would pass the submit-time rules are checked. For "ab" no
                    // request is made, and "abc" schedules one. The username pattern must stay the
                    // same as the one in the submit handler.
                    val complete = if (field == "username") value.matches(Regex("[A-Za-z0-9_.-]{3,32}")) else android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()
                    if (!complete) return
                    val check = Runnable {
                        feedback.text = "Checking availability…"
                        executor.execute {
                            val result = PulseApi.checkRegistrationAvailability(field, value)
                            runOnUiThread {
                                // A late result is dropped if the dialog has been dismissed, so it
                                // does not write into views that are no longer shown.
                                if (!registrationDialogOpen) return@runOnUiThread
                                // A result is dropped if the field text has changed since the
                                // request was sent, so a slow answer for an older value cannot
                                // label the current one.
                                if (input.text.toString().trim() != value) return@runOnUiThread
                                result.onSuccess { available ->
                                    feedback.text = if (available) "Available" else if (field == "username") "Username already exists" else "Email address already registered"
                                    feedback.setTextColor(if (available) loginTeal else Color.rgb(190, 55, 55))
                                }.onFailure {
                                    // A failed check is not treated as a rejection; the hint
                                    // colour marks the message as neutral, and submission still
                                    // goes ahead.
                                    feedback.text = "Availability could not be checked; it will be verified on submission."
                                    feedback.setTextColor(hintColor)
                                }
                            }
                        }
                    }
                    availabilityTasks[field] = check
                    // Waits 700 ms after the last change before the check runs; the map entry is
                    // what lets the next keystroke or the dismiss listener cancel it.
                    handler.postDelayed(check, 700)
                }
            })
        }
        watchAvailability("username", usernameInput, usernameAvailability)
        watchAvailability("email", emailInput, emailAvailability)
        val dialogScroll = ScrollView(this).apply { isFillViewport = false; addView(container) }
        // Passing null listeners still creates both buttons; the positive one gets its own click
        // listener in the show listener so a failed check can keep the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Create 4C Pulse account")
            .setView(dialogScroll)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send email code", null)
            .create()
        // Clears the flag and cancels every check still waiting in the handler. Requests already
        // on the executor are stopped from touching views by the flag checks in their callbacks.
        dialog.setOnDismissListener {
            registrationDialogOpen = false
            availabilityTasks.values.forEach(handler::removeCallbacks)
        }
        // getButton returns the buttons only once the dialog is shown, so styling and the click
        // override must happen here.
        dialog.setOnShowListener {
            fun styleDialogButton(button: Button?, icon: Int, tint: Int) {
                button?.run {
                    isAllCaps = false
                    setTextColor(tint)
                    setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                    compoundDrawablePadding = dp(6)
                    compoundDrawables[0]?.mutate()?.setTint(tint)
                }
            }
            styleDialogButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), android.R.drawable.ic_menu_send, loginTeal)
            styleDialogButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), android.R.drawable.ic_menu_close_clear_cancel, hintColor)
            // Replacing the default click handler stops the automatic dismiss; the dialog now
            // closes only through dialog.dismiss() on success or the Cancel button.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val u = usernameInput.text.toString().trim()
                val p = passwordInput.text.toString()
                val e = emailInput.text.toString().trim()
                // The spinner position indexes the sorted entry list, and a Map.Entry destructures
                // into region code and calling code.
                val (iso, code) = countryCodes[countryInput.selectedItemPosition]
                // Keeps only digits and drops leading zeros, so a trunk prefix is not doubled:
                // "0123 456789" becomes "123456789", which with calling code 44 gives
                // "+44123456789".
                val digits = phoneInput.text.toString().filter(Char::isDigit).trimStart('0')
                val phone = "+$code$digits"
                if (!u.matches(Regex("[A-Za-z0-9_.-]{3,32}"))) { note.text = "Use 3–32 letters, numbers, dots, underscores or hyphens for username."; return@setOnClickListener }
                if (p.length < 8) { note.text = "Password must be at least 8 characters."; return@setOnClickListener }
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(e).matches()) { note.text = "Enter a valid email address."; return@setOnClickListener }
                // Accepts a plus sign, a non-zero first digit, then 7 to 14 more digits.
                // "+44123456789" has 4 followed by 10 digits, so it passes. An empty phone field
                // gives only the calling code, which is too short and fails.
                if (!phone.matches(Regex("\\+[1-9][0-9]{7,14}"))) { note.text = "Enter a valid phone number for the selected country."; return@setOnClickListener }
                note.text = "Checking registration and sending verification email…"
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Disabled while the request runs so repeated taps cannot queue several code
                // emails.
                button.isEnabled = false
                executor.execute {
                    val result = PulseApi.requestRegistrationOtp(u, p, e, phone, iso)
                    runOnUiThread {
                        // If the dialog was cancelled while waiting, the result is ignored,
                        // including a success, so showOtpDialog does not open.
                        if (!registrationDialogOpen) return@runOnUiThread
                        button.isEnabled = true
                        result.onSuccess {
                            // Dismissing fires the dismiss listener, which cancels any pending
                            // availability checks before the code dialog appears.
                            dialog.dismiss()
                            showOtpDialog(u, p, e, phone)
                        }.onFailure {
                            val message = it.message ?: "Could not send verification email"
                            note.text = message
                            note.setTextColor(Color.rgb(190, 55, 55))
                            // When the server says something is already registered, both
                            // availability lines are replaced with a prompt, because the message
                            // does not say whether the username or the email was taken.
                            if (message.contains("already registered", ignoreCase = true)) {
                                usernameAvailability.text = "Please check username availability"
                                emailAvailability.text = "Please check email availability"
                            }
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Activity-level version of the dp conversion in onCreate, used by the registration dialog and
     * field(); it rounds the same way.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Makes one styled single-line input for the registration dialog. It takes the palette as
     * arguments because the colours are computed in the caller.
     */
    private fun field(
        textColor: Int,
        hintColor: Int,
        fill: Int,
        stroke: Int,
        hint: String,
        type: Int
    ): EditText = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        inputType = type
        setTextColor(textColor)
        setHintTextColor(hintColor)
        setPadding(dp(15), dp(10), dp(15), dp(10))
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(fill)
            setStroke(dp(1), stroke)
        }
    }

    // Maps each letter of the country code to its regional indicator symbol
    private fun flag(countryCode: String): String =
        countryCode.uppercase(Locale.US).map { char ->
            String(Character.toChars(0x1F1E6 + (char - 'A')))
        }.joinToString("")

    /**
     * Takes the values the first dialog already checked, but only the email is sent with the code;
     * the other parameters are not read here.
     */
    private fun showOtpDialog(u: String, p: String, e: String, phone: String) {
        val editText = EditText(this).apply {
            hint = "6-digit code"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            // The length filter caps input at six characters, and the number input type brings up
            // a digit keyboard. The regex on submit still requires exactly six digits.
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 0)
            addView(TextView(this@LoginActivity).apply { text = "Enter the code sent to $e. It expires in 5 minutes." })
            addView(editText)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Verify email")
            .setView(content)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Verify & create account", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = editText.text.toString().trim()
                if (!code.matches(Regex("[0-9]{6}"))) { editText.error = "Enter all six digits"; return@setOnClickListener }
                // Closed before the request, so the outcome is reported on the main screen. A
                // failure leaves no dialog open, and the toast tells the user to start again.
                dialog.dismiss()
                setBusy(true, "Verifying email and creating account…")
                executor.execute {
                    val result = PulseApi.verifyRegistrationOtp(e, code)
                    runOnUiThread {
                        setBusy(false, "")
                        result.onSuccess { login ->
                            TokenStore(this).save(login.token, login.user.id, login.user.username, login.user.profilePictureUrl)
                            openMain()
                        }.onFailure {
                            status.text = it.message ?: "Verification failed"
                            Toast.makeText(this, "Registration was not completed. You can start again.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Item index 0 maps to user-ID recovery and index 1 to password reset.
     */
    private fun showRecoveryChoice() {
        AlertDialog.Builder(this)
            .setTitle("Account recovery")
            .setItems(arrayOf("Recover User ID", "Reset password")) { _, which ->
                showRecoveryEmail(which == 1)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * One email dialog serves both recovery paths; resetPassword picks the title, the PulseApi
     * call, and what happens on success.
     */
    private fun showRecoveryEmail(resetPassword: Boolean) {
        val email = EditText(this).apply {
            hint = "Registered email address"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            setPadding(28, 20, 28, 20)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (resetPassword) "Reset password" else "Recover User ID")
            .setMessage("Enter the verified email address registered with 4C Pulse.")
            .setView(email)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Continue", null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val address = email.text.toString().trim()
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    email.error = "Enter a valid email address"
                    return@setOnClickListener
                }
                // Re-enabled once the result arrives, whatever it is. A failure is shown as the
                // field error, and the dialog stays open for another try.
                button.isEnabled = false
                executor.execute {
                    // Both calls give a message string on success. For a reset it becomes the
                    // first line of the next dialog; for ID recovery it is shown in a simple
                    // alert.
                    val result = if (resetPassword) PulseApi.requestPasswordResetOtp(address) else PulseApi.recoverUsername(address)
                    runOnUiThread {
                        button.isEnabled = true
                        result.onSuccess { message ->
                            dialog.dismiss()
                            if (resetPassword) showPasswordResetDialog(address, message)
                            else AlertDialog.Builder(this).setTitle("Check your email").setMessage(message).setPositiveButton("OK", null).show()
                        }.onFailure { email.error = it.message ?: "Request failed" }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * The second step of the reset: it takes the address that already got a code and the server's
     * message, and sends the code with the new password.
     */
    private fun showPasswordResetDialog(address: String, message: String) {
        val code = EditText(this).apply {
            hint = "6-digit email code"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        val password = EditText(this).apply {
            hint = "New password (8–128 characters)"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // This local status shadows the activity's status field, so messages here stay inside the
        // dialog rather than going to the main screen.
        val status = TextView(this).apply { text = message; setPadding(0, 8, 0, 12) }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 12, 28, 8)
            addView(status)
            addView(code)
            addView(password)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Verify and reset password")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset password", null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val enteredCode = code.text.toString().trim()
                val newPassword = password.text.toString()
                if (!enteredCode.matches(Regex("[0-9]{6}"))) {
                    code.error = "Enter all six digits"
                    return@setOnClickListener
                }
                // The upper bound of 128 applies only here; registration checks only the minimum
                // of 8.
                if (newPassword.length !in 8..128) {
                    password.error = "Use 8–128 characters"
                    return@setOnClickListener
                }
                button.isEnabled = false
                executor.execute {
                    val result = PulseApi.resetPassword(address, enteredCode, newPassword)
                    runOnUiThread {
                        button.isEnabled = true
                        result.onSuccess { success ->
                            dialog.dismiss()
                            AlertDialog.Builder(this).setTitle("Password updated").setMessage(success).setPositiveButton("OK", null).show()
                        }.onFailure { status.text = it.message ?: "Reset failed. Try again." }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Passing busy = true disables sign-in and registration and shows text; the recovery button is
     * not touched.
     */
    private fun setBusy(busy: Boolean, text: String) {
        loginButton.isEnabled = !busy
        registerButton.isEnabled = !busy
        status.text = text
    }

    /**
     * finish() removes this screen from the back stack, so Back from MainActivity does not return
     * to the login form.
     */
    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * shutdownNow drops queued requests and interrupts the running one, so no new work starts for
     * a destroyed activity.
     */
    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
