package com.pridarex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bravirex.metamap_sdk.VerificationActivity

/**
 * Starts the identity verification with the user's data, then returns to MainActivity at the
 * success or failure URL, showing that URL's text.
 */
class MetamapActivity : AppCompatActivity() {

    companion object {
        private const val VERIFICATION_REQUEST_CODE = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            val flow = Intent(this, VerificationActivity::class.java)
            flow.putExtra("email", intent.getStringExtra("email"))
            flow.putExtra("user_id", intent.getStringExtra("user_id"))
            flow.putExtra("user", intent.getStringExtra("user"))
            startActivityForResult(flow, VERIFICATION_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != VERIFICATION_REQUEST_CODE) return

        // Only a verified user goes to the success URL; any other answer means the user backed out.
        val verified = resultCode == RESULT_OK
        val url = intent.getStringExtra(if (verified) "success_url" else "failure_url")
        val text = intent.getStringExtra(if (verified) "success_url_text" else "failure_url_text")
        if (!text.isNullOrEmpty()) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }

        val main = Intent(this, MainActivity::class.java)
        main.putExtra("EXTRA_URL", url)
        startActivity(main)
        finish()
    }
}
