/*
 * An order-screen row holder that, after the base binding, writes the record's contract
 * description into the symbol view, with the record's coloured text added as a bold note.
 */
package app.lorrevik

import android.app.Activity
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.orders.RecordViewHolder
import atws.shared.util.BaseUIUtil
import control.Record
import app.contract3.ContractDescription2

class SymbolTextRow(activity: Activity, view: View, onClickListener: View.OnClickListener, heightSensitiveView: Boolean, record: Record) :
        RecordViewHolder(activity, view, onClickListener, heightSensitiveView, record) {
    private val symbolView: TextView = view.findViewById(R.id.symbol)

    override fun bindRecord(record: Record?) {
        super.bindRecord(record)
        // A null record leaves the symbol view showing its previous text.
        if (record == null) return
        val text = BaseUIUtil.appendBoldNote(ContractDescription2.descriptionFromRecord(record), BaseUIUtil.getRecordTextWithColor(symbolView.context, record))
        symbolView.text = text
    }
}
