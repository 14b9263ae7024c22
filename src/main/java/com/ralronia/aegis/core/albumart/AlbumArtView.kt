package com.ralronia.aegis.core.albumart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.ralronia.aegis.core.offline.OfflineStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumArtView(context: Context) : AppCompatImageView(context) {

    companion object {
        private const val TAG = "AlbumArtView"
    }

    interface AspectRatioListener {
        fun onAspectRatioCalculated(aspectRatio: Float)
    }

    private var aspectRatioListener: AspectRatioListener? = null

    private var aspectRatio = 1f

    private var url: String? = null

    private var uri: Uri? = null

    private var loadJob: Job? = null

    fun setOnAspectRatioCalculatedListener(onAspectRatioCalculated: AspectRatioListener) {
        aspectRatioListener = onAspectRatioCalculated
    }

    fun loadImage(url: String?, uri: Uri?, maxImageWidth: Int, maxImageHeight: Int) {
        // A repeat call with the same url and uri pair is skipped, so a first call with both null
        // does nothing because both fields start null.
        if (url == this.url && uri == this.uri) {
            return // already requested
        }
        this.url = url
        this.uri = uri
        // An earlier load still running is cancelled, so its image cannot replace this one.
        loadJob?.cancel()
        loadJob = GlobalScope.launch {
            // prefer a locally stored copy of the image when there is one
            val cachedImage: Uri? = OfflineStore.getInstance(context).getDownloadedFilePath(url).let {
                // With no stored path, the uri passed by the caller is used, and decoding falls
                // back to the url only when that is null too.
                if (it.isNullOrEmpty()) return@let uri
                Uri.fromFile(File(it))
            }
            val bitmap: Bitmap? = decodeBitmap(context, url, cachedImage, maxImageWidth, maxImageHeight)
            withContext(Dispatchers.Main) {
                setImageBitmap(bitmap)
            }
        }
    }

    private suspend fun decodeBitmap(context: Context, url: String?, uri: Uri?, maxWidth: Int, maxHeight: Int): Bitmap? {
        return withContext(Dispatchers.IO) {
            var stream: InputStream? = null
            try {
                if (uri != null) { // load from local file
                    stream = context.contentResolver.openInputStream(uri)
                } else {
                    // remote album art image
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.doInput = true
                    conn.connectTimeout = 2000 // ms
                    conn.connect()
                    stream = conn.inputStream
                }
                /*
                 * Read the dimensions of the image. This does not allocate
                 * memory to store the image.
                 */
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(stream, null, options)
                // Width over height, for example 1600x900 gives about 1.78.
                aspectRatio = options.outWidth.toFloat() / options.outHeight
                withContext(Dispatchers.Main) {
                    aspectRatioListener?.onAspectRatioCalculated(aspectRatio)
                    // This triggers onMeasure again, so the view resizes to the new ratio before
                    // the bitmap arrives.
                    requestLayout()
                }
                // Find the correct scale value.
                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)

                // decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false
                // The bounds pass has already read from the stream, so the source is opened again
                // for the real decode.
                stream?.close()
                if (uri != null) { // load from local file
                    stream = context.contentResolver.openInputStream(uri)
                } else {
                    // remote album art image
                    stream = URL(url).openStream()
                }
                val bitmap = BitmapFactory.decodeStream(stream, null, options)
                stream?.close()
                return@withContext bitmap
            } catch (e: IOException) {
                Log.e(TAG, Log.getStackTraceString(e))
                return@withContext null
            } finally {
                stream?.close()
            }
        }

    }

    /**
     * For example, a 4000x3000 image with a 1000x1000 limit gives halves of 2000x1500. A size of 2
     * passes, a size of 4 fails on height, so this returns 2 and decodes at 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width: Int = MeasureSpec.getSize(widthMeasureSpec)
        var height: Int = MeasureSpec.getSize(heightMeasureSpec)
        // Fits the largest box of the image's ratio inside the given size. For example, 1000x1000
        // with a ratio of 1.78 gives 1000x561.
        if (width / height.toFloat() > aspectRatio)
            width = (height * aspectRatio).toInt()
        else height = (width / aspectRatio).toInt()
        setMeasuredDimension(width, height)
    }
}
