package com.example.chatapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val emailEditText = findViewById<EditText>(R.id.emailEditText)
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        val serverAddressEditText = findViewById<EditText>(R.id.serverAddressEditText)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        var serverAddress = sharedPreferences.getString("serverAddress", null)
        if (serverAddress.isNullOrEmpty()) {
            Log.d("Login_screen", "Saved server address is null or empty")
        } else {
            serverAddressEditText.setText(serverAddress)
            var token = sharedPreferences.getString("token", null)
            if (token != null) {

                // This address comes from preferences and is not rechecked against the pattern
                // used in login(); it holds whatever login() stored.
                var urlString = "https://" + serverAddress + "/api/users/me"
                // Lakukan operasi asynchronous dalam Coroutine
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d("Login_screen", "Url: $urlString")
                    try {
                        val response = callApi(urlString, token)
                        Log.d("Login_screen", "Response: $response")
                        // Null covers both a non-200 status and any exception in callApi, so the
                        // two cases cannot be told apart here.
                        if (response != null) {
                            // Parsing response jika dalam format JSON
                            val jsonResponse = JSONObject(response)
                            // getString throws if "userId" is missing, and the catch below then
                            // keeps the user on the login screen.
                            val userId = jsonResponse.getString("userId")
                            Log.d("Login_screen", "User ID: $userId")

                            // Token valid, maka intent ke MessagesActivity
                            val intent = Intent(this@MainActivity, MessagesActivity::class.java)
                            // Runs on the IO dispatcher rather than the main thread.
                            startActivity(intent)
                            finish() // Tutup MainActivity agar tidak bisa kembali ke login saat tombol back ditekan
                        } else {
                            // Token tidak valid atau terjadi error
                            Log.d("Login_screen", "Invalid token or error in API call")
                        }
                    } catch (e: Exception) {
                        Log.e("Login_screen", "Error: ${e.message}")
                    }

                }
            } else {
                Log.d("Login_screen", "Token is null")
            }
        }


        loginButton.setOnClickListener {
            val email = emailEditText.text.toString()
            val password = passwordEditText.text.toString()




            // Check if input is empty
            if (email.isNotEmpty() && password.isNotEmpty()) {
                login(email, password)
            } else {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun login(email: String, password: String) {
        // The field is read at click time, not from the value shown at startup, so an edited
        // address is used.
        val serverAddressEditText = findViewById<EditText>(R.id.serverAddressEditText)
        val serverAddress: String = serverAddressEditText.text.toString()
        // Already on the main thread here, so runOnUiThread runs the toast at once.
        if (serverAddress.isEmpty()) {
            runOnUiThread {
                Toast.makeText(this, "Please enter the server address", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Validate the server address format
        if (!serverAddress.matches("^[a-zA-Z0-9.-]+$".toRegex())) {
            runOnUiThread {
                Toast.makeText(this, "Invalid server address", Toast.LENGTH_SHORT).show()
            }
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Api endpoint
                val url = URL("https://$serverAddress/api/users/login")

                // Create a connection
                val connection = url.openConnection() as HttpURLConnection
                // Post method
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                // Required for HttpURLConnection to allow a request body.
                connection.doOutput = true

                // Create Body Json
                val jsonInputString = JSONObject()
                    .put("email", email)
                    .put("password", password)
                    .toString()

                // Write Json to body request
                val os = OutputStreamWriter(connection.outputStream)
                os.write(jsonInputString)
                // Closing the writer ends the body; reading responseCode afterwards is what sends
                // the request.
                os.close()

                // host reponse status
                val responseCode = connection.responseCode

                // The body is read and parsed here on the IO thread, inside the try, so a bad
                // answer is shown as an error; only the preference writes run on the main thread.
                val token = if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    val response = connection.inputStream.bufferedReader().use { it.readText() }

                    // Parsing response using JSONObject
                    val jsonResponse = JSONObject(response)

                    // Get the token
                    jsonResponse.getString("token")
                } else null
                connection.disconnect()

                runOnUiThread {
                    // Check response success status request
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Save the receive data to sharedpreferences
                        val sharedPreferences: SharedPreferences =
                            this@MainActivity.getSharedPreferences(
                                "MyPrefs",
                                Context.MODE_PRIVATE
                            )
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        // The address is saved only after a 200 response, so the startup token
                        // check is never attempted against an address that has not logged in.
                        editor.putString("serverAddress", serverAddress)
                        editor.apply()
                        // Each apply() queues an asynchronous write; both keys end up stored, but
                        // the token write is queued separately from the address write.
                        editor.putString("token", token)
                        editor.apply()

                        // Navigate to the Main screen
                        val intent = Intent(this@MainActivity, MessagesActivity::class.java)
                        startActivity(intent)
                        finish() // Close the Login activity, so it can't be accessed again by back press
                    } else {
                        // Any status other than 200, including other 2xx codes, is reported as a
                        // failure.
                        Toast.makeText(
                            this@MainActivity,
                            "Login failed: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Show error
                runOnUiThread {
                    // For an exception with no message this shows "Error: null".
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    // Fungsi untuk melakukan API call menggunakan HttpURLConnection
    suspend fun callApi(urlString: String, token: String): String? = withContext(Dispatchers.IO) {
        var urlConnection: HttpURLConnection? = null
        return@withContext try {
            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.apply {
                requestMethod = "GET" // Bisa diganti sesuai kebutuhan (GET, POST, dll)
                setRequestProperty("Authorization", "Bearer $token") // Tambahkan token ke header
            }
            // The explicit connect() is optional, since reading responseCode connects on its own.
            urlConnection.connect()

            // Cek response code dari API
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = BufferedReader(InputStreamReader(urlConnection.inputStream)).use { it.readText() }
                Log.d("Login_screen", "Response in callAPI: $response")
                return@withContext response // Mengembalikan response dari API
            } else {
                return@withContext null // Error code terjadi
            }
        } catch (e: Exception) {
            return@withContext null
        } finally {
            // Runs on every path, including after the early returns inside try.
            urlConnection?.disconnect()
        }
    }
}
