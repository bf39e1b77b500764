/*
 * Maps each redirect destination to the Activity class it opens and the localized title shown for
 * it, both looked up from the activity router and string resources each time they are asked for.
 * Callers choose a constant from a free-form name or an option key through the companion, and fall
 * back to DEFAULT when nothing matches. They then ask that constant for its class and title.
 * DEFAULT and CONTRACT_DETAILS give the same activity and title, so they differ only in the
 * isDefault and isSupported checks.
 */
package atws.shared.selectcontract

import android.app.Activity
import app.contract3.SecType
import app.ids.StringIds
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import utils.CommonUtils2
enum class RedirectTarget {

    DEFAULT {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_CONTRACT_DETAILS_TITLE)
    },
    CONTRACT_DETAILS {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_CONTRACT_DETAILS_TITLE)
    },
    OPTIONS {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getOptionsActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_OPTIONS_TITLE)
    },
    OPTIONS_WIZARD {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getOptionsWizardActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_OPTIONS_WIZARD_TITLE)
    },
    BOOK_TRADER {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getAlraFenActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_BOOK_TRADER_TITLE)
    },
    ORDER_EDIT {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getOrderActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_ORDER_EDIT_TITLE)
    },
    TAX_OPTIMIZER {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().getTaxOptimizerWebActivityClass()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_TAX_OPTIMIZER_TITLE)
    },
    CALENDAR {
        override fun getRedirectClass(): Class<out Activity> = AppPlatformHolder.getActivityRouter().calendarActivity()
        override fun title(): String = AndroidResources.getString(StringIds.REDIRECT_CALENDAR_TITLE)
    };

    /**
     * Nothing is cached in the enum, so each call asks the router again.
     */
    abstract fun getRedirectClass(): Class<out Activity>
    abstract fun title(): String

    companion object {
        /**
         * Matches the constant name ignoring case, so "options" and "OPTIONS" both give OPTIONS. A
         * null, empty or unknown name gives DEFAULT instead of throwing as valueOf would.
         */
        fun fromName(name: String?): RedirectTarget {
            return RedirectTarget.values()
                .firstOrNull { it.name.equals(name, true) }
                ?: DEFAULT
        }

        /**
         * Any non-empty key that contains the options sec-type code anywhere gives OPTIONS. This
         * is a plain substring test, and it never yields OPTIONS_WIZARD.
         */
        fun fromOptionKey(optionKey: String?): RedirectTarget = if (CommonUtils2.isNotEmpty(optionKey) && optionKey!!.contains(SecType.OPTIONS.code)) {
            OPTIONS
        } else {
            DEFAULT
        }

        /**
         * Null counts as default, so callers may pass an absent target.
         */
        fun isDefault(target: RedirectTarget?): Boolean = target == null || target == DEFAULT

        /**
         * Null gives false here, unlike isDefault.
         */
        fun isOptions(target: RedirectTarget?): Boolean = target == OPTIONS || target == OPTIONS_WIZARD

        /**
         * Every target but the default is a redirect the search screen handles itself (the query
         * screen's exit lets only the default reach its plain finish).
         */
        @JvmStatic
        fun isSupported(target: RedirectTarget?): Boolean = !isDefault(target)
    }
}
