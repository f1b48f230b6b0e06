// Plain stand-in for the media framework's tag reader, beside Robolectric's own shadow of
// MediaMetadataRetriever: it adds the embedded picture that the host gives for a path, and fails
// on a path that isn't a readable file, as Android does. Set up in robolectric.properties.
package stubs.robolectric

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@Implements(MediaMetadataRetriever::class)
class ShadowPictureMetadataRetriever : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    companion object {
        private val pictures = HashMap<String, ByteArray>()

        fun addPicture(path: String, bytes: ByteArray) {
            pictures[path] = bytes
        }

        fun reset() = pictures.clear()
    }

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        if (!file.isFile || !file.canRead()) throw IllegalArgumentException("not a readable file: $path")
        super.setDataSource(path)
        this.path = path
    }

    @Implementation
    fun getEmbeddedPicture(): ByteArray? = pictures[path]
}
