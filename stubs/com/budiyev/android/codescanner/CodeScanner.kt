/*
 * Stand-in for the code-scanner library, which no registry here serves: only the members that
 * QrScannerActivity calls. It takes preview frames from Android's camera (a device, not rebuilt),
 * decodes them with ZXing and reports through decodeCallback; a camera that cannot open is reported
 * through errorCallback.
 */
package com.budiyev.android.codescanner

import android.content.Context
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

enum class AutoFocusMode { SAFE }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}

@Suppress("DEPRECATION")
class CodeScanner(context: Context, private val scannerView: CodeScannerView) {
    /** The facing of the camera to use (Camera.CameraInfo.CAMERA_FACING_*). */
    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    private var device: Camera? = null
    private val reader = MultiFormatReader()

    /** Opens the camera and starts decoding its frames; harmless while a preview runs. */
    fun startPreview() {
        if (device != null) return
        try {
            val info = Camera.CameraInfo()
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == camera
            } ?: throw IllegalStateException("No camera with facing $camera")
            val opened = Camera.open(id)
            device = opened
            val parameters = opened.parameters
            if (isAutoFocusEnabled && parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
                parameters.flashMode = if (isFlashEnabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            opened.parameters = parameters
            reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
            opened.setPreviewDisplay(scannerView.holder)
            // The size is fixed while the preview runs: read it once, not on every frame.
            val size = opened.parameters.previewSize
            opened.setPreviewCallback { data, _ -> decode(data, size) }
            opened.startPreview()
        } catch (e: Exception) {
            releaseResources()
            errorCallback?.onError(e)
        }
    }

    /** Stops the preview and lets the camera go. */
    fun releaseResources() {
        device?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        device = null
    }

    private fun decode(data: ByteArray, size: Camera.Size) {
        // A preview frame (NV21) starts with its luminance plane, which is all the decoder needs.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        // One code per preview: later frames are not decoded again.
        device?.setPreviewCallback(null)
        decodeCallback?.onDecoded(result)
    }

    companion object {
        const val CAMERA_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
