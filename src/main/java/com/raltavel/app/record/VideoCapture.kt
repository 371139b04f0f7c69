/*
 * Records camera video and audio into numbered MPEG-TS files in the cache directory, and hands
 * each file to the caller as an InputStream that follows the file while it grows. At the same time
 * it turns camera frames into rotated bitmaps for PreviewHost, at most one every 250 ms. start
 * must run first, because it opens the camera, the frame reader and the handler thread, and then
 * calls beginFile. After that, finishFile and beginFile can alternate to cut segments, stop tears
 * everything down, and cleanup deletes the files.
 */
package com.raltavel.app.record

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

// Camera2 + MediaRecorder recording into MPEG-TS files, with preview frames
// published to PreviewHost.
@Suppress("DEPRECATION")
class VideoCapture(private val context: Context, private val front: Boolean) {
    /**
     * All camera, session and frame callbacks run on this thread's looper, and release quits it.
     */
    private var thread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var reader: ImageReader? = null
    /**
     * Set by start and read by beginFile, whose !! throws if start has not run.
     */
    private var cameraSize: Size? = null
    /**
     * Degrees, also passed to the recorder as its orientation hint.
     */
    private var sensorOrientation = 90
    private var file: File? = null
    /**
     * beginFile replaces this with a fresh flag for each file, so setting it ends only the current
     * file's stream; each TailStream keeps the flag it captured.
     */
    @Volatile
    private var doneFlag = AtomicBoolean(false)
    /**
     * Gives each segment its own name (video-capture-0.ts, video-capture-1.ts, …), so a new file
     * never overwrites one still being read.
     */
    private var fileCount = 0

    // The file of the last recording that was finished.
    private var finishedFile: File? = null
    companion object {
        /**
         * At 250 ms, the preview gets at most four bitmaps per second.
         */
        private const val frameIntervalMillis = 250
    }

