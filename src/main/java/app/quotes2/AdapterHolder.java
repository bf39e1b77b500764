package app.quotes2;

import app.columnids.FlagSet;
import app.quotes.QuotesTableRow;

import control.Record;
import control.RecordSource;

/**
 * The record listener of the shown quote rows: it asks for the fields of the adapter's columns and
 * redraws the row of a changed record, once its item has taken the record's fields. The adapter can
 * be swapped while the rows stay subscribed.
 */
public class AdapterHolder implements RecordSource {
    public QuotesAdapter m_adapter;
    public final FlagSet m_fields = new FlagSet();

    /**
     * Listener of the rows that are subscribed without being shown: their records keep their data
     * current, and nothing is redrawn.
     */
    public final RecordSource m_recordListener = new RecordSource() {
        @Override
        public FlagSet getContract() {
            return m_fields;
        }
    };

    public AdapterHolder(QuotesAdapter adapter) {
        setAdapter(adapter);
    }

    public QuotesAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * The fields follow the columns of the new adapter; a null adapter keeps the fields.
     */
    public void setAdapter(QuotesAdapter adapter) {
        m_adapter = adapter;
        if (adapter != null) {
            m_fields.clear();
            m_fields.addAll(adapter.getColumnIds());
        }
    }

    /**
     * Lets go of the adapter (the subscription's unbind); the fields stay, as the rows' records were
     * asked for with them and are asked for again with them when the page is bound once more.
     */
    public void clear() {
        m_adapter = null;
    }

    public RecordSource getRecordListener() {
        return m_recordListener;
    }

    @Override
    public FlagSet getContract() {
        return m_fields;
    }

    @Override
    public void onRecordChanged(Record record) {
        final QuotesAdapter adapter = m_adapter;
        if (adapter != null) {
            final QuotesTableRow row = adapter.findRowForRecord(record);
            // Records of rows this adapter does not show are ignored.
            if (row != null) {
                adapter.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        row.updateRecord(record, false);
                        adapter.notifyRowChanged(row);
                    }
                });
            }
        }
    }
}
