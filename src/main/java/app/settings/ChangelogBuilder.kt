/*
 * Builds the settings changelog as an ordered list of ChangelogGroup sections. Each section holds
 * SettingsChangelogItem rows that mark a setting as added, moved, removed or unflagged, or a
 * DownloadCallback row. A new list is built on every call, and some rows depend on state read at
 * that moment: debit card permission, limited account status and custom branding. Custom brands
 * get only the first four sections. Everyone else gets nine, and the Account menu and Portfolio
 * sections shrink when their conditions fail.
 */
package app.settings

import atws.app.R
import app.melneto.LorvaViaPlatformAccessor
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import atws.shared.app.BaseClient
import control.Control
import lorvavia.model.LorvaViaModel
import ssoserver.SsoAction

object ChangelogBuilder{
    /**
     * Sections are appended with += in display order inside apply. The mutable list is returned
     * typed as List, so callers receive it without mutators in its static type.
     */
    fun buildChangelog(): List<ChangelogGroup> =
        mutableListOf<ChangelogGroup>().apply {
            // This is the only row in its section and it is a removal, so it sets oldTitle and
            // explicitly leaves newTitle null. Rows that set only oldTitle are the removed rows
            // NAV_MENU, MANAGE_ACCOUNTS and DAILY_QUOTE.
            this += ChangelogGroup(
                title = R.string.GENERAL,
                items = listOf(
                    SettingsChangelogItem(
                        oldTitle = TradeCategory(R.string.NAV_MENU),
                        newTitle = null,
                        isRemoved = true,
                        descriptionResId = R.string.REMOVE_NAV_MENU_DESC
                    )
                )
            )
            // HOMEPAGE is used again as a title further down, so a group title is not a unique key
            // for a section.
            this += ChangelogGroup(
                title = R.string.HOMEPAGE,
                items = listOf(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.CUSTOMIZABLE_SHORTCUTS),
                        isAdded = true,
                        descriptionResId = R.string.CUSTOMIZABLE_SHORTCUTS_DESC
                    )

                )
            )
            // listOfNotNull drops the conditional rows that evaluate to null, so no empty rows
            // remain. With both conditions true the section has 10 items. For a limited account
            // without debit card access it has 8 items, and ChangelogGroup.rowCount then gives 9
            // with the header row.
            this += ChangelogGroup(
                title = R.string.ACCOUNT_MENU,
                items = listOfNotNull(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.GENERAL),
                        isAdded = true,
                        descriptionResId = R.string.ACCOUNT_MENU_GENERAL_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.SETTINGS),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_SETTINGS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.TRANSACTIONS),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_TRANSACTIONS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.ALERTS),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_ALERTS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.MESSAGE_CENTER),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_MESSAGE_CENTER_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.TWO_FACTOR_AUTHENTICATION),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_TWO_FACTOR_DESC
                    ),
                    if (Control.getInstance().allowedFeatures.isDebitCardAllowed(LorvaViaModel.isDebugLogging(), LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application))) {
                        // Included only when the allowed-features check passes. That check
                        // receives the debug logging flag and a platform accessor built from the
                        // application held by AppPlatformHolder.
                        SettingsChangelogItem(
                            newTitle = TradeCategory(R.string.LORVAVIA_DEBITCARD_BANKING_TITLE),
                            isMoved = true,
                            descriptionResId = R.string.ACCOUNT_MENU_DEBIT_CARDS_DESC
                        )
                    } else null,
                    if (!BaseClient.instance().isLimitedAccount()) {
                        // Left out for limited accounts. The same isLimitedAccount check also
                        // gates the Virtual FX row in the Portfolio section.
                        SettingsChangelogItem(
                            newTitle = TradeCategory(R.string.STATEMENTS_AND_TAX),
                            isMoved = true,
                            descriptionResId = R.string.ACCOUNT_MENU_STATEMENTS_AND_TAX_DESC
                        )
                    } else null,
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.TRANSFER_POSITIONS),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_TRANSFER_POSITIONS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.HELP_AND_FEEDBACK),
                        isMoved = true,
                        descriptionResId = R.string.ACCOUNT_MENU_HELP_AND_FEEDBACK_DESC
                    )
                )
            )
            // This single-row section is the last one that custom brands receive.
            this += ChangelogGroup(
                title = R.string.TRANSACTIONS,
                items = listOf(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT),
                        isMoved = true,
                        descriptionResId = R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT_DESC
                    )

                )
            )
            // return@apply leaves only the apply block, not buildChangelog. The four sections
            // above are kept and returned, and everything below is skipped.
            if (Control.isCustomBrand()) return@apply
            // This section holds a DownloadCallback with only a description instead of a
            // SettingsChangelogItem. ChangelogGroup.items is typed as CellBase, so a section can
            // hold any cell kind.
            this += ChangelogGroup(
                title = R.string.PREVIOUS_RELEASES,
                items = listOf(
                    DownloadCallback(
                        descriptionResId = R.string.PREVIOUS_RELEASES_DESC,
                    )
                )
            )
            // Second HOMEPAGE section. Several rows set no flag at all, so all four flags stay
            // false for them. SHORTCUTS passes a null description and DAILY_QUOTE gives none, so
            // descriptionResId can be null. WATCHLIST and FIN_LENS_SHORT share the same
            // description resource.
            this += ChangelogGroup(
                title = R.string.HOMEPAGE,
                items = listOf(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.SHORTCUTS),
                        isAdded = true,
                        descriptionResId = null
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.OPTIONS_EXPIRATION_AND_HEADLINES_),
                        isAdded = true,
                        descriptionResId = R.string.OPTIONS_EXPIRATION_AND_HEADLINES_DESC_
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.YOUR_POSITIONS),
                        isAdded = true,
                        descriptionResId = R.string.YOUR_POSITIONS_DESC_NEW
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.UPCOMING_PORTFOLIO_EVENTS),
                        isAdded = true,
                        descriptionResId = R.string.UPCOMING_PORTFOLIO_EVENTS_DESC_
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.WATCHLIST),
                        descriptionResId = R.string.WATCHLIST_OR_SOLVALIX_DESC_V2
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.FIN_LENS_SHORT),
                        descriptionResId = R.string.WATCHLIST_OR_SOLVALIX_DESC_V2
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.BRIEFING_COM_MARKET_UPDATE),
                        descriptionResId = R.string.BRIEFING_COM_MARKET_UPDATE_DESC_
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.COMPANIES_IN_THE_NEWS),
                        descriptionResId = R.string.COMPANIES_IN_THE_NEWS_DESC_1
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.NEWS),
                        descriptionResId = R.string.NEWS_DESC
                    ),
                    SettingsChangelogItem(
                        oldTitle = TradeCategory(R.string.MANAGE_ACCOUNTS),
                        isRemoved = true,
                        descriptionResId = R.string.MANAGE_ACCOUNTS_DESC,
                    ),
                    SettingsChangelogItem(
                        oldTitle = TradeCategory(R.string.DAILY_QUOTE),
                        isRemoved = true,
                    )
                )
            )
            // One added row, so this section's rowCount is 2.
            this += ChangelogGroup(
                title = R.string.TRADE_VERB,
                items = listOf(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.TOOLBOX),
                        isAdded = true,
                        descriptionResId = R.string.TOOLBOX_DESC
                    )

                )
            )
            // Rows come in three shapes: an unflagged General row, moved rows that set both
            // oldTitle and newTitle, and an added Orders row. listOfNotNull removes the Virtual FX
            // row for limited accounts, giving 4 items instead of 5. The Virtual FX link calls
            // setTag on the result of copy(), not on SsoAction.accountSettingsPage directly, and
            // uses the localized account settings label.
            this += ChangelogGroup(
                title = R.string.PORTFOLIO,
                items = listOfNotNull(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.GENERAL),
                        descriptionResId = R.string.PORTFOLIO_GENERAL_DESC
                    ),
                    if (!BaseClient.instance().isLimitedAccount()) SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.VIRTUAL_FX),
                        descriptionResId = R.string.VIRTUAL_FX_DESC,
                        descLinkInfo = AlertHost(
                            SsoAction.accountSettingsPage.copy().setTag(AndroidResources.getString(R.string.ACCOUNT_SETTINGS))
                        )
                    ) else null,
                    SettingsChangelogItem(
                        oldTitle = TradeCategory(R.string.OPTIONS_ITM_BRACKET),
                        newTitle = TradeCategory(R.string.OPTIONS_TAB),
                        isMoved = true,
                        descriptionResId = R.string.OPTIONS_TAB_NEW_DESC
                    ),
                    SettingsChangelogItem(
                        oldTitle = TradeCategory(R.string.CHANGELOG_ACCOUNTS),
                        newTitle = TradeCategory(R.string.BALANCES_TAB),
                        isMoved = true,
                        descriptionResId = R.string.BALANCES_TAB_NEW_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.ORDERS_TAB),
                        isAdded = true,
                        descriptionResId = R.string.ORDERS_TAB_NEW_DESC
                    )

                )
            )
            // One unflagged General row followed by seven added rows, so rowCount is 9.
            this += ChangelogGroup(
                title = R.string.MARKETS,
                items = listOf(
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.GENERAL),
                        descriptionResId = R.string.MARKETS_GENERAL_DESC_
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.MARKET_INDEXES),
                        isAdded = true,
                        descriptionResId = R.string.MARKET_INDEXES_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.UPCOMING_EVENTS),
                        isAdded = true,
                        descriptionResId = R.string.UPCOMING_EVENTS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.POPULAR_LISTS),
                        isAdded = true,
                        descriptionResId = R.string.POPULAR_LISTS_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.PERFORMANCE_BY_SECTOR),
                        isAdded = true,
                        descriptionResId = R.string.PERFORMANCE_BY_SECTOR_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.CRYPTO),
                        isAdded = true,
                        descriptionResId = R.string.CRYPTO_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.DISCOVER),
                        isAdded = true,
                        descriptionResId = R.string.DISCOVER_DESC
                    ),
                    SettingsChangelogItem(
                        newTitle = TradeCategory(R.string.CURRENCIES),
                        isAdded = true,
                        descriptionResId = R.string.CURRENCIES_DESC
                    )

                )
            )
        }
}
