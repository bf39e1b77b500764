/*
 * Collects the orders presenter's view state and passes each emission to the fragment's render,
 * using collectLatest so only the newest state's handling continues when emissions overlap.
 */
package atws.activity.portfolio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class PortfolioOrdersSubscriber(private val fragment: PortfolioOrdersFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        fragment.presenter.getViewStateHolder().collectLatest { state -> fragment.render(state) }
    }
}
