/*
 * Robolectric tests that drive LoginActivity through its dialogs against the test server from
 * ServerTest: registration with an emailed code, refused names and codes, sign-in, user-id
 * recovery, password reset, and skipping the login screen when a session is stored. The helpers
 * fill the dialogs, and each test reads the real code from the server's mail and checks the result
 * through TokenStore or the next started activity.
 */
package com.example.messengerui

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountsTest : ServerTest() {
    /**
     * The controller is only built here. Each test calls setup() after it has seeded the server,
     * so the activity starts with that data in place.
     */
    private val login = Robolectric.buildActivity(LoginActivity::class.java)
    private val screen get() = login.get().window.decorView

    /**
     * Returns false while no activity has been started yet, so it can be polled inside waitFor.
     */
    private fun opensMain() = shadowOf(login.get()).nextStartedActivity?.component?.className == MainActivity::class.java.name

    /**
     * Fills every registration field but leaves the dialog unconfirmed, so callers can confirm it
     * or check its messages first. The password and phone number are fixed and meet the field
     * hints.
     */
    private fun registrationDialog(username: String, email: String): AlertDialog {
        screen.button("Create account · Email verification").performClick()
        val dialog = latestDialog()
        val view = dialog.window!!.decorView
        view.field("Username (3–32 characters)").setText(username)
        view.field("Password (at least 8 characters)").setText("password123")
        view.field("Email address").setText(email)
        view.field("Phone number (without country code)").setText("2025550123")
        return dialog
    }

    /**
     * The first dialog is the chooser list. In these tests item 0 recovers the user id and item 1
     * resets the password. Picking an item opens the email form, which is then the latest dialog.
     */
    private fun recovery(item: Int, email: String) {
        screen.button("Forgot User ID / Password?").performClick()
        latestDialog().listView.performItemClick(null, item, 0)
        val dialog = latestDialog()
        dialog.window!!.decorView.field("Registered email address").setText(email)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun createAccountWithEmailCode() {
        login.setup()
        registrationDialog("dana", "dana@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val otp = waitForDialog("Enter the code sent to dana@example.com")
        // The code is taken from the server's latest mail to that address, so it is always the
        // current one.
        otp.window!!.decorView.field("6-digit code").setText(server.latestCode("dana@example.com"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("MainActivity") { opensMain() }
        assertTrue(TokenStore(context).isLoggedIn())
    }

    @Test
    fun takenNamesAndWrongCodesAreRefused() {
        // The stored name is "erin" but the form types "Erin", so the availability check and the
        // server both refuse names that differ only in case.
        server.createUser("erin", "password123", "erin@example.com")
        login.setup()
        val dialog = registrationDialog("Erin", "new@example.com")
        val view = dialog.window!!.decorView
        // The availability check runs once the field has rested for 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        waitFor("availability") { view.hasText("Username already exists") }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After a refusal the dialog stays open and shows both the server's message and the
        // availability hint, so the same form can be edited and sent again.
        waitFor("the server's refusal") { view.hasText("Username is already registered") }
        assertTrue(view.hasText("Please check username availability"))

        view.field("Username (3–32 characters)").setText("frank")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val otp = waitForDialog("Enter the code sent to new@example.com")
        // Picks a code that cannot match: if the real code is 000000 it sends 111111, otherwise
        // 000000.
        val wrong = if (server.latestCode("new@example.com") == "000000") "111111" else "000000"
        otp.window!!.decorView.field("6-digit code").setText(wrong)
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The refusal is shown on the login screen, not in the code dialog.
        waitFor("the refused code") { screen.hasText("Invalid verification code") }

        // The right code is refused too once its five minutes are over.
        registrationDialog("frank", "new@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val again = waitForDialog("Enter the code sent to new@example.com")
        // Six minutes ahead (now + 360000 ms) is past the code's five-minute life. The server
        // clock is pinned to that instant.
        val later = System.currentTimeMillis() + 6 * 60_000
        server.clock = { later }
        again.window!!.decorView.field("6-digit code").setText(server.latestCode("new@example.com"))
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the expired code") { screen.hasText("Verification code expired. Start again.") }
        assertFalse(TokenStore(context).isLoggedIn())
    }

    @Test
    fun signIn() {
        server.createUser("grace", "password123", "grace@example.com")
        login.setup()
        // "gr" has 2 characters, below the minimum of 3, so the local check rejects it without any
        // request and the message is there at once.
        screen.field("Username").setText("gr")
        screen.field("Password").setText("password123")
        screen.button("Sign in").performClick()
        assertTrue(screen.hasText("Username must be 3+ characters and password 8+ characters."))

        screen.field("Username").setText("grace")
        screen.field("Password").setText("wrong-password")
        screen.button("Sign in").performClick()
        waitFor("the server's message") { screen.hasText("Invalid username or password") }

        screen.field("Password").setText("password123")
        screen.button("Sign in").performClick()
        waitFor("MainActivity") { opensMain() }
        assertTrue(TokenStore(context).isLoggedIn())
    }

    @Test
    fun recoverUserId() {
        server.createUser("heidi", "password123", "heidi@example.com")
        login.setup()
        recovery(0, "heidi@example.com")
        waitForDialog("If that email is registered, your User ID has been sent to it.")
        // The user id is mailed, so the last outgoing mail must contain the username.
        assertTrue(server.outbox.last().body.contains("heidi"))
    }

    @Test
    fun resetPassword() {
        server.createUser("ivan", "old-password", "ivan@example.com")
        login.setup()
        recovery(1, "ivan@example.com")
        val dialog = waitForDialog("If that email is registered, a six-digit code has been sent to it.")
        val view = dialog.window!!.decorView
        view.field("6-digit email code").setText(server.latestCode("ivan@example.com"))
        // "new-password" has 12 characters, inside the 8–128 range.
        view.field("New password (8–128 characters)").setText("new-password")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDialog("Password updated. Sign in with your new password.")
        // After the reset the old password gets the same message as any wrong password.
        assertEquals("Invalid username or password", PulseApi.login("ivan", "old-password").exceptionOrNull()?.message)
        assertTrue(PulseApi.login("ivan", "new-password").isSuccess)
    }

    @Test
    fun storedSessionOpensMainAtOnce() {
        // The session is stored before the activity exists, so setup() alone must start
        // MainActivity and finish the login screen, without any waiting.
        signIn("judy")
        login.setup()
        assertTrue(opensMain())
        assertTrue(login.get().isFinishing)
    }
}
