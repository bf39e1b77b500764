/*
 * One tooltip step: target view id, texts, gravity, highlight flag, callbacks and a name for error
 * logs.
 */
package atws.shared.ui

open class ToolTipData(
    val targetViewId: Int,
    val title: String?,
    val description: String?,
    val actionLabel: String?,
    val gravity: Int,
    val highlighted: Boolean,
    val showAction: (() -> Unit)?,
    val dismissAction: (() -> Unit)?,
    val debugName: String,
    val dismissOnTap: Boolean = false
)
