package ru.zenvonex.prohodnaya

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream

/**
 * Снимок с фронтальной камеры: JPEG с уменьшением, в виде base64.
 *
 * `снять` вернёт либо строку base64, либо null (камера не поднялась,
 * снять не вышло или кадр не разобрался).
 */
class Камера(
    private val контекст: Context,
    private val хозяин: LifecycleOwner,
    private val окошко: PreviewView,
) {
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null

    val готова: Boolean
        get() = imageCapture != null

    /**
     * Подымает фронтальную камеру, привязанную к lifecycle владельца.
     * послеГотовности — в основном потоке, даже если камеру поднять не вышло
     * (тогда снимков просто не будет).
     */
    fun включить(послеГотовности: (() -> Unit)? = null) {
        // When already bound, the callback still fires, so callers need no separate branch for a
        // repeat call.
        if (готова) {
            послеГотовности?.invoke(); return
        }

        val providerFuture = ProcessCameraProvider.getInstance(контекст)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                cameraProvider = provider

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(окошко.surfaceProvider)
                }
                // The display is null until the view is attached; the capture then assumes natural
                // orientation.
                val rotation = окошко.display?.rotation ?: Surface.ROTATION_0
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setTargetRotation(rotation)
                    .build()

                // Drops any earlier binding, so only this preview and this capture stay bound to
                // the front camera.
                provider.unbindAll()
                provider.bindToLifecycle(хозяин, CameraSelector.DEFAULT_FRONT_CAMERA, preview, capture)
                imageCapture = capture
                Log.i(LOG_TAG, "камера готова")
                послеГотовности?.invoke()
            } catch (e: Exception) {
                // Leaves готова false, so снять answers null at once instead of waiting for a
                // capture.
                imageCapture = null
                Log.w(LOG_TAG, "камера не поднялась: ${e.message}")
                послеГотовности?.invoke()
            }
        }, ContextCompat.getMainExecutor(контекст))
    }

    /** Отпустить камеру. */
    fun выключить() {
        cameraProvider?.unbindAll()
        imageCapture = null
    }

    /**
     * Снимает кадр и отдаёт base64 (JPEG, ширина ≤ ШИРИНА)
     * или null, если снять не вышло.
     */
    fun снять(готово: (String?) -> Unit) {
        val capture = imageCapture
        if (capture == null) {
            готово(null); return
        }
        capture.takePicture(
            ContextCompat.getMainExecutor(контекст),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val base64 = try {
                        toBase64Jpeg(image)
                    } catch (e: Exception) {
                        Log.w(LOG_TAG, "кадр не разобрался: ${e.message}")
                        null
                    } finally {
                        // Runs even when decoding throws; an ImageProxy left open holds the
                        // capture buffer and blocks later shots.
                        image.close()
                    }
                    готово(base64)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.w(LOG_TAG, "снять не вышло: ${exception.message}")
                    готово(null)
                }
            },
        )
    }

    private fun toBase64Jpeg(image: ImageProxy): String {
        // For a JPEG capture the first plane holds the whole compressed file.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        // The JPEG bytes are not turned upright; rotationDegrees says how far to turn them.
        val rotation = image.imageInfo.rotationDegrees
        if (rotation != 0) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        if (bitmap.width > ШИРИНА) {
            // Keeps the aspect ratio with integer division, e.g. 1080×1920 gives 1920 * 640 / 1080
            // = 1137.
            val height = bitmap.height * ШИРИНА / bitmap.width
            bitmap = Bitmap.createScaledBitmap(bitmap, ШИРИНА, height, true)
        }

        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, КАЧЕСТВО, out)
        // NO_WRAP yields one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    companion object {
        // Наибольшая ширина фото
        const val ШИРИНА = 640
        /**
         * JPEG quality on the 0–100 scale.
         */
        const val КАЧЕСТВО = 75
        private const val LOG_TAG = "\u043F\u0440\u043E\u0445-\u043A\u0430\u043C\u0435\u0440\u0430"
    }
}
