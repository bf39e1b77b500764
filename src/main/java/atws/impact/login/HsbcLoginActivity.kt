/*
 * Runs a swipeable login carousel: a ViewPager2 fed by PageAdapter shows one page per LoginPage
 * entry, and a TabLayout linked through TabLayoutMediator serves as its page indicator. Tab
 * selection is what sets currentIndex; the chevrons read it to pick the neighbouring tab, and it
 * decides which chevrons look active or disabled. Page backgrounds are built together the first
 * time a page binds, then cached and shared by all pages. The index is written to the saved-state
 * bundle and read back on creation.
 */
package atws.impact.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import atws.activity.config.LoginOptionsActivity
import atws.app.R
import atws.shared.ui.component.ChevronView
import atws.shared.util.BaseUIUtil

import app.colors.ArgbColor
import app.platform.AtwsPlatform
import app.resources.AndroidResources

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import hsbc.login.PartnerAppLoginLogic

import renririo.LoginPage

import utils.inflate2

class HsbcLoginActivity : ImpactLoginActivity() {

    companion object {
        private const val CURRENT_INDEX_INTENT_KEY = "intent_key_current_index"

        /**
         * Loaded once for the class; its size sets the adapter's item count and so the number of
         * indicator tabs.
         */
        private val PAGES: Array<LoginPage> = LoginPage.getPages()

        /**
         * Background images are decoded at this size, and the overlay path is computed in the same
         * coordinates.
         */
        private val ORIGINAL_BACKGROUND_WIDTH = 780
        private val ORIGINAL_BACKGROUND_HEIGHT = 1028
    }

    /**
     * Each holder registers the logo's backdoor click listener once, when it is created, not on
     * every bind.
     */
    inner class PageViewHolder(pageView: View) : RecyclerView.ViewHolder(pageView) {
        val titleText = pageView.findViewById<TextView>(R.id.title_text)
        val descriptionText = pageView.findViewById<TextView>(R.id.title_description)
        val backgroundImage = pageView.findViewById<ImageView>(R.id.background_image)

        init {
            LoginOptionsActivity.addBackdoorClickListener(pageView.findViewById(R.id.wl_logo))
        }

        /**
         * An index outside PAGES leaves the recycled views unchanged.
         */
        fun bind(pageIndex: Int) {
            if (pageIndex >= 0 && pageIndex < PAGES.size) {
                titleText.text = AndroidResources.getJoinedString(PAGES[pageIndex].titleRes, "\${mobileTws}")
                descriptionText.text =
                    AndroidResources.getJoinedString(PAGES[pageIndex].descriptionRes, "\${mobileTws}")
                // The first bind builds every page's background at once, so this call is slower
                // than later binds.
                backgroundImage.setImageBitmap(getCalculatedBackground(pageIndex))
            }
        }
    }

    private lateinit var m_startChevron: ChevronView
    private lateinit var m_endChevron: ChevronView
    private lateinit var m_viewPager: ViewPager2
    private lateinit var m_adapter: PageAdapter
    private lateinit var m_indicator: TabLayout

    private var currentIndex = 0

    private var m_chevronColorActive: Int = 0
    private var m_chevronColorDisabled: Int = 0

