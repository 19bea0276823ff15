package com.example.chatapp

import android.content.Context
import android.os.Looper
import io.socket.client.IO
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat server stand-in (stubs/chat-server), which the README's test command starts on https://localhost. */
object ChatServer {
    const val ADDRESS = "localhost"

    fun login(email: String, password: String): String {
        val connection = URL("https://$ADDRESS/api/users/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("email", email).put("password", password).toString().toByteArray())
        }
        // Reading inputStream throws on an error status, and getString throws if the body has no
        // token.
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString("token")
    }

    /** Stores a session the way a login does. */
    fun saveSession(token: String) {
        // commit writes before returning, so an activity launched right after reads the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
            .putString("serverAddress", ADDRESS).putString("token", token).commit()
    }

    /** Sends a message over a socket of its own, as another user's app does, and waits for the room's echo. */
    fun sendAs(token: String, chatId: String, text: String) {
        // forceNew opens a connection separate from any socket the app has open in this process.
        val socket = IO.socket("https://$ADDRESS", IO.Options().apply { forceNew = true; auth = mapOf("token" to token) })
        val echoed = CountDownLatch(1)
        // Registered before connecting and emitting, so an echo that arrives at once is not
        // missed.
        socket.on("newMessage") { echoed.countDown() }
        socket.connect()
        socket.emit("joinChat", chatId)
        socket.emit("sendMessage", JSONObject().put("message", text).put("chat_id", chatId).put("token", token))
        // Fails after 10 seconds, naming the text that never came back.
        check(echoed.await(10, TimeUnit.SECONDS)) { "no echo of $text" }
        socket.close()
    }

    /** Runs the main looper, and lets the app's background work go on, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // All waits share this 15-second limit.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Real sleep lets network threads progress; idleFor then advances the paused main
            // looper by 20 ms and runs what they posted.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }
}
