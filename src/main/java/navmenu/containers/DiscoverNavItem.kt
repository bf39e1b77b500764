/*
 * A navigation menu entry built from one container JSON object: its display name becomes the title
 * and its container id goes into a DiscoverActivity start intent. The constructor throws
 * JSONException if either key is missing. The icon is loaded lazily and only once, moving through
 * none, loading and loaded. The last observer passed to loadIcon gets the drawable when the load
 * finishes, or at once if it has already finished.
 */
package navmenu.containers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.lifecycle.Observer
import atws.activity.navmenu.NavMenuItemDescriptor
import atws.activity.melneno.restapiwebapp.discover.DiscoverActivity
import imageloader.DiscoverImageLoader
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import utils.Callback
import utils.CommonUtils2

class DiscoverNavItem @Throws(JSONException::class) constructor(context: Context, private val myData: JSONObject) : NavMenuItemDescriptor(
    myData.getString(DISPLAY_NAME_KEY),
    null,
    intent = DiscoverActivity.getStartIntent(context, myData.getString(CONTAINER_ID_KEY))
) {
    private var myDrawable: Drawable? = null

    @Volatile
    private var myLoadState = STATE_NONE
    /**
     * The reference is weak, so this item does not keep the observer alive. If the observer has
     * been collected, the notification is skipped.
     */
    private var myObserverRef: WeakReference<Observer<Drawable?>>? = null

    override fun loadIcon(context: Context, huntDrawableLifecycleObserver: Observer<Drawable?>?) {
        myObserverRef = WeakReference(huntDrawableLifecycleObserver)
        // While loading, only the observer is swapped, so the pending callback notifies the most
        // recent caller.
        when (myLoadState) {
            STATE_NONE -> startLoad(context)
            STATE_LOADED -> myObserverRef?.get()?.onChanged(myDrawable)
        }
    }

    private fun startLoad(context: Context) {
        myLoadState = STATE_LOADING
        DiscoverImageLoader.load(context, myData, object : Callback<Bitmap?> {
            override fun onError(reason: String?) {
                CommonUtils2.logErrorMessage("Error loading DiscoverImage: $reason")
                // An error still counts as loaded with a null drawable. Later loadIcon calls
                // replay null and do not retry.
                myDrawable = null
                myLoadState = STATE_LOADED
                myObserverRef?.get()?.onChanged(myDrawable)
            }

            override fun onSuccess(bitmap: Bitmap?) {
                myDrawable = if (bitmap != null) BitmapDrawable(context.resources, bitmap) else null
                myLoadState = STATE_LOADED
                myObserverRef?.get()?.onChanged(myDrawable)
            }
        })
    }

    companion object {
        private val CONTAINER_ID_KEY = "container_id"
        private val DISPLAY_NAME_KEY = "display_name"

        private val STATE_NONE = 0
        private val STATE_LOADING = 1
        private val STATE_LOADED = 2
    }
}
