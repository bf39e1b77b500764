/*
 * Runs the bottom navigation hint: each menu label slides up by the hint height while the hint
 * view slides to its resting position, and after a pause both move back. Each label and the hint
 * get two ObjectAnimators that are started directly, so the timing comes from each animator's own
 * delay: the first move starts after 500 ms, the return after 5800 ms, and each lasts 300 ms.
 */
package atws.activity.navmenu

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import atws.app.R
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources

class BottomNavHintAnimation {
    companion object {
        /**
         * Read once, when the companion is first used, and truncated to Int before the dp-to-px
         * conversion in animateHint.
         */
        private val hintHeight = AndroidResources.getDimension2(R.dimen.bottom_nav_hint_height)

        fun animateHint(menuView: ViewGroup, hint: View?) {
            // Small and large label of every menu child; missing ones stay in the list as null
            val labels = mutableListOf<View?>().apply {
                for (i in 0..menuView.childCount) {
                    add(menuView.getChildAt(i)?.findViewById<View>(R.id.navigation_bar_item_small_label_view))
                    add(menuView.getChildAt(i)?.findViewById<View>(R.id.navigation_bar_item_large_label_view))
                }
            }

            // Both label and hint animations use this one pixel distance, so the labels rise by
            // exactly the space the hint takes.
            val heightPx = BaseUIUtil.dpToPx(hintHeight.toInt()).toFloat()
            labels.forEach {
                AnimatorSet().apply {
                    this.playSequentially(ObjectAnimator.ofFloat(it, "translationY", -heightPx).apply {
                        this.startDelay = 500
                        this.duration = 300
                        this.start()
                    }, ObjectAnimator.ofFloat(it, "translationY", 0f).apply {
                        this.startDelay = 5800
                        this.duration = 300
                        this.start()
                    })
                }
            }


            AnimatorSet().apply {
                // The hint goes to 0, then back to +heightPx, which is the reverse of the labels'
                // move to -heightPx and back to 0.
                this.playSequentially(ObjectAnimator.ofFloat(hint, "translationY", 0F).apply {
                    this.startDelay = 500
                    this.duration = 300
                    this.start()
                },
                    ObjectAnimator.ofFloat(hint, "translationY", heightPx).apply {
                        this.startDelay = 5800
                        this.duration = 300
                        this.start()
                    }
                )
            }
        }
    }

}
