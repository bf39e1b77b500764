/*
 * Image button that rebuilds its notification icon each time updateNotificationButton runs. It
 * chooses among push, external and unread state, and shows the external mark only while there are
 * no push messages. Setters store the tint and the dot highlight, which take effect only at the
 * next update. A styled attribute can make the view ignore all touches. A click is first offered
 * to the FYI manager, and showing FYI on the current activity is the fallback.
 */
package atws.shared.fyi

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.ids.AttrIds
import app.ids.ColorIds
import app.ids.DrawableIds
import app.ids.StringIds
import app.ids.StyleableIds
import app.ids.ViewIds
import app.navigation.AppPlatformHolder
import app.push2.PushMessageHandler
import app.resources.AndroidResources
import atws.shared.util.BaseUIUtil
import utils.CommonUtils2

/**
 * Notification button is icon button which chooses its drawable according to state:
 * in case when there are external notifications and no push messages the view sets icon drawable with external mark.
 * In case where there are unread notifications the view sets icon drawable with dot.
 * Otherwise the plain icon drawable tinted with current tint is set.
 */
class TwsNotificationButton : AppCompatImageView {

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs)
    }

    /**
     * Property initializers, including m_shouldDropTouchEvents = false, run before each secondary
     * constructor body, so the flag read here is not reset afterwards.
     */
    private fun initialize(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, StyleableIds.TwsNotificationButton).apply {
            try {
                m_shouldDropTouchEvents = getBoolean(StyleableIds.TwsNotificationButton_dropTouchEvents, false)
            } finally {
                // Recycled in finally so the TypedArray is released even if reading it fails.
                recycle()
            }
        }

        setOnClickListener {
            CommonUtils2.logWarning("NotificationButton click")
            // A false return from handleButtonClick means no provider took the click. The fallback
            // opens FYI with the flag set, and does nothing when there is no current activity.
            if (!AppPlatformHolder.getFyiManager().handleButtonClick()) {
                CommonUtils2.logErrorMessage("NotificationButton was clicked, but INotificationProvider didn't process it. It is unexpected.")
                // if no one processed this notification request through service (does not visible currently on screen)
                AppPlatformHolder.getCurrentActivity()?.let { activity ->
                    AppPlatformHolder.getFyiManager().showFyiWithFlag(
                        activity,
                        true
                    )
                }
            }
        }

        val _padding = BaseUIUtil.dpToPx(8)
        setPadding(_padding, _padding, _padding, _padding)
        BaseUIUtil.setDescriptionOrRes(this, StringIds.fyi_full, "FYI_FULL")
        // The background is whatever resource the current theme assigns to
        // notification_button_background.
        setBackground(AppCompatResources.getDrawable(context, BaseUIUtil.resolveAttrResourceId(context, AttrIds.notification_button_background)))
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false without calling super means the view never consumes the gesture, so the
        // click listener set in initialize never fires.
        return if (m_shouldDropTouchEvents) {
            false
        } else super.onTouchEvent(event)
    }

    /**
     * Starts as the theme's icon_tint. setTint replaces it, but the icon changes only on the next
     * updateNotificationButton.
     */
    private var m_tint: Int = BaseUIUtil.getThemeColor(getContext(), AttrIds.icon_tint)
    private val m_red: Int = AndroidResources.getColor(ColorIds.notification_red)
    private val m_dotBorder: Int = BaseUIUtil.getThemeColor(getContext(), AttrIds.notification_dot_border)
    private var m_highlightDot: Boolean = false
    private var m_shouldDropTouchEvents: Boolean = false

    /**
     * Switches the dot filter's second color from m_dotBorder to m_tint, starting with the next
     * update.
     */
    fun higlightDot(highlight: Boolean) {
        m_highlightDot = highlight
    }

    fun setTint(tint: Int) {
        m_tint = tint
    }

    fun updateNotificationButton() {
        // A null result leaves the current image in place.
        getCurrentNotificationButtonDrawable()?.let { setImageDrawable(it) }
    }

    private fun getCurrentNotificationButtonDrawable(): Drawable? {
        // A missing configManager counts as having no external notifications.
        val hasExternalNotification =
            AppPlatformHolder.getSessionController().configManager?.let { !it.dialogHost.externalNotifications().isEmpty() } ?: false
        val hasTSNotification = !PushMessageHandler.getInstance().isEmpty
        // The cases are checked in order. The external mark is used only when there are external
        // notifications and no push messages; otherwise the unread dot is used when the count is
        // not "0"; otherwise the plain icon. Example: external notifications plus one push message
        // and 3 unread give the dot.
        return when {
            // If the resource is not a LayerDrawable, the whole function returns null instead of
            // falling through to the next case.
            !hasTSNotification && hasExternalNotification -> {
                (AppCompatResources.getDrawable(
                    context,
                    DrawableIds.notification_external
                )
                    as? LayerDrawable
                    ?: return null)
                    .apply {
                        // SRC_ATOP keeps each layer's shape and replaces its color: the icon layer
                        // takes m_tint, and the mark layers take fixed resource colors.
                        findDrawableByLayerId(ViewIds.notification_icon).apply {
                            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    m_tint,
                                    BlendModeCompat.SRC_ATOP
                            )
                        }
                        findDrawableByLayerId(ViewIds.external_notification_mark).apply {
                            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    AndroidResources.getColor(
                                            ColorIds.external_notification_mark
                                    ), BlendModeCompat.SRC_ATOP
                            )
                        }
                        findDrawableByLayerId(ViewIds.external_notification_mark_background).apply {
                            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    AndroidResources.getColor(
                                            ColorIds.external_notification_mark_background
                                    ),
                                    BlendModeCompat.SRC_ATOP
                            )
                        }
                    }
            }
            // The count is compared as a string, so any count text other than exactly "0" selects
            // the unread drawable.
            FyiUnreadCounterMgr.getCountWithZero() != "0" -> {
                (AppCompatResources.getDrawable(
                        context,
                        DrawableIds.notification_unread
                )
                    as? LayerDrawable
                    ?: return null)
                    .apply {
                        findDrawableByLayerId(ViewIds.notification_icon).apply {
                            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    m_tint,
                                    BlendModeCompat.SRC_ATOP
                            )
                        }
                        findDrawableByLayerId(ViewIds.notification_dot).apply {
                            colorFilter = dotColorFilter()
                        }
                    }
            }

            else -> (AppCompatResources.getDrawable(
                    context,
                    DrawableIds.notification_default
            ) ?: return null)
                .apply {
                    // Inside apply the receiver is the Drawable, so this calls Drawable.setTint,
                    // not the button's own setTint.
                    setTint(m_tint)
                }
        }
    }

    /**
     * Maps a 0–255 channel to a 0–1 coefficient: 255 gives 1.0 and 51 gives 0.2.
     */
    private fun toColorFloat(color: Int): Float = (color.toFloat() / 255)

    /**
     * Builds a 4x5 color matrix. Each output channel equals the source red times that channel of
     * m_red, plus the source green times that channel of the second color; source blue is ignored.
     * Alpha also keeps the source alpha (coefficient 1.0), and results clamp at 255. Example: an
     * opaque pure-red pixel becomes m_red's RGB, and a pure-green pixel becomes m_dotBorder's RGB,
     * or m_tint's when highlighted.
     */
    private fun dotColorFilter(): ColorMatrixColorFilter {
        return ColorMatrixColorFilter(
                floatArrayOf(
                        toColorFloat(Color.red(m_red)),
                        toColorFloat(Color.red(if (m_highlightDot) m_tint else m_dotBorder)),
                            0.0f,
                            0.0f,
                            0.0f, // R component
                            toColorFloat(Color.green(m_red)),
                        toColorFloat(Color.green(if (m_highlightDot) m_tint else m_dotBorder)),
                            0.0f,
                            0.0f,
                            0.0f, // G component
                            toColorFloat(Color.blue(m_red)),
                        toColorFloat(Color.blue(if (m_highlightDot) m_tint else m_dotBorder)),
                            0.0f,
                            0.0f,
                            0.0f, // B component
                            toColorFloat(Color.alpha(m_red)),
                        toColorFloat(Color.alpha(if (m_highlightDot) m_tint else m_dotBorder)),
                            0.0f,
                            1.0f,
                            0.0f
                ) // A component
        )
    }
}
