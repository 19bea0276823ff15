/*
 * Shows a chat screen: a drawer lists the user's chats fetched over HTTPS, and choosing one loads
 * that chat's history into a RecyclerView, joins the chat on a Socket.IO connection and sets the
 * send button to emit new messages over the socket. Server address and bearer token are read from
 * the "MyPrefs" shared preferences on every call. Each HTTP fetch runs in its own IO-dispatcher
 * coroutine through callApi and moves to the main thread only for view and toast work. Incoming
 * "newMessage" events are appended to the adapter, with sender names looked up in userList, which
 * fetchUserList fills asynchronously.
 */
package com.example.chatapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.socket.client.IO
import io.socket.client.Socket
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * onCreate builds the adapter, socket and click listeners that every other method here depends on,
 * so it must run before any of them.
 */
class MessagesActivity : AppCompatActivity() {

    private lateinit var messagesRecyclerView: RecyclerView
    private lateinit var messagesAdapter: MessagesAdapter
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var sidebarListView: ListView

    /**
     * Replaced as a whole list by fetchUserList on an IO thread, then read by the socket handler
     * and parseMessages to turn ids into usernames.
     */
    private var userList: List<User> = emptyList()
    /**
     * Assigned only when a server address is saved and socket construction does not throw, which
     * is why onDestroy checks isInitialized.
     */
    private lateinit var socket : Socket
    /**
     * Set by fetchChats before the sidebar adapter is built from it, so a sidebar position is also
     * an index into this list.
     */
    private lateinit var chatList: List<Chat>

