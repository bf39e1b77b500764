/*
 * Snapshot of the orders screen state: the flags are vals that change only through copy(), and the
 * four event fields are vars so consumers can clear them.
 */
package atws.activity.portfolio

data class PortfolioOrdersViewState(
        val localSearchMode: Boolean,
        val ordersReceived: Boolean,
        var localSearchModeSetEvent: PortfolioPlaceholder?,
        var extraListenerEmitEvent: PortfolioStub?,
        var filterTextChangedEvent: PortfolioMarker?,
        var updateSortEvent: PortfolioPlaceholder2?,
        val showCancelledOrders: Boolean,
        val showFilledOrders: Boolean
)
