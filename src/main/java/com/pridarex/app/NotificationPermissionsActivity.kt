/*
 * Asks the user for notification permission, reports the outcome to a server, and then returns
 * control to MainActivity. onCreate reads the stored device id and push token from preferences,
 * and the user token and return address from the launching intent. It then wires two buttons: one
 * goes through askNotificationPermission to the system dialog or the settings page, and the other
 * reports a refusal directly. Every report goes through sendDataToServer, whose callbacks always
 * call closeActivity, so the screen closes only once the request has an answer or fails. Both
 * buttons are disabled as soon as either is pressed.
 */
package com.pridarex.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationPermissionsActivity: AppCompatActivity() {

    /**
     * Replaced in onCreate by the "user_token" intent extra, or by an empty string when the extra
     * is absent.
     */
    private var userToken: String? = ""
    private var returnUrl = ""
    /**
     * Filled in onCreate from the "UUID" and "FCM_TOKEN" preference keys, with an empty string
     * when a key is missing.
     */
    private var uuid: String? = ""
    private var token: String? = ""
    /**
     * Read once from Build and passed unchanged to every server request.
     */
    val manufacturer: String? = Build.MANUFACTURER
    val model: String? = Build.MODEL
    val osVersion: String? = Build.VERSION.RELEASE

    // Views
    private val btnAction: Button by lazy { findViewById(R.id.btnAction) }
    private val btnContinue: TextView by lazy { findViewById(R.id.btnContinue) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_notifications_permissions)

        window.statusBarColor = ContextCompat.getColor(this, R.color.purple)

        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        uuid = prefs.getString("UUID", "")
        token = prefs.getString("FCM_TOKEN", "")
        userToken = intent.getStringExtra("user_token") ?: ""
        returnUrl = intent.getStringExtra("return_url") ?: "https://www.storefront.example"

        // Written only when non-empty, so a launch without the extra leaves any token saved
        // earlier in preferences untouched.
        if (!userToken.isNullOrEmpty()) {
            editor.putString("user_token", userToken)
            editor.apply()
        }

        Log.d("Firebase", "User token present: ${!userToken.isNullOrEmpty()}")
        Log.d("Firebase", "Return URL: $returnUrl")

        btnAction.setOnClickListener {
            Log.d("Firebase", "Requesting notification permission")
            disableButtons()
            askNotificationPermission()
        }

        // Botón para continuar sin habilitar las notificaciones
        btnContinue.setOnClickListener {
            disableButtons() // Deshabilitar botones para evitar clics adicionales
            // If any of the three values is empty, nothing is sent and the activity closes at
            // once; otherwise it closes when the server answers.
            if (!userToken.isNullOrEmpty() && !uuid.isNullOrEmpty() && !token.isNullOrEmpty()) {
                sendDataToServer(userToken!!, token!!, uuid!!, manufacturer!!, model!!, notificationsEnabled = false)
            } else {
                closeActivity()
            }
        }
    }

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. A grant sends the default notificationsEnabled = true, so
     * the request carries today's date. A denial passes false, so the date argument is empty.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted: Boolean ->
            if (granted) {
                Toast.makeText(this, "Permisos de notificaciones concedidos", Toast.LENGTH_SHORT).show()
                sendDataToServer(userToken!!, token!!, uuid!!, manufacturer!!, model!!)
            } else {
                Toast.makeText(this, "Permisos de notificaciones denegados", Toast.LENGTH_SHORT).show()
                // Enviar al servidor que se deniegan las notificaciones
                sendDataToServer(userToken!!, token!!, uuid!!, manufacturer!!, model!!, notificationsEnabled = false)
            }
        }

    private fun askNotificationPermission() {
        try {
            // Below API 33 there is no runtime POST_NOTIFICATIONS permission to request, so the
            // device is reported as enabled without a dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                when {
                    ContextCompat.checkSelfPermission(
                        this,
                        POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED -> {
                        Log.d("Firebase", "Permission already granted")
                        sendDataToServer(userToken!!, token!!, uuid!!, manufacturer!!, model!!)
                    }
                    // After an earlier denial the system settings page is opened instead of the
                    // dialog; this branch sends nothing to the server, and the buttons are enabled
                    // again so that the user can answer on return.
                    shouldShowRequestPermissionRationale(POST_NOTIFICATIONS) -> {
                        Log.d("Firebase", "Permission should be granted")
                        openNotificationSettings()
                        btnAction.isEnabled = true
                        btnContinue.isEnabled = true
                    }
                    else -> {
                        Log.d("Firebase", "Requesting permission")
                        requestPermissionLauncher.launch(POST_NOTIFICATIONS)
                    }
                }
            } else {
                Log.d("Firebase", "Permission already granted")
                sendDataToServer(userToken!!, token!!, uuid!!, manufacturer!!, model!!)
            }
        } catch (e: Exception) {
            // Any exception from the check or the launch is only logged and is not rethrown.
            Log.d("Firebase", "Error requesting permission: ${e.message}")
        }
    }

    /**
     * Opens this app's page in the system notification settings; no result from that screen is
     * observed here.
     */
    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }
        startActivity(intent)
    }

    /**
     * notificationsEnabled changes only the last argument. True sends the current date, and false
     * sends an empty string. The platform name is always the literal "Android".
     */
    private fun sendDataToServer(userToken: String, token: String, uuid: String, manufacturer: String, model: String, notificationsEnabled: Boolean = true) {
        Log.d("Firebase", "Sending data to server...")
        val api: API = API.create()
        val call: Call<Void> = api.sendDataToServer(
            userToken,
            token,
            uuid,
            manufacturer,
            model,
            "Android",
            osVersion!!,
            getCurrentDate(notificationsEnabled) // Mandamos la fecha de autorización solo si es autorizado
        )

        // Both onResponse and onFailure end in closeActivity, so any HTTP status, including an
        // error code, returns the user to MainActivity.
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("Firebase", "Device registered successfully")
                } else {
                    Log.d("Firebase", "Error registering device: ${response.code()}")
                }
                closeActivity()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d("Firebase", "Error registering device: ${t.message}")
                closeActivity()
            }
        })
    }

    /**
     * Passes returnUrl to MainActivity as EXTRA_URL. finishAffinity then closes this activity
     * along with those below it in the task that share its affinity.
     */
    private fun closeActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("EXTRA_URL", returnUrl)
        startActivity(intent)
        finishAffinity()
    }

    // Obtener la fecha actual
    private fun getCurrentDate(notificationsEnabled: Boolean): String {
        // Calendar.MONTH is zero-based, hence the +1, and nothing is zero-padded. A Calendar.MONTH
        // of 2 on day 5 yields "5/3/" followed by the four-digit year.
        return if(notificationsEnabled) {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            "$day/$month/$year"
        } else
            ""
    }

    // Método para deshabilitar los botones
    private fun disableButtons() {
        // Called before either action starts, so a second tap cannot send a second request; only
        // the settings branch turns the buttons back on.
        btnAction.isEnabled = false
        btnContinue.isEnabled = false
    }
}
