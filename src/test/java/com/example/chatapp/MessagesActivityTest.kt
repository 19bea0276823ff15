/*
 * Exercises the chat screen end to end against the test server. Each test saves a session in
 * preferences and builds the activity under Robolectric. Helpers then wait on view state: the
 * sidebar adapter being set, the send button gaining a listener, or a row appearing, because
 * chats, history and socket messages all arrive asynchronously. Messages are compared as "sender:
 * text" strings read from the RecyclerView's rows. Each test adds System.nanoTime() to its text,
 * so it cannot match a message left on the server by an earlier run.
 */
package com.example.chatapp

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {

    /**
     * Lazy, so a login request is made only by tests that use this token, and at most once per
     * test instance.
     */
    private val aliceToken by lazy { ChatServer.login("alice@example.com", "alice123") }
    private val bobToken by lazy { ChatServer.login("bob@example.com", "bob123") }

    /** Alice's chat screen, once its chat list has loaded. */
    private fun openAsAlice(): ActivityController<MessagesActivity> {
        ChatServer.saveSession(aliceToken)
        val screen = Robolectric.buildActivity(MessagesActivity::class.java).setup()
        screen.get().waitForChats()
        return screen
    }

    private fun MessagesActivity.waitForChats() = ChatServer.waitUntil { findViewById<ListView>(R.id.sidebarListView).adapter != null }

    private fun MessagesActivity.chatNames(): List<String> {
        val adapter = findViewById<ListView>(R.id.sidebarListView).adapter
        // Relies on each sidebar item's toString giving the chat's display name.
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    /** Taps the chat's row and waits until its history has loaded and the send button is bound. */
    private fun MessagesActivity.openChat(name: String) {
        findViewById<ListView>(R.id.sidebarListView).performItemClick(null, chatNames().indexOf(name), 0)
        ChatServer.waitUntil { findViewById<Button>(R.id.sendMessageButton).hasOnClickListeners() }
    }

    /** The rows on screen, as "sender: text". */
    private fun MessagesActivity.shownMessages(): List<String> {
        val list = findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Reads only rows laid out as children, so a message scrolled out of view would not count
        // as shown.
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.usernameTextView).text.toString() + ": " +
                row.findViewById<TextView>(R.id.messageTextView).text
        }
    }

    private fun MessagesActivity.send(text: String) {
        findViewById<EditText>(R.id.messageInputEditText).setText(text)
        findViewById<Button>(R.id.sendMessageButton).performClick()
    }

    private fun MessagesActivity.waitToShow(message: String) = ChatServer.waitUntil { message in shownMessages() }

    /** Opens the chat and waits for Alice's own message to come back, which shows that her socket has joined its room. */
    private fun MessagesActivity.joinChat(name: String) {
        openChat(name)
        val own = "joined ${System.nanoTime()}"
        send(own)
        waitToShow("alice: $own")
    }

    @Test
    fun withoutATokenAsksToLogInAgain() {
        Robolectric.buildActivity(MessagesActivity::class.java).setup()
        assertEquals("Token not found. Please log in again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chatListNamesEachChatAndAnUnnamedOneByItsMembers() {
        assertEquals(listOf("General", "alice, bob"), openAsAlice().get().chatNames())
    }

    @Test
    fun openingAChatShowsItsHistoryWithTheSendersNames() {
        val text = "history ${System.nanoTime()}"
        // Sending from the other account before the screen opens puts the message into the chat's
        // stored history. The row must therefore come from loading that history, not from the live
        // socket.
        ChatServer.sendAs(bobToken, "2", text)
        val activity = openAsAlice().get()
        activity.openChat("alice, bob")
        activity.waitToShow("bob: $text")
    }

    @Test
    fun aChatOpenedAfterTheUserListFailedStillShowsItsHistory() {
        val text = "unnamed ${System.nanoTime()}"
        ChatServer.sendAs(bobToken, "2", text)
        ChatServer.saveSession("expired")
        // Stopping after create lets the user-list request fail with the bad token before the rest
        // of the lifecycle runs.
        val screen = Robolectric.buildActivity(MessagesActivity::class.java).create()
        ChatServer.waitUntil { ShadowToast.showedToast("Failed to fetch user list") }
        // A valid token again by the time the screen resumes, so the chats and the history load.
        ChatServer.saveSession(aliceToken)
        val activity = screen.start().postCreate(null).resume().visible().get()
        activity.waitForChats()
        activity.openChat("alice, bob")
        // With no user list loaded, the history row falls back to the sender name Unknown.
        activity.waitToShow("Unknown: $text")
    }

    @Test
    fun aSentMessageComesBackIntoTheList() {
        val activity = openAsAlice().get()
        activity.openChat("General")
        // An empty input only raises a toast. The later non-empty send clears the field at once,
        // before its echo comes back.
        activity.send("")
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast())
        val text = "sent ${System.nanoTime()}"
        activity.send(text)
        assertEquals("", activity.findViewById<EditText>(R.id.messageInputEditText).text.toString())
        activity.waitToShow("alice: $text")
    }

    @Test
    fun aMessageFromAnotherUserArrivesLive() {
        val activity = openAsAlice().get()
        // Joining first makes sure this socket is in the room. Otherwise the other account's
        // message could be broadcast before the subscription and be missed.
        activity.joinChat("General")
        val text = "live ${System.nanoTime()}"
        ChatServer.sendAs(bobToken, "1", text)
        activity.waitToShow("bob: $text")
    }

    @Test
    fun logoutForgetsTheTokenAndReturnsToLogin() {
        val screen = openAsAlice()
        val activity = screen.get()
        activity.joinChat("General")
        activity.findViewById<Button>(R.id.logoutButton).performClick()
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        assertNull(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("token", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Once the closed screen is destroyed, its socket no longer takes the chat's messages.
        screen.pause().stop().destroy()
        // The adapter is kept from the destroyed activity so its item count can still be read
        // after teardown.
        val messages = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter!!
        val shown = messages.itemCount
        ChatServer.sendAs(bobToken, "1", "after logout ${System.nanoTime()}")
        // The sleep gives a late socket event time to arrive, and idling the main looper then runs
        // any UI update it posted. An unchanged count means nothing was added.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, messages.itemCount)
    }
}