    /**
     * Holds the resolved display name, not the sender id, so a name lookup that failed earlier
     * stays "Unknown" in the list.
     */
    data class Message(val username: String, val message: String)
    /**
     * name is the sidebar label; chatId goes into the history URL, the joinChat emit and the
     * outgoing message payload.
     */
    data class Chat(val name: String, val chatId: String)
    /**
     * id is matched against the "user_id" field of incoming and historical messages.
     */
    data class User(val id: String, val username: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        // Initialize RecyclerView
        messagesRecyclerView = findViewById(R.id.messagesRecyclerView)
        // Starting with an empty adapter gives socket events and history loads a target before any
        // chat is chosen.
        messagesAdapter = MessagesAdapter(mutableListOf<Message>()) // Initialize with an empty list
        messagesRecyclerView.adapter = messagesAdapter // Set the adapter to the RecyclerView
        messagesRecyclerView.layoutManager = LinearLayoutManager(this)

        // Initialize Drawer Layout and Sidebar
        drawerLayout = findViewById(R.id.drawerLayout)
        sidebarListView = findViewById(R.id.sidebarListView)

        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val savedAddress = sharedPreferences.getString("serverAddress", null)

        if (!savedAddress.isNullOrEmpty()) {
            try {
                val token = sharedPreferences.getString("token", null) // fetch stored token
                val opts = IO.Options()
                // forceNew makes socket.io-client open a new manager instead of reusing one cached
                // for the same URL.
                opts.forceNew = true
                // Connection timeout in milliseconds.
                opts.timeout = 10000 // Set a timeout of 10 seconds
                // The token may be null here when none is stored; it is sent as-is in the
                // handshake auth map.
                opts.auth = mapOf("token" to token)
                opts.path = "/socket.io/"
                socket = IO.socket("https://$savedAddress", opts)
                socket.connect()

                socket.on("newMessage") { args ->
                    if (args.isNotEmpty()) {
                        // The first argument must be a JSON object; getString throws if "user_id"
                        // or "message" is missing.
                        val data = args[0] as JSONObject
                        Log.d("SOCKET", "Received message: $data")
                        val userId = data.getString("user_id")
                        // This runs on the socket's thread, not the UI thread, and reads userList,
                        // which stays empty until fetchUserList assigns it. Only the adapter update
                        // and scroll are posted to the UI thread.
                        val username = userList.find { it.id == userId }?.username ?: "Unknown"
                        val message = data.getString("message")
                        // Adapter and RecyclerView changes must happen on the UI thread, while
                        // this handler runs on the socket's thread.
                        runOnUiThread {
                            val newMessage = Message(username = username, message = message)
                            messagesAdapter.addMessage(newMessage)
                            // The new item is last, so with 5 items after the add the list scrolls
                            // to position 4.
                            messagesRecyclerView.scrollToPosition(messagesAdapter.itemCount - 1)
                        }
                    }
                }
            } catch (e: Exception) {
                // If anything here throws, socket stays uninitialized and the screen still loads
                // without live messages.
                e.printStackTrace()
            }
        }

        // Set up Toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Set up ActionBarDrawerToggle
        val toggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        drawerLayout.addDrawerListener(toggle)
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState()

        // Initialize the DrawerLayout
        drawerLayout = findViewById(R.id.drawerLayout)

        val logoutButton: Button = findViewById(R.id.logoutButton)
        val context : Context = this

        // Handle logout button click
        logoutButton.setOnClickListener {
            // Clear token from SharedPreferences
            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            with(sharedPreferences.edit()) {
                // Only the token is removed; the saved server address stays for the next login.
                remove("token")
                apply()
            }

            Toast.makeText(context, "Logged out successfully", Toast.LENGTH_SHORT).show()

            // Navigate to the login screen
            startActivity(Intent(context, MainActivity::class.java))
            // Finishing removes this screen from the back stack, so Back from the login screen
            // does not return here.
            finish()
        }

        // The sidebar has no adapter until fetchChats assigns chatList, so a click can only arrive
        // once chatList is set.
        sidebarListView.setOnItemClickListener { parent, view, position, id ->
            val selectedChat = chatList[position]
            Log.d("API_RESPONSE", "Selected Chat: $selectedChat")
            // The history load runs asynchronously, so joinChat is emitted before the history
            // arrives.
            fetchMessagesForChat(selectedChat.chatId)
            drawerLayout.closeDrawers()
            socket.emit("joinChat", selectedChat.chatId)
            // This scroll runs before the new history is loaded; fetchMessagesForChat scrolls
            // again once it has updated the list.
            messagesRecyclerView.post {
                if (messagesAdapter != null) {
                    messagesRecyclerView.scrollToPosition(messagesAdapter.itemCount - 1)
                }
            }
        }

        // Both fetches start their own coroutines with no ordering between them.
        fetchUserList()
        // onResume also calls fetchChats, so on first start the chat list is requested twice.
        fetchChats()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the sidebar each time the screen returns to the foreground.
        fetchChats()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::socket.isInitialized) {
            // Removing the listener before disconnecting stops further events from reaching this
            // activity's views after it is destroyed.
            socket.off("newMessage")
            socket.disconnect()
        }
    }

    /**
     * Sends the text through the REST endpoint rather than the socket; the request body carries
     * only the "message" field.
     */
    private fun sendMessageToChat(message: String) {
        val token = getTokenFromSharedPreferences()
        if (!token.isNullOrEmpty()) {
            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val savedAddress = sharedPreferences.getString("serverAddress", null)
            if (!savedAddress.isNullOrEmpty()) {
                val apiUrl = "https://$savedAddress/api/chat/send"
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val url = URL(apiUrl)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Authorization", "Bearer $token")
                        connection.doOutput = true

                        val jsonInputString = JSONObject().put("message", message).toString()
                        connection.outputStream.write(jsonInputString.toByteArray())

                        // Reading responseCode sends the request and waits for the status; only
                        // 200 counts as success, and any other code shows the failure toast.
                        val responseCode = connection.responseCode
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MessagesActivity, "Message sent", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MessagesActivity, "Failed to send message", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MessagesActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, "Token not found. Please log in again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads the chat list and rebuilds the sidebar adapter from it; a missing token shows a toast,
     * while a missing address is only logged.
     */
    private fun fetchChats() {
        val token = getTokenFromSharedPreferences()
        if (!token.isNullOrEmpty()) {
            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val savedAddress = sharedPreferences.getString("serverAddress", null)
            if (!savedAddress.isNullOrEmpty()) {
                val apiUrl = "https://$savedAddress/api/chat/previous"
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = callApi(apiUrl, token)
                        Log.d("API_RESPONSE", "Response: $response")
                        if (!response.isNullOrEmpty()) {
                            // Assigned on the IO thread before switching to Main, so the adapter
                            // below and later item clicks see the same list.
                            chatList = parseChats(response)
                            withContext(Dispatchers.Main) {
                                if (chatList.isNotEmpty()) {
                                    Log.d("API_RESPONSE", "Chat List: $chatList")
                                    // Labels are taken in chatList order, which keeps sidebar
                                    // positions aligned with chatList indexes.
                                    sidebarListView.adapter = ArrayAdapter(
                                        this@MessagesActivity,
                                        android.R.layout.simple_list_item_1,
                                        chatList.map { it.name }
                                    )
                                } else {
                                    // Reached when the body parsed but gave no usable chats, for
                                    // example an empty "chats" array.
                                    Toast.makeText(this@MessagesActivity, "No messages found", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MessagesActivity, "Failed to fetch chats", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MessagesActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Log.d("API_RESPONSE", "Saved server address is null or empty")
            }
        } else {
            Toast.makeText(this, "Token not found. Please log in again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads one chat's history, replaces the list with it and rebinds the send button to this
     * chatId.
     */
    private fun fetchMessagesForChat(chatId: String) {
        val token = getTokenFromSharedPreferences()
        if (!token.isNullOrEmpty()) {
            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val savedAddress = sharedPreferences.getString("serverAddress", null)
            if (!savedAddress.isNullOrEmpty()) {
                // chatId is appended to the query string without encoding.
                val apiUrl = "https://$savedAddress/api/chat/messages?chatId=$chatId"
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = callApi(apiUrl, token)
                        // A failed request or empty body gives null here and ends the load with a
                        // toast; the message list and send button are left as they were.
                        if (response.isNullOrEmpty()) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MessagesActivity, "Failed to fetch messages", Toast.LENGTH_SHORT).show()
                            }
                            return@launch
                        }
                        val messages = parseMessages(response)
                        withContext(Dispatchers.Main) {
                            // Replaces the adapter contents with the loaded history, so messages
                            // appended earlier by the socket handler are dropped from the list.
                            updateMessagesRecyclerView(messages)
                            messagesRecyclerView.post {
                                if (messagesAdapter != null) {
                                    messagesRecyclerView.scrollToPosition(messagesAdapter.itemCount - 1)
                                }
                            }
                            val sendMessageButton: Button = findViewById(R.id.sendMessageButton)
                            val context : Context = this@MessagesActivity
                            // The listener is replaced on every successful load, and its closure
                            // captures this chatId, so sends go to the most recently loaded chat.
                            sendMessageButton.setOnClickListener {
                                val messageInputEditText: EditText = findViewById(R.id.messageInputEditText)
                                val message = messageInputEditText.text.toString().trim()

                                if (message.isNotEmpty()) {
                                    // Create a JSON object with the message data
                                    val messageData = JSONObject().apply {
                                        put("message", message)
                                        put("chat_id", chatId)
                                        // The token is read again at click time rather than
                                        // reusing the one captured when the load began.
                                        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                                        val token = sharedPreferences.getString("token", null)
                                        // With org.json, putting a null value removes the key, so
                                        // a missing token leaves "token" out of the payload.
                                        put("token", token)
                                    }

                                    Log.d("SOCKET", "Sending message: $messageData")

                                    // Emit the message via socket
                                    socket.emit("sendMessage", messageData)

                                    // Clear the input field
                                    messageInputEditText.text.clear()
                                } else {
                                    Toast.makeText(context, "Message cannot be empty", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MessagesActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, "Token not found. Please log in again.", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Returns an empty list for a null or empty body, and whatever was parsed before an exception
     * if parsing fails partway.
     */
    private fun parseMessages(responseBody: String?): List<Message> {
        val messages = mutableListOf<Message>()
        try {
            if (responseBody.isNullOrEmpty()) {
                Log.d("API_RESPONSE", "Response body is null or empty")
                return messages
            }

            // Wrapping the body in brackets makes the response object element 0, e.g.
            // {"messages":[...]} becomes [{"messages":[...]}]; a missing "messages" key throws and
            // is caught below.
            val jsonArray = JSONArray("[$responseBody]")
            val messagesArray = jsonArray.getJSONObject(0).getJSONArray("messages")
            for (i in 0 until messagesArray.length()) {
                val messageObject = messagesArray.getJSONObject(i)
                val userId = messageObject.optString("user_id", "none")
                // userList is filled by fetchUserList on a background coroutine and is empty until
                // then. Unknown ids, including the "none" default, are shown as "Unknown".
                val username = userList.find { it.id == userId }?.username ?: "Unknown"
                val message = messageObject.optString("message", "")
                // Entries with a missing or empty "message" are dropped.
                if (message.isNotEmpty()) {
                    messages.add(Message(username = username, message = message))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return messages
    }

    /**
     * The first branch runs only if onCreate has not yet created the adapter; either way the list
     * is copied into a new mutable list.
     */
    internal fun updateMessagesRecyclerView(messages: List<Message>) {
        if (!::messagesAdapter.isInitialized) {
            messagesAdapter = MessagesAdapter(messages.toMutableList())
            messagesRecyclerView.adapter = messagesAdapter
        } else {
            messagesAdapter.updateData(messages.toMutableList())
        }
    }

    private fun getTokenFromSharedPreferences(): String? {
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // Returns null when no token is stored, which every caller treats like an empty token.
        return sharedPreferences.getString("token", null)
    }

    /**
     * Returns chats from a body shaped like {"chats":[...]}, using the same bracket wrapping as
     * parseMessages, and an empty or partial list on error.
     */
    private fun parseChats(responseBody: String?): List<Chat> {
        val chats = mutableListOf<Chat>()
        try {
            if (responseBody.isNullOrEmpty()) {
                Log.d("API_RESPONSE", "Response body is null or empty")
                return chats
            }

            val jsonArray = JSONArray("[$responseBody]")
            val chatsArray = jsonArray.getJSONObject(0).getJSONArray("chats")
            Log.d("API_RESPONSE", "Chats Array: $chatsArray")
            for (i in 0 until chatsArray.length()) {
                val chatObject = chatsArray.getJSONObject(i)
                // When "name" is absent, "members" is used as the label instead.
                val name = chatObject.optString("name", chatObject.optString("members", ""))
                val members = chatObject.optString("members", "")
                val chatId = chatObject.optString("chat_id", "")
                if (name.isNotEmpty()) {
                    // A name of "none" is replaced by the members string and, unlike the branch
                    // below, is added even when chat_id is empty; e.g.
                    // {"name":"none","members":"a, b","chat_id":"7"} gives Chat("a, b", "7").
                    if (name == "none") {
                        chats.add(Chat(name = members, chatId = chatId))
                    } else if (name.isNotEmpty() && chatId.isNotEmpty()) {
                        chats.add(Chat(name = name, chatId = chatId))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return chats
    }


    /**
     * Fills userList for name lookups; it updates no views, so names already shown as "Unknown"
     * stay that way after it finishes.
     */
    private fun fetchUserList() {
        val token = getTokenFromSharedPreferences()
        if (!token.isNullOrEmpty()) {
            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val savedAddress = sharedPreferences.getString("serverAddress", null)
            if (!savedAddress.isNullOrEmpty()) {
                val apiUrl = "https://$savedAddress/api/users"
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val response = callApi(apiUrl, token)
                        if (!response.isNullOrEmpty()) {
                            // Assigned from the IO thread while the socket thread and other
                            // coroutines may read it.
                            userList = parseUserList(response)
                            Log.d("USER_LIST", "Fetched User List: $userList")
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(this@MessagesActivity, "Failed to fetch user list", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MessagesActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, "Token not found. Please log in again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike the other parsers, expects the body to be a top-level JSON array of user objects.
     */
    private fun parseUserList(responseBody: String?): List<User> {
        val users = mutableListOf<User>()
        try {
            if (responseBody.isNullOrEmpty()) {
                return users
            }

            val jsonArray = JSONArray(responseBody)
            Log.d("USER_LIST", "User Array: $jsonArray")
            for (i in 0 until jsonArray.length()) {
                val userObject = jsonArray.getJSONObject(i)
                val id = userObject.optString("id", "")
                val username = userObject.optString("username", "")
                // Users missing either id or username are skipped, so their messages show as
                // "Unknown".
                if (id.isNotEmpty() && username.isNotEmpty()) {
                    users.add(User(id = id, username = username))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return users
    }

    /**
     * Performs an authenticated GET and returns the whole body only for status 200; any other
     * status or any exception gives null, so callers cannot tell a network error from a refusal.
     */
    private suspend fun callApi(urlString: String, token: String): String? {
        // Switching to IO here keeps the blocking network call off the main thread even if a
        // caller runs on another dispatcher.
        return withContext(Dispatchers.IO) {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("Authorization", "Bearer $token")
                urlConnection.connect()

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    // use closes the reader after readText loads the full body into memory; this
                    // value becomes the result of the try.
                    bufferedReader.use { it.readText() }
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            } finally {
                // Runs on success, non-200 and exception paths alike, releasing the connection
                // whatever the outcome.
                urlConnection?.disconnect()
            }
        }
    }
}
