/*
 * Holds the state that the compliance annotation bottom sheet renders and updates.
 */
package compliance

import app.compliance.StructuredPropertyResponse

data class ComplianceAnnotationBottomSheetDialogViewState(
    var isLearnMoreClicked: Boolean,
    val response: StructuredPropertyResponse,
    val screen: String?,
    val structuredProperty: String?)
