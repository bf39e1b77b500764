/*
 * Static helpers on the companion object that build colored, bolded or image-bearing spannable
 * text, format signed currency amounts, open server-defined links and bind compliance annotation
 * buttons. Link handling runs handleLink, then applyLinks, then openLink. Links come from the
 * LinksManager cache when it has the type. Otherwise they come from an asynchronous request, whose
 * LinksFetchCallback posts the same applyLinks step. openLink sends https URLs to an in-app web
 * activity and every other scheme to the SSO authenticator.
 */
package utils

import account.AccountNotice
import app.alerts.SsoAuthenticator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.icu.util.Currency
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import utils.AppConfig
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.ComplianceAnnotationBinder
import atws.shared.util.BaseUIUtil
import atws.shared.util.TwsLinkUtil
import atws.shared.web.WebRequestParams
import control.LinksManager
import control.OrderSide
import AlvoVik.AlvoVikClient
import app.melneto.LorvaViaPlatformAccessor
import app.ids.AttrIds
import app.ids.LayoutIds2
import app.ids.ViewIds
import app.links.Link
import app.links.LinksListener
import links.LinksDescriptor
import app.navigation.AppPlatformHolder
import utils.CommonUtils2
import app.uar.UarDataManager

class LinkUtils {
    companion object impl {
        @JvmStatic
        fun createHighlightedText(context: Context, inputData: String?, orderData: OrderSide?): SpannableString {
            val spannableString = SpannableString(CommonUtils2.nullToEmpty(inputData))
            if (orderData == null) return spannableString
            // Longer names first, so only the most specific match gets colored
            val orderDataList = listOfNotNull(orderData.firstName, orderData.secondName)
                .sortedWith(compareByDescending { it.length })

            // Example: with names "Acme" and "Acme Corp" and input "Acme Corp shares", "Acme Corp"
            // is tried first and colored from index 0 to 9. The early return keeps "Acme" from
            // also being colored inside it.
            orderDataList.forEach {
                val index = spannableString.indexOf(it, ignoreCase = true)
                if (index != -1) {
                    val color = getTypeColor(orderData.code, context)
                    spannableString.setSpan(
                        ForegroundColorSpan(color), index, index + it.length, 0
                    )
                    return spannableString
                }
            }
            return spannableString
        }

        /**
         * True only in portrait orientation on a device that is not a tablet.
         */
        fun isSingleColumn(context: Context): Boolean {
            return BaseUIUtil.isPortrait(context) && !BaseUIUtil.isTablet()
        }

        /**
         * 'B' and 'I' use the buy color attribute, and 'S' and 'D' use the sell color. Any other
         * code, or null, uses the neutral color.
         */
        @JvmStatic
        fun getTypeColor(typeCode: Char?, context: Context): Int =
            BaseUIUtil.getThemeColor(
                context,
                when (typeCode) {
                    'B', 'I' -> AttrIds.buy_color
                    'S', 'D' -> AttrIds.sell_color
                    else -> AttrIds.neutral_color
                }
            )

        /**
         * Builds "first (second)", coloring each amount by its own sign and forcing a plus sign on
         * positive values. The first part is skipped when its amount is null, and the second when
         * its amount is null or blank.
         */
        fun buildColoredPair(
            context: Context,
            firstAmount: String?,
            secondAmount: String?
        ): SpannableStringBuilder {
            val builder = SpannableStringBuilder("")

            // First value
            if (firstAmount != null) {
                val text = formatCurrency(currencyCode = null, amount = firstAmount, true)
                val startIndex = 0

                builder.append(text)
                builder.setSpan(
                    ForegroundColorSpan(BaseUIUtil.getSignColor(firstAmount, context)),
                    startIndex,
                    startIndex + text.length,
                    0
                )
            }

            // Second value, colored without the leading space
            if (!secondAmount.isNullOrBlank()) {
                // Example: with a 3-character first part and a second part formatted as -5, text
                // is " (-5)" and starts at 3. The span covers 4 to 8, so the space stays
                // uncolored.
                val text = " (${formatCurrency(currencyCode = null, amount = secondAmount, true)})"
                val startIndex = builder.toString().length

                builder.append(text)
                builder.setSpan(
                    ForegroundColorSpan(BaseUIUtil.getSignColor(secondAmount, context)),
                    startIndex + 1,
                    startIndex + text.length,
                    0
                )
            }

            return builder
        }


        /**
         * Java-callable formatting that never adds a plus sign to positive amounts.
         */
        @JvmStatic
        fun formatAmount(currencyCode: String?, amount: String?): String {
            return formatCurrency(currencyCode, amount)
        }

        /**
         * Returns "" for a null or empty amount. The sign comes from the first character and is
         * dropped when every digit is zero, so "-0.00" loses its minus. isPositive adds "+" to
         * other non-negative amounts. If Currency.getInstance throws for the code, the signed
         * amount is returned with no symbol.
         */
        fun formatCurrency(
            currencyCode: String?,
            amount: String?,
            isPositive: Boolean = false
        ): String {
            if (amount == null) {
                return ""
            }
            if (amount.isEmpty()) {
                return ""
            }
            var sign = ""
            var isZero = true
            // Stops at the first nonzero digit. Non-digits such as '-', '.' or separators are
            // skipped, so an amount with no digits at all counts as zero.
            for (c in amount) {
                if (Character.isDigit(c)) {
                    if (c != '0') {
                        isZero = false
                        break
                    }
                }
            }
            val isNegative = amount[0] == '-'
            val rawAmount = if (isNegative) amount.substring(1) else amount
            if (isZero) {
                sign = ""
            } else {
                if (isNegative) {
                    sign = "-"
                } else if (isPositive) {
                    sign = "+"
                }
            }

            var symbol: String
            try {
                symbol = Currency.getInstance(currencyCode).symbol ?: (sign + rawAmount)
            } catch (e: java.lang.Exception) {
                return sign + rawAmount
            }
            // Single-character symbols go before the amount, longer ones after it
            return if (symbol.length == 1) {
                sign + symbol + rawAmount
            } else {
                sign + rawAmount + symbol
            }
        }

        /**
         * Receives the asynchronously requested links and keeps only the list under the requested
         * type, then hands it to applyLinks through BaseTwsPlatform.post. A missing type becomes
         * an empty list, so nothing opens.
         */
        class LinksFetchCallback(
            private val linksDescriptor: LinksDescriptor,
            private val linkTypeString: String
        ) : LinksListener {
            override fun onLinks(links: Map<String, List<Link>>) {
                BaseTwsPlatform.post {
                    applyLinks(linksDescriptor, links[linkTypeString] ?: emptyList())
                }
            }

            /**
             * A failure is only logged. The link is not opened and no retry happens here.
             */
            override fun report(str: String?) {
                CommonUtils2.logErrorMessage("Failed to get links for $linkTypeString. Reason: ${CommonUtils2.nullToEmpty(str)}")
            }
        }

        /**
         * Returns early for a null link type or an empty type string. It uses LinksManager's
         * cached list when one exists for the type, and otherwise requests that type and finishes
         * in LinksFetchCallback.
         */
        @JvmStatic
        fun handleLink(linksDescriptor: LinksDescriptor) {
            val linkType = linksDescriptor.linkType() ?: return
            val linkTypeString = linkType.linkType()
            if (CommonUtils2.isEmptyText(linkTypeString)) return
            val links = LinksManager.getInstance().links[linkTypeString]
            if (links == null){
                UarDataManager.requestLinks(linkTypeString, LinksFetchCallback(linksDescriptor, linkTypeString))
            } else {
                applyLinks(linksDescriptor,links)
            }
        }

        /**
         * Opens every link whose title equals the descriptor's link id, so duplicate titles open
         * more than one. A null id opens nothing.
         */
        private fun applyLinks(
            linksDescriptor: LinksDescriptor,
            links: List<Link>
        ) {
            val id = linksDescriptor.linkId() ?: return
            links.forEach {
                    if (it.title == id) {
                        openLink(it)
                    }
            }
        }

        /**
         * Does nothing if the resolved URL, the display name or the current activity is null.
         * Https URLs open in the router's web app activity with SSO authentication skipped. Any
         * other scheme goes through SsoAuthenticator.
         */
        private fun openLink(linkData: Link) {
            val url = linkData.resolvedUrl ?: return
            val title = linkData.displayName ?: return
            val activity : Activity = AppPlatformHolder.getCurrentActivity() ?: return
            if (TwsLinkUtil.isHttpsUrl(Uri.parse(linkData.resolvedUrl).scheme)) {
                activity.run {
                    val activityRouter = AppPlatformHolder.getActivityRouter()
                    val intent = Intent(
                        this,
                        activityRouter.getWebAppActivityClass()
                    )
                        .putExtra(
                            "atws.activity.webapp.url.data",
                            WebRequestParams()
                                .setTitle(title)
                                .setBaseUrl(url)
                                .setSkipSsoAuthentication(true)
                        )

                    CommonUtils2.logMessageWithFlag("BaseLinksLogic.openInternalBrowser: $url", true)
                    startActivity(intent)
                }
            } else {
                SsoAuthenticator.openSsoLinkWithAction(
                    activity,
                    url,
                    title
                )
            }
        }

        fun bindAccountAnnotate(
            buttonView: ImageView?,
            buttonRootView: View?,
            item: AccountNotice?,
            currentScreen: String = "Portfolio"
        ) {

            if (buttonView == null || buttonRootView == null) {
                return
            }

            // The button is shown and clickable only for a notice whose condition is greater than
            // zero.
            val showAnnotate = item != null && item.condition > 0

            buttonView.visibility = if (showAnnotate) View.VISIBLE else View.GONE
            buttonRootView.setClickable(showAnnotate)

            if (item != null) {
                // A listener is attached for any non-null notice, even one with condition zero.
                buttonRootView.setOnClickListener {
                    openAccountAnnotate(
                        item,
                        currentScreen,
                        it
                    )
                }

                ComplianceAnnotationBinder.applyIconState(buttonView, item.condition)
                // Needed again because setOnClickListener makes a view clickable, which would
                // otherwise enable the root for a notice with condition zero.
                buttonRootView.setClickable(showAnnotate)
            }
        }
        private fun openAccountAnnotate(
            accountNotice: AccountNotice,
            currentScreen: String,
            view: View,
        ) {
            ComplianceAnnotationBinder.showAnnotationDialog(
                accountNotice,
                currentScreen,
                ""
            )
        }

        /**
         * Finds the first occurrence of the part in wholeMsg, so the builder must hold the same
         * text as wholeMsg. If the part is absent, nothing changes.
         */
        fun boldSubstring(spannableStringBuilder: SpannableStringBuilder, wholeMsg: String, boldPartOfMsg: String) {
            val spanStartIndex = wholeMsg.indexOf(boldPartOfMsg)
            if (spanStartIndex != -1) {
                spannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD),
                    spanStartIndex, spanStartIndex + boldPartOfMsg.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * True only when the AlvoVikClient lite activation check passes for the current debug flag
         * and the persisted isUuidChanged flag is false.
         */
        fun isLorvaViaActive(): Boolean {
            val connected = TwsPersistentSettings.instance.isUuidChanged
            return AlvoVikClient.isAppActivatedLite2(AppConfig.getInstance().isDebug(), LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)) && !connected
        }

        /**
         * Expects the builder to hold wholeMsg, which must contain " X ". A null drawable adds
         * nothing.
         */
        fun appendImageSpan(spannableStringBuilder: SpannableStringBuilder, drawable: Drawable?, wholeMsg: String) {
            if(drawable == null) return
            // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size
            // first.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

            // Example: in "Tap X to close", " X " starts at 3, so the span covers index 4 to 5,
            // the X alone.
            val xStartIndex = wholeMsg.indexOf(" X ")

            // The image replaces the "X" between the surrounding spaces
            spannableStringBuilder.setSpan(
                ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                xStartIndex + 1, xStartIndex + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        /**
         * Inflates the action item layout without a parent, so the caller must add it to a
         * container. The icon is tinted with the theme's primary text color and the subtitle is
         * forced visible.
         */
        fun createActionView(context: Context, @DrawableRes iconResId: Int, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit): View {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(LayoutIds2.action_item, null)
            view.run {
                val ivIconImage = findViewById<ImageView>(ViewIds.icon).apply {
                    visibility = View.VISIBLE
                    setImageResource(iconResId)
                    imageTintList = ColorStateList.valueOf(
                        BaseUIUtil.getThemeColor(context, android.R.attr.textColorPrimary)
                    )
                }
                findViewById<TextView>(ViewIds.title).run {
                    text = title
                }

                findViewById<TextView>(ViewIds.subtitle).run {
                    text = subtitle
                    visibility = View.VISIBLE
                }

                setOnClickListener { onClick() }

                setEnabled(enabled)

                // Disabled items are dimmed to a quarter opacity as well as ignoring clicks.
                alpha = if(enabled) 1.0f else 0.25f
            }
            return view
        }
    }
}
