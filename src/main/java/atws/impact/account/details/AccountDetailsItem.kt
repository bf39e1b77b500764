/*
 * Models the row kinds of the account details list, each subclass passing a fixed Type to the
 * base. ShowMoreItem keeps the index of its section and a mutable expanded flag.
 */
package atws.impact.account.details

import account.AccountNotice

abstract class AccountDetailsItem(val type: Type) {
    class HeaderItem() : AccountDetailsItem(Type.HEADER)

    class SectionHeaderItem(val title: String) : AccountDetailsItem(Type.SECTION_HEADER)

    class DataRowItem(val name: String, val value: String, val values: List<String>?, val accountKey: String?, val account: AccountNotice?,
                      val lastInGroup: Boolean) : AccountDetailsItem(Type.DATA_ROW)

    class ShowMoreItem(val groupIndex: Int, var expanded: Boolean = false) :
        AccountDetailsItem(Type.SHOW_MORE)

    enum class Type(val value: Int) {
        HEADER(0),
        SECTION_HEADER(1),
        DATA_ROW(2),
        SHOW_MORE(3)
        ;
    }
}
