/*
 * Drives the login screen under Robolectric. Each test fills the email, password and server fields
 * and clicks login, or saves a session before launch. It then checks the toast, the stored
 * preferences, the log or the next started activity. Cases that reach the server poll through
 * ChatServer.waitUntil, which idles the main looper, because the reply arrives from background
 * work after the click returns.
 */
package com.example.chatapp

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.logIn(email: String, password: String, address: String) {
        findViewById<EditText>(R.id.emailEditText).setText(email)
        findViewById<EditText>(R.id.passwordEditText).setText(password)
        findViewById<EditText>(R.id.serverAddressEditText).setText(address)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    private fun MainActivity.waitForChatScreen() {
        // Waits only until some activity has been started. The next line then takes it off the
        // queue with nextStartedActivity, so a second check in the same test would find nothing.
        ChatServer.waitUntil { shadowOf(this).peekNextStartedActivity() != null }
        assertEquals(MessagesActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginChecksItsFieldsBeforeCallingTheServer() {
        val activity = launch()
        // Each bad input is rejected during the click itself, so its toast is read with no
        // waiting. The last case shows that an address carrying a path counts as invalid.
        activity.logIn("", "alice123", "localhost")
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        activity.logIn("alice@example.com", "alice123", "")
        assertEquals("Please enter the server address", ShadowToast.getTextOfLatestToast())
        activity.logIn("alice@example.com", "alice123", "localhost/api")
        assertEquals("Invalid server address", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun loginSavesTheSessionAndOpensTheChatScreen() {
        val activity = launch()
        activity.logIn("alice@example.com", "alice123", ChatServer.ADDRESS)
        activity.waitForChatScreen()
        val prefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        assertEquals(ChatServer.ADDRESS, prefs.getString("serverAddress", null))
        assertNotNull(prefs.getString("token", null))
    }

    @Test
    fun loginWithAWrongPasswordShowsTheStatus() {
        val activity = launch()
        activity.logIn("alice@example.com", "wrong", ChatServer.ADDRESS)
        // A refused password must put the HTTP status, here 401, into the toast and must leave the
        // login screen open.
        ChatServer.waitUntil { ShadowToast.getTextOfLatestToast() == "Login failed: 401" }
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun loginToAnUnreachableServerShowsTheError() {
        val activity = launch()
        activity.logIn("alice@example.com", "alice123", "nowhere.invalid")
        ChatServer.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
    }

    @Test
    fun aSavedValidTokenOpensTheChatScreen() {
        // The token comes from a real login, so the screen's startup check of the saved session
        // finds it valid.
        ChatServer.saveSession(ChatServer.login("bob@example.com", "bob123"))
        launch().waitForChatScreen()
    }

    @Test
    fun aSavedUnknownTokenStaysOnLogin() {
        ChatServer.saveSession("not-a-token")
        val activity = launch()
        // The saved address is back in its field as soon as setup returns, while the token's
        // rejection only shows later in the log under Login_screen.
        assertEquals(ChatServer.ADDRESS, activity.findViewById<EditText>(R.id.serverAddressEditText).text.toString())
        ChatServer.waitUntil {
            ShadowLog.getLogsForTag("Login_screen").any { it.msg == "Invalid token or error in API call" }
        }
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
