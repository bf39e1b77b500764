package com.lanlazo.renbedex.misnapworkflow_UX2.ui.screen;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.ViewIds;

/**
 * Base class for fragments that display reason messages.
 */
public abstract class ReasonListFragment extends Fragment {
    /** Delay (milliseconds) before TTS Reason Messages are posted */
    public static final int TTS_DELAY_MS = 2000;

    /** Argument key of the doc checker */
    public static final String KEY_DOC_CHECKER = "KEY_DOC_CHECKER";

    /**
     * Set Reason Message
     * @param frame         Root View containing desired Reason field View
     * @param id            ID of Reason field to set message upon
     * @param stringResId   ID of desired Reason message string
     */
    public static void setReasonMessage(View frame, int id, int stringResId) {
        // Looks up the field view by id first, then its reasonText child, so each reason field
        // must contain a view with that id. A missing id gives a null and a NullPointerException.
        TextView textView = (TextView)frame.findViewById(id).findViewById(ViewIds.reasonText);
        textView.setText(stringResId);
    }
}
