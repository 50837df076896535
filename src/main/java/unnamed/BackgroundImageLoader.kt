/*
 * Keeps a shared background bitmap as Compose state, so readers of backgroundImage recompose when
 * it changes. loadSavedBg fills it from a saved JPEG in cacheDir, which must be assigned first.
 */
package unnamed

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import okhttp3.OkHttpClient
import java.io.File

object BackgroundImageLoader {
    var cacheDir: File? = null
    val backgroundImage = mutableStateOf<ImageBitmap?>(null)
    val httpClient = OkHttpClient()

    fun loadSavedBg() {
        try {
            // Returns silently until cacheDir has been set.
            val cacheDir = this.cacheDir ?: return
            val bgFile = File(cacheDir, "custom_bg_mobile.jpg")
            // A file of 1000 bytes or less is ignored and leaves any current image unchanged.
            if (bgFile.exists() && bgFile.length() > 1000) {
                val bmp = BitmapFactory.decodeFile(bgFile.absolutePath)
                if (bmp != null) backgroundImage.value = bmp.asImageBitmap()
            }
        } catch (e: Exception) {
            // Any failure while reading or decoding clears the image.
            backgroundImage.value = null
        }
    }

}
