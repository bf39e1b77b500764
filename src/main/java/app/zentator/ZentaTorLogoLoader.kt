package app.zentator

import imageloader.ImageCache
import imageloader.ImageLoader
import imageloader.RemoteImageLoader
import ixrivik.IxriVik

/**
 * Loads the logos of the model portfolios from their icon URLs. A screen that shows them registers
 * a callback while attached, and logos are delivered only while one is registered.
 */
object ZentaTorLogoLoader {

    /** Logos are keyed by their full URL, so no prefix goes in front of the keys. */
    val imageLoader: ImageCache = object : ImageCache() {
        override fun getCacheName(): String = "ZentaTorLogoLoader"

        override fun getLoader(): RemoteImageLoader = ImageLoader.getInstance()

        override fun initialize() {
            setKeyPrefix("")
        }
    }

    fun addLoadCallback(listener: IxriVik.FileLoadListener) {
        imageLoader.addListener(listener)
    }

    fun removeLoadCallback(listener: IxriVik.FileLoadListener) {
        imageLoader.removeListener(listener)
    }
}
