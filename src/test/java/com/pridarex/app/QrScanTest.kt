package com.pridarex.app

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.webkit.WebView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    private val page = "https://www.pridarex.com/pay"

    private fun followScanLink(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = main.findViewById<WebView>(R.id.wvMain)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://scanqr?return_url=$page"))
        return main
    }

    private fun addBackCamera() =
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    /** A preview frame (NV21) that shows a QR code of text. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            frame[y * width + x] = if (code[x, y]) 0 else 255.toByte()
        }
        return frame
    }

    private fun cameraOf(scanner: QrScannerActivity): Camera {
        val codeScanner = QrScannerActivity::class.java.getDeclaredField("codeScanner")
            .apply { isAccessible = true }.get(scanner)
        return codeScanner.javaClass.getDeclaredField("device").apply { isAccessible = true }.get(codeScanner) as Camera
    }

    @Test
    fun scannedCodeReopensTheAppAtTheReturnUrlWithTheCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        addBackCamera()
        val intent = shadowOf(followScanLink()).nextStartedActivity
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, intent).setup().get()

        val camera = cameraOf(scanner)
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(frame("A&B 1", size.width, size.height))

        val back = shadowOf(scanner).nextStartedActivity
        assertEquals("$page?qr_code=A%26B%201", back.getStringExtra("EXTRA_URL"))
        assertTrue(scanner.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertEquals("$page?qr_code=A%26B%201", shadowOf(main.findViewById<WebView>(R.id.wvMain)).lastLoadedUrl)
    }

    @Test
    fun refusedCameraPermissionSaysSoAndOpensNoScanner() {
        val main = followScanLink()
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)

        main.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("No se puede escanear un código QR sin permiso para usar la cámara", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraErrorAndCloseReturnToTheAppWithAMessage() {
        // No camera: the scanner cannot open one.
        val failed = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ocurrio un error al iniciar la cámara"))
        assertEquals(MainActivity::class.java.name, shadowOf(failed).nextStartedActivity.component!!.className)
        assertTrue(failed.isFinishing)

        addBackCamera()
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        scanner.findViewById<FloatingActionButton>(R.id.btnClose).performClick()
        assertEquals("Escaneo cancelado", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(scanner).nextStartedActivity.component!!.className)
        assertTrue(scanner.isFinishing)
    }
}
