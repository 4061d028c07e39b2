package com.example.messengerui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here: a short Robolectric launch of LoginActivity against the server
 * replacement, signing in a new account and printing what each screen shows. Not part of the test
 * run; start it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : ServerTest() {
    @Test
    fun start() {
        server.createUser("demo", "password123", "demo@example.com")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show("Login screen", login.window.decorView)
        login.window.decorView.field("Username").setText("demo")
        login.window.decorView.field("Password").setText("password123")
        login.window.decorView.button("Sign in").performClick()
        waitFor("sign-in") { shadowOf(login).nextStartedActivity != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the socket") { main.get().findViewById<TextView>(R.id.connectionStatus).text.toString() == "Connected" }
        show("Main screen", main.get().window.decorView)
        main.destroy()
    }

    private fun show(title: String, root: View) {
        println("== $title ==")
        root.views().filter { it.isShown }.forEach { view ->
            when (view) {
                is EditText -> println("[${view.hint}] ${view.text}")
                is Button -> println("(${view.text})")
                is TextView -> if (view.text.isNotBlank()) println(view.text)
            }
        }
    }
}