    /**
     * Empty until getCalculatedBackground first runs, then replaced by the full list in PAGES
     * order.
     */
    private var calculatedBackgroundImages = ArrayList<Bitmap>()
    /**
     * Decodes each page image, sampled to the fixed background size. In right-to-left layouts the
     * image is mirrored horizontally, otherwise it is copied as is. The same white path is then
     * filled over it. Entries match PAGES by index.
     */
    private fun calculateBackgrounds(): ArrayList<Bitmap> {
        val result = ArrayList<Bitmap>()
        val w = ORIGINAL_BACKGROUND_WIDTH * 1.0f
        val h = ORIGINAL_BACKGROUND_HEIGHT * 1.0f
        val isRTL = BaseUIUtil.isRtl()
        val path = getPathForBitmap(w, h, isRTL)
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = ArgbColor.WHITE
        }
        PAGES.forEach {
            val original = BaseUIUtil.decodeResourceSampled(
                    resources,
                    it.imageRes,
                    w.toInt(),
                    h.toInt()
            )

            // A scale of -1 on x with the identity on y flips the image left to right, so the
            // artwork mirrors along with the right-to-left layout.
            val calculated: Bitmap = if (isRTL) {
                val matrix = Matrix()
                matrix.preScale(-1.0f, 1.0f)
                Bitmap.createBitmap(
                        original,
                        0,
                        0,
                        w.toInt(),
                        h.toInt(),
                        matrix,
                        false
                )
            } else {
                // Copied with the mutable flag because Canvas can only draw into a mutable bitmap.
                original.copy(Bitmap.Config.ARGB_8888, true)
            }
            Canvas(calculated).drawPath(path, paint)
            result.add(calculated)
        }
        return result
    }

    /**
     * Builds the cache on the first call. Returns null, instead of throwing, for an index outside
     * the cached list.
     */
    private fun getCalculatedBackground(index: Int): Bitmap? {
        synchronized(calculatedBackgroundImages) {
            if (calculatedBackgroundImages.isEmpty()) {
                calculatedBackgroundImages = calculateBackgrounds()
            }
            return if (index < 0 || index >= calculatedBackgroundImages.size) null else calculatedBackgroundImages[index]
        }
    }

    /**
     * In left-to-right layouts with w=780 and h=1028, the path starts at the implicit origin (0,0)
     * and runs to (260,0), (0,260), (780,1028) and (0,1028), then closes. This fills a top-left
     * corner triangle and the region below the diagonal from (0,260) to (780,1028). The
     * right-to-left branch traces the mirror image: (780,0), (520,0), (780,260), (0,1028),
     * (780,1028).
     */
    private fun getPathForBitmap(w: Float, h: Float, isRTL: Boolean): Path {
        return Path().apply {
            if (isRTL) {
                moveTo(w, 0f)
                lineTo(2 * w / 3, 0f)
                lineTo(w, w / 3)
                lineTo(0f, h)
                lineTo(w, h)
            } else {
                val blackSpreadLine = w / 3
                lineTo(blackSpreadLine, 0f)
                lineTo(0f, blackSpreadLine)
                lineTo(w, h)
                lineTo(0f, h)
            }
            close()
        }
    }

    /**
     * With 3 tabs, index 2 gives 3 >= 3, so the end chevron is disabled. With no tabs, both
     * chevrons are disabled.
     */
    private fun setChevronColorsDependingOnIndex() {
        val isLast = currentIndex + 1 >= m_indicator.tabCount
        val isFirst = currentIndex <= 0
        if (!isFirst) {
            m_startChevron.setColor(m_chevronColorActive)
        } else {
            m_startChevron.setColor(m_chevronColorDisabled)
        }
        if (!isLast) {
            m_endChevron.setColor(m_chevronColorActive)
        } else {
            m_endChevron.setColor(m_chevronColorDisabled)
        }
    }

    override fun contentLayoutId()= R.layout.hsbc_login_activity
    override fun initToolbar(resourceId: Int) {}
    override fun supportsAutofill(): Boolean = false
    override fun getThemeId(): Int = R.style.Theme_ImpactBase_Light_HSBC

    /**
     * Together with the fullscreen flag set in onCreateGuarded, this lets the carousel show behind
     * a transparent status bar.
     */
    override fun initStatusBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun provideLoginLogic(): PartnerAppLoginLogic {
        return PartnerAppLoginLogic(this)
    }

    /**
     * Finishes the activity directly instead of using the default back handling, then calls the
     * platform's updateState with true.
     */
    override fun onBackPressed() {
        finish()
        AtwsPlatform.requireInstance().updateState(true)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // The fullscreen flag is set before the base setup call.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreateGuarded(savedInstanceState)
        // Resolved once from the current theme and reused on every selection change.
        m_chevronColorActive = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_strong)
        m_chevronColorDisabled = BaseUIUtil.getThemeColor(this, R.attr.impact_fg_disabled)

        m_viewPager = findViewById(R.id.view_pager)
        m_indicator = findViewById(R.id.indicator)

        m_startChevron = findViewById(R.id.chevron_start)
        m_endChevron = findViewById(R.id.chevron_end)

        m_adapter = PageAdapter()
        m_viewPager.apply {
            adapter = m_adapter
        }
        // One tab is created per adapter item. Tabs are not clickable, so pages change only by
        // swiping or by the chevrons, and the mediator keeps the tab selection in step with the
        // pager.
        TabLayoutMediator(m_indicator, m_viewPager) { tab, _ -> tab.view.isClickable = false }.attach()


        // Falls back to 0 when there is no saved state or the key is missing.
        currentIndex = savedInstanceState?.getInt(CURRENT_INDEX_INTENT_KEY) ?: 0
        // Apart from the restore above, this listener is the only place that sets currentIndex.
        m_indicator.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentIndex = tab.position
                setChevronColorsDependingOnIndex()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                //nothing to do here
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                //on selection on a page again do nothing
            }
        })

        m_startChevron.setOnClickListener {
            //if is not on first page then it can press the previous button
            if(currentIndex > 0){
                // Selecting a tab moves the pager through the mediator and fires onTabSelected,
                // which updates the index and the chevron colors.
                m_indicator.getTabAt(currentIndex - 1)?.select()
            }
        }
        m_endChevron.setOnClickListener {
            //if is not on the last page then it can press the next button
            if(currentIndex + 1 < m_indicator.tabCount) {
                m_indicator.getTabAt(currentIndex + 1)?.select()
            }
        }
        // Sets the chevron colors for the starting index before any tab selection has happened.
        setChevronColorsDependingOnIndex()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // When outState is null, no index is saved, and the next creation starts at 0.
        outState?.putInt(CURRENT_INDEX_INTENT_KEY, currentIndex)
    }

    /**
     * Uses a single view type; the adapter position is used directly as the PAGES index.
     */
    inner class PageAdapter : RecyclerView.Adapter<PageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent.inflate2(R.layout.hsbc_login_carousel_page))
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount() = PAGES.size
    }
}