    /**
     * Uses the first camera with the requested facing, else the first listed id, and waits up to 6
     * s for it to open; any failure releases everything and rethrows.
     */
    fun start(): InputStream {
        val manager = context.getSystemService(CameraManager::class.java)
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT
            else CameraCharacteristics.LENS_FACING_BACK
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: manager.cameraIdList.first(); val characteristics = manager.getCameraCharacteristics(cameraId)
        // This local shadows the field, which is assigned further down.
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val frontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        // Example with no 640x480 but sizes 1920x1080, 1280x960 and 800x600: the 4:3 filter keeps
        // 1280x960 and 800x600, whose distances from 640 are 640 and 160, so 800x600 is chosen.
        val sizes = map.getOutputSizes(MediaRecorder::class.java)!!
        // Prefer 640x480; otherwise the 4:3 size up to 1280 wide closest to
        // 640 wide; otherwise the size closest to 640x480.
        val cameraSize = sizes.firstOrNull { it.width == 640 && it.height == 480 }
            ?: sizes.filter { it.width * 3 == it.height * 4 && it.width <= 1280 }
                .minByOrNull { kotlin.math.abs(it.width - 640) }
            ?: sizes.minByOrNull { abs(it.width - 640) + abs(it.height - 480) }!!

        val ht = HandlerThread("inote-camera").apply { start() }
        thread = ht; val cameraHandler = Handler(ht.looper)
        this.cameraSize = cameraSize; this.sensorOrientation = sensorOrientation
        this.cameraHandler = cameraHandler
        try {
            // YUV frames from the camera, for the preview.
            val imageReader = ImageReader.newInstance(
                cameraSize.width, cameraSize.height, ImageFormat.YUV_420_888, 2)
            // lastFrame is read and written only on the camera handler thread.
            reader = imageReader; var lastFrame = 0L
            imageReader.setOnImageAvailableListener({ source ->
                val image = try { source.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
                try {
                    val now = System.currentTimeMillis()
                    // Frames inside the interval are still closed in finally, which matters
                    // because the reader holds at most two images.
                    if (now - lastFrame >= frameIntervalMillis) {
                        lastFrame = now
                        // Any conversion error is swallowed, so a bad frame only skips the
                        // preview.
                        PreviewHost.frame.value = picture(image, sensorOrientation, frontFacing)
                    }
                } catch (_: Exception) {
                } finally { image.close() }
            }, cameraHandler)
            // Open camera
            val opened = CompletableFuture<CameraDevice>()
            // onDisconnected never completes the future, so the wait ends in a TimeoutException,
            // which leads to release.
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { opened.complete(camera) }
                override fun onDisconnected(camera: CameraDevice) { camera.close() }
                override fun onError(camera: CameraDevice, error: Int) {
                    opened.completeExceptionally(IllegalStateException("camera error $error")); camera.close() }
            }, cameraHandler); device = opened.get(6, TimeUnit.SECONDS)
            return beginFile()
        } catch (e: Exception) { release(); throw e }
    }

    /**
     * Builds a new recorder and output file, configures one session feeding both surfaces, starts
     * the repeating request and recording, and returns the tail stream. It needs the device,
     * reader, size and handler that start set up.
     */
    fun beginFile(): InputStream {
        val device = this.device ?: throw IllegalStateException("camera closed")
        val reader = this.reader ?: throw IllegalStateException("reader closed")
        val cameraSize = this.cameraSize!!; val cameraHandler = this.cameraHandler!!
        // A new recorder for each file.
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31)
            MediaRecorder(context) else MediaRecorder()
        recorder = mediaRecorder
        try {
            // MediaRecorder requires this order of sources, output format, encoders and
            // parameters, output file, then prepare; calling out of order throws
            // IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mediaRecorder.setOutputFormat(8 /*MPEG_2_TS*/)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mediaRecorder.setVideoSize(cameraSize.width, cameraSize.height)
            mediaRecorder.setVideoFrameRate(24)
            mediaRecorder.setVideoEncodingBitRate(450_000)
            mediaRecorder.setAudioChannels(1)
            mediaRecorder.setAudioSamplingRate(44100)
            mediaRecorder.setAudioEncodingBitRate(48000)
            mediaRecorder.setOrientationHint(sensorOrientation)
            val file = File(context.cacheDir, "video-capture-${fileCount++}.ts")
            // Removes any leftover file of that name, so the stream does not first read stale
            // bytes.
            file.delete(); this.file = file
            mediaRecorder.setOutputFile(file.absolutePath)
            // The recorder's surface is only usable after prepare, which is why the session is
            // created afterwards.
            mediaRecorder.prepare()

            // One session carrying both the recorder and the preview surfaces.
            val opened = CompletableFuture<CameraCaptureSession>()
            device.createCaptureSession(listOf(mediaRecorder.surface, reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) { opened.complete(s) }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        opened.completeExceptionally(IllegalStateException("camera session failed")) }
                }, cameraHandler)
            session = opened.get(6, TimeUnit.SECONDS)
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(mediaRecorder.surface); addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }
            session!!.setRepeatingRequest(builder.build(), null, cameraHandler)
            // Recording starts once the repeating request is already sending frames to the
            // recorder's surface.
            mediaRecorder.start()
            val done = AtomicBoolean(false)
            doneFlag = done
            // The stream captures only this file's flag.
            return TailStream(file) { done.get() }
        } catch (e: Exception) { release(); throw e }
    }

    /**
     * Stops the request and the recorder but keeps the device, reader and thread open so beginFile
     * can follow. It remembers the file for deleteFinished and lets that file's stream drain and
     * end.
     */
    fun finishFile() {
        try { session?.stopRepeating() } catch (_: Exception) {}
        // stop throws when nothing was recorded; the error is ignored and release still runs.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        finishedFile = file
        doneFlag.set(true)
    }

    /**
     * Only the most recently finished file is tracked, since each finishFile overwrites
     * finishedFile.
     */
    fun deleteFinished() {
        try { finishedFile?.delete() } catch (_: Exception) {}
        finishedFile = null
    }

    /**
     * Copies Y rows without stride padding, then samples V and U by row and pixel stride into
     * interleaved VU bytes. It then compresses to JPEG at quality 55, decodes the result, rotates
     * it and mirrors it for the front camera.
     */
    private fun picture(image: Image, sensorOrientation: Int, front: Boolean): Bitmap {
        val width = image.width; val height = image.height
        val yPlane = image.planes[0]; val uPlane = image.planes[1]; val vPlane = image.planes[2]
        // NV21 layout: Y plane first, then interleaved V U.
        val nv21 = ByteArray(width * height * 3 / 2); var offset = 0
        for (row in 0 until height) {
            // Positioning each row by rowStride skips padding beyond width.
            yPlane.buffer.position(row * yPlane.rowStride)
            yPlane.buffer.get(nv21, offset, width); offset += width
        }
        val chromaHeight = height / 2; val chromaWidth = width / 2
        for (row in 0 until chromaHeight) for (col in 0 until chromaWidth) {
            nv21[offset++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
            nv21[offset++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
        }
        val out = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(
            Rect(0, 0, width, height), 55, out)
        val bytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val matrix = Matrix().apply {
            postRotate(sensorOrientation.toFloat())
            if (front) postScale(-1f, 1f)   // mirror the selfie preview
        }
        // With a 90° orientation, a 640x480 frame becomes 480x640; true enables bilinear
        // filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Returns 0 when there is no recorder or the call throws.
     */
    fun amplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    /**
     * Stopping the session and recorder before release lets the recorder finish the file; the done
     * flag then ends the stream after it drains.
     */
    fun stop() {
        try { session?.stopRepeating() } catch (_: Exception) {}
        try { recorder?.stop() } catch (_: Exception) {}
        release(); doneFlag.set(true)
    }

    /**
     * Deletes the current file and the last finished one.
     */
    fun cleanup() {
        try { file?.delete() } catch (_: Exception) {}
        deleteFinished()
    }

    /**
     * Each resource is closed independently and its field nulled, so repeated calls do nothing and
     * a failing close does not block the rest.
     */
    private fun release() {
        try { session?.close() } catch (_: Exception) {}; session = null
        try { device?.close() } catch (_: Exception) {}; device = null
        try { reader?.close() } catch (_: Exception) {}; reader = null
        try { recorder?.release() } catch (_: Exception) {}; recorder = null
        try { thread?.quitSafely() } catch (_: Exception) {}; thread = null
        PreviewHost.frame.value = null
    }

    // Blocks until the file has data, then follows the growing file; ends
    // once the recorder stopped.
    private class TailStream(file: File, private val done: () -> Boolean) : InputStream() {
        private val raf = RandomAccessFile(file, "r")
        /**
         * Masking yields 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
         */
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (true) {
                // At the current end of the file raf.read returns -1, so the loop polls every 50
                // ms.
                val n = raf.read(b, off, len); if (n > 0) return n
                // Once done is set, one more read picks up bytes written between the failed read
                // and the flag; only after that does it return -1.
                if (done()) { val tail = raf.read(b, off, len); return if (tail > 0) tail else -1 }
                Thread.sleep(50)
            }
        }
        override fun close() { try { raf.close() } catch (_: Exception) {} }
    }
}
