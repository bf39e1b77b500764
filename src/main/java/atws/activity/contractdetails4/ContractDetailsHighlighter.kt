/*
 * Controls pulsing highlight markers on two views, the market-data marker and the page-config
 * button marker, driven by a bit mask read from persistent settings. One animator, loaded once in
 * init, is moved between the two views. The market-data marker wins whenever its bit is set and it
 * is not GONE. Callers report views that appear, disappear or have been seen through the public
 * methods, and each of these picks the target again. An app bar offset listener pauses the pulse
 * while the bar is collapsed and resumes it when the bar is fully expanded.
 */
package atws.activity.contractdetails4

import android.animation.Animator
import android.animation.AnimatorInflater
import android.view.View

import atws.app.R
import atws.shared.persistent.TwsPersistentSettings

import com.google.android.material.appbar.AppBarLayout

class ContractDetailsHighlighter(private val mktDataExpHighlighter: View, private val pageConfigBtnHighlighter: View, appBarLayout: AppBarLayout) {

    /**
     * AppBarLayout reports an offset of 0 only when fully expanded, so any scroll away from that
     * hides and pauses the pulse.
     */
    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
            if (i == 0) {
                resumeAnimation()
            } else pauseAnimation()
        }
    }

    /**
     * View the animator currently targets, or null when nothing pulses. switchHighlighter compares
     * against it to avoid restarting the same animation.
     */
    private var currentHighlighter: View? = null
    /**
     * Stays null when the mask was 0 at construction. Every public method then returns at once,
     * and no offset listener is registered.
     */
    private val animator: Animator?

    private fun animateHighlighter(animator: Animator, flags: Int) {
        // Branch order sets priority. With flags 5 (bits 1 and 4) and both views not GONE, the
        // market-data view is chosen. If it is GONE, the page-config view is chosen. Flags 2 match
        // neither bit, so the animation is cancelled.
        when {
            flags and MKT_DATA_EXP_HIGHLIGHTER_FLAGS != 0 && mktDataExpHighlighter.visibility != View.GONE -> {
                switchHighlighter(animator, mktDataExpHighlighter)
            }

            flags and PAGE_CONFIG_BTN_HIGHLIGHTER_FLAGS != 0 && pageConfigBtnHighlighter.visibility != View.GONE -> {
                switchHighlighter(animator, pageConfigBtnHighlighter)
            }

            else -> {
                currentHighlighter = null
                animator.cancel()
            }
        }
    }

    /**
     * Returns Unit without touching the animator when the target is unchanged, so repeated calls
     * do not restart the pulse. The previous target becomes INVISIBLE unless it was already GONE,
     * which keeps a view hidden by hideHighlighter from coming back.
     */
    private fun switchHighlighter(animator: Animator, highlighter: View) = if (currentHighlighter !== highlighter) {
        currentHighlighter?.takeIf { it.visibility != View.GONE }?.visibility = View.INVISIBLE
        highlighter.visibility = View.VISIBLE
        animator.setTarget(highlighter)
        animator.start()
        currentHighlighter = highlighter
    } else Unit

    private fun getConfig() = TwsPersistentSettings.instance

    /**
     * Calls with any view other than the two markers are ignored, and so are views already GONE.
     * Otherwise the view is made GONE before the target is picked again, so animateHighlighter
     * skips it.
     */
    fun hideHighlighter(highlighterView: View) {
        animator?.also { animator ->
            getConfig()?.also { config ->
                when {
                    highlighterView === mktDataExpHighlighter || highlighterView === pageConfigBtnHighlighter -> {
                        if (highlighterView.visibility != View.GONE) {
                            highlighterView.visibility = View.GONE
                            animateHighlighter(animator, config.qd4ItemsHighlight)
                        }
                    }
                }
            }
        }
    }

    /**
     * GONE is sticky here: a view already GONE stays GONE even when its bit is set. A view that is
     * not GONE becomes INVISIBLE (bit set) or GONE (bit clear).
     */
    private fun setHighlighterVisibility(highlightFlags: Int, mask: Int, view: View) {
        view.visibility = if (highlightFlags and mask != 0 && view.visibility != View.GONE) View.INVISIBLE else View.GONE
    }

    private fun updateVisibility(flags: Int) {
        setHighlighterVisibility(flags, MKT_DATA_EXP_HIGHLIGHTER_FLAGS, mktDataExpHighlighter)
        setHighlighterVisibility(flags, PAGE_CONFIG_BTN_HIGHLIGHTER_FLAGS, pageConfigBtnHighlighter)
    }

    /**
     * Mirror of hideHighlighter. Only a GONE marker is restored to INVISIBLE, which makes it
     * eligible again when the target is picked.
     */
    fun showHighlighter(highlighterView: View) {
        animator?.also { animator ->
            getConfig()?.also { config ->
                when {
                    highlighterView === mktDataExpHighlighter || highlighterView === pageConfigBtnHighlighter -> {
                        if (highlighterView.visibility == View.GONE) {
                            highlighterView.visibility = View.INVISIBLE
                            animateHighlighter(animator, config.qd4ItemsHighlight)
                        }
                    }
                }
            }
        }
    }

    /**
     * The target is recomputed only when disableQd4ItemHighlight returns true. Flags are then read
     * back from settings, so visibility and the target follow the updated mask.
     */
    fun onHighlighterShown(highlighterView: View) {
        animator?.also { animator ->
            getConfig()?.also { config ->
                val isAnyFlagsDisabled = when {
                    highlighterView === mktDataExpHighlighter -> config.disableQd4ItemHighlight(MKT_DATA_EXP_HIGHLIGHTER_FLAGS)
                    highlighterView === pageConfigBtnHighlighter -> config.disableQd4ItemHighlight(PAGE_CONFIG_BTN_HIGHLIGHTER_FLAGS)
                    else -> false
                }

                if (isAnyFlagsDisabled) {
                    val qd4ItemsHighlight = config.qd4ItemsHighlight
                    updateVisibility(qd4ItemsHighlight)
                    animateHighlighter(animator, qd4ItemsHighlight)
                }
            }
        }
    }

    private fun pauseAnimation() = animator?.also { animator ->
        currentHighlighter?.visibility = View.INVISIBLE
        animator.pause()
    }

    private fun resumeAnimation() = animator?.also { animator ->
        currentHighlighter?.visibility = View.VISIBLE
        animator.resume()
    }

    init {
        // A missing settings instance is treated like an empty mask. Visibility is applied before
        // animateHighlighter because that call skips GONE views.
        val qd4ItemsHighlight = getConfig()?.qd4ItemsHighlight ?: 0
        updateVisibility(qd4ItemsHighlight)
        if (qd4ItemsHighlight == 0) {
            animator = null
        } else {
            animator = AnimatorInflater.loadAnimator(mktDataExpHighlighter.context, R.animator.pulsing_anim).also { anim ->
                animateHighlighter(anim, qd4ItemsHighlight)
            }
            appBarLayout.addOnOffsetChangedListener(AppBarOffsetListener())
        }
    }

    companion object {
        /**
         * Bit values 1 and 4. They are tested against the same mask that onHighlighterShown passes
         * to disableQd4ItemHighlight.
         */
        private const val MKT_DATA_EXP_HIGHLIGHTER_FLAGS = 1 shl 0
        private const val PAGE_CONFIG_BTN_HIGHLIGHTER_FLAGS = 1 shl 2
    }
}
