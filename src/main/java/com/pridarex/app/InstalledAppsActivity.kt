package com.pridarex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends the package names of the installed apps to the server, then returns to MainActivity with
 * the return URL, whatever the server answered.
 */
class InstalledAppsActivity : AppCompatActivity() {

    private var returnUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val uuid = prefs.getString("UUID", "") ?: ""
        val userToken = intent.getStringExtra("user_token") ?: ""
        returnUrl = intent.getStringExtra("return_url")

        val packages = packageManager.getInstalledApplications(0).map { it.packageName }
        Log.d("InstalledApps", "Sending ${packages.size} installed apps")

        API.create().sendInstalledApps(userToken, uuid, packages).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("InstalledApps", "Server answered: ${response.code()}")
                closeActivity()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d("InstalledApps", "Error sending installed apps: ${t.message}")
                closeActivity()
            }
        })
    }

    private fun closeActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("EXTRA_URL", returnUrl)
        startActivity(intent)
        finishAffinity()
    }
}
