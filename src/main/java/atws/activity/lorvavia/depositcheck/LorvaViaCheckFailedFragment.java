/*
 * Shows the deposit-check failure screen: a fixed title and message, an error icon with the check
 * image when one is set, a list of reason strings, and a Done button that runs the activity's back
 * action. The reasons travel through the fragment arguments set by createFragment, so they are
 * available again when the fragment is recreated. The image lives only in a field and may arrive
 * before or after the views exist. Both setCheckImage and view creation go through initCheckUI to
 * keep the icon and check image views in step. ReasonsAdapter renders each reason as a one-line
 * platform list item.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaCheckFailedFragment extends LorvaViaBaseFragment {

    private static final String REASONS = "LorvaViaCheckFailedFragment.reasons";

    private Bitmap m_image;

    private ImageView m_resultIV;
    private ImageView m_checkIV;

    /**
     * The array must not be null, because the adapter reads its length and indexes it directly.
     */
    public static LorvaViaCheckFailedFragment createFragment(String[] reasons) {
        LorvaViaCheckFailedFragment fragment = new LorvaViaCheckFailedFragment();
        Bundle args = new Bundle();
        args.putStringArray(REASONS, reasons);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The error icon and check image are shown or hidden together, and with no image the check
     * view's bitmap is also cleared so an earlier image does not linger.
     */
    private void initCheckUI() {
        if (m_image != null) {
            m_resultIV.setVisibility(View.VISIBLE);
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        } else {
            m_resultIV.setVisibility(View.GONE);
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_check_failed_fragment, container, false);

        TextView titleTV = view.findViewById(R.id.titleTextView);
        titleTV.setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_TITLE);

        TextView messageTV = view.findViewById(R.id.messageTextView);
        messageTV.setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_MESSAGE);

        m_resultIV = view.findViewById(R.id.resultImageView);
        m_resultIV.setImageResource(LorvaViaAlertFragment.errorImage());
        m_checkIV = view.findViewById(R.id.checkImageView);
        initCheckUI();

        RecyclerView reasonsRV = view.findViewById(R.id.reasonRecyclerView);
        // This assumes the fragment was built by createFragment, since getArguments is used
        // without a null check.
        String[] reasons = getArguments().getStringArray(REASONS);
        reasonsRV.setAdapter(new ReasonsAdapter(getContext(), reasons));

        View doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done leaves the screen through the activity's normal back handling rather than a
                // dedicated navigation call.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The image survives view recreation, because onDestroyViewGuarded drops only the views,
        // and it is released here when the fragment itself is destroyed.
        m_image = null;
    }

    @Override
    public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        m_resultIV = null;
        // Null view references mark that no view exists; setCheckImage checks m_checkIV to decide
        // whether to refresh the UI now or leave it to view creation.
        m_checkIV = null;
    }

    public void setCheckImage(Bitmap image) {
        m_image = image;
        // Before the view exists the image is only stored, and onCreateViewGuarded applies it
        // through initCheckUI.
        if (m_checkIV != null) {
            initCheckUI();
        }
    }

    public static class ReasonsAdapter extends RecyclerView.Adapter<ReasonsAdapter.ReasonViewHolder> {

        public static class ReasonViewHolder extends RecyclerView.ViewHolder {

            public final TextView textView;

            public ReasonViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(android.R.id.text1);
            }
        }

        public final LayoutInflater inflater;
        public final String[] reasons;

        public ReasonsAdapter(Context context, String[] reasons) {
            // The inflater is taken from the given context, so the fragment's context must be
            // non-null when the adapter is built.
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.reasons = reasons;
        }

        @Override
        public void onBindViewHolder(@NonNull ReasonViewHolder holder, int position) {
            holder.textView.setText(reasons[position]);
        }

        @NonNull
        @Override
        public ReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(android.R.layout.simple_list_item_1, parent,false);
            return new ReasonViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return reasons.length;
        }
    }
}
