/*
 * Shows a back-camera preview that decodes codes of any format and hands the result back to
 * MainActivity. The scanner is configured in onCreate, its preview starts there and again in
 * onResume, and its resources are released in onPause. Each exit goes through openMainActivity,
 * which starts MainActivity with an EXTRA_URL and finishes this activity. The exits are a decoded
 * code, a camera error and the close button.
 */
package com.pridarex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton

class QrScannerActivity : AppCompatActivity() {

    private lateinit var codeScanner: CodeScanner
    private var returnUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_scanner)

        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)
        val btnClose = findViewById<FloatingActionButton>(R.id.btnClose)

        // Inicializar CodeScanner
        codeScanner = CodeScanner(this, scannerView)

        // Configurar el comportamiento del lector QR
        codeScanner.camera = CodeScanner.CAMERA_BACK // Cámara trasera
        codeScanner.formats = CodeScanner.ALL_FORMATS // Todos los formatos de códigos
        codeScanner.autoFocusMode = AutoFocusMode.SAFE
        codeScanner.isAutoFocusEnabled = true
        codeScanner.isFlashEnabled = false // Flash apagado por defecto

        // Callback para cuando se detecte un código QR
        codeScanner.decodeCallback = DecodeCallback { result ->
            runOnUiThread {
                // Aquí obtenemos el resultado del escaneo y lo enviamos a la actividad principal
                val qrCode = result.text
                // The decoded text is appended as a qr_code query parameter after Uri.encode, so
                // "a b&c" becomes "a%20b%26c" and cannot break the query.
                openMainActivity(returnUrl+"?qr_code="+Uri.encode(qrCode))
            }
        }

        codeScanner.errorCallback = ErrorCallback { error ->
            runOnUiThread {
                Toast.makeText(this, "Ocurrio un error al iniciar la cámara: ${error.message}", Toast.LENGTH_LONG).show()
                // The error and cancel paths pass no URL, so MainActivity receives a null
                // EXTRA_URL.
                openMainActivity()
            }
        }

        btnClose.setOnClickListener {
            Toast.makeText(applicationContext, "Escaneo cancelado", Toast.LENGTH_SHORT).show()
            openMainActivity()
        }

        // Read before startPreview, so the value is in place before any decode callback can fire.
        returnUrl = intent.getStringExtra("return_url")

        startQRScanner()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume because onPause released the camera; on first launch this follows
        // the start already made in onCreate.
        codeScanner.startPreview()
    }

    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    private fun startQRScanner() {
        codeScanner.startPreview()
    }

    /**
     * url defaults to null for the paths that carry no scan result.
     */
    private fun openMainActivity(url: String? = null) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("EXTRA_URL", url)
        startActivity(intent)
        finish()
    }
}
