package renririo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.AndroidResources;

import atws.app.R;

/**
 * Pages of the welcome carousel: the login pages, each with its title, description and image.
 */
public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.PageHolder> {
    private final LayoutInflater m_inflater;

    /** A null context falls back to the context of the welcome screen's root view. */
    public CarouselAdapter(Context context, View root) {
        m_inflater = LayoutInflater.from(context != null ? context : root.getContext());
    }

    @Override
    public int getItemCount() {
        return LoginPage.getPages().length;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View page = m_inflater.inflate(R.layout.hsbc_login_carousel_page, parent, false);
        // ViewPager2 pages must fill the pager.
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(page);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        LoginPage page = LoginPage.getPages()[position];
        if (holder.titleText != null) {
            holder.titleText.setText(AndroidResources.getJoinedString(page.titleRes, "${mobileTws}"));
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setText(AndroidResources.getJoinedString(page.descriptionRes, "${mobileTws}"));
        }
        if (holder.image != null) {
            holder.image.setImageResource(page.imageRes);
        }
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView descriptionText;
        public final ImageView image;

        public PageHolder(View page) {
            super(page);
            titleText = page.findViewById(R.id.title_text);
            descriptionText = page.findViewById(R.id.title_description);
            image = page.findViewById(R.id.background_image);
        }
    }
}
