/*
 * Base RecyclerView adapter that frames a result list with a spacer row at position 0 and a
 * prev/next footer as the last row, leaving the rows between to subclasses. onCreateViewHolder and
 * onBindViewHolder are final. They handle spacer and footer themselves and pass other view types
 * to createItem, and other positions to bindItem shifted down by one for the spacer. Footer labels
 * come from setPrevText and setNextText, and the footer buttons call the activity's tab
 * navigation; ArrowDrawable draws the button arrows.
 */
package atws.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.contract3.ContractMessage2;

import java.util.List;

public abstract class QueryContractAdapterBase<T extends ContractMessage2> extends RecyclerView.Adapter {

    /**
     * Null until setItems is called; getItemCount then reports no rows at all, not even spacer and
     * footer.
     */
    public List<T> items;
    public final QueryContractActivity activity;
    public final LayoutInflater inflater;
    /**
     * Footer button labels; a null label hides its button.
     */
    public String prevText;
    public String nextText;

    public QueryContractAdapterBase(QueryContractActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    public QueryContractActivity getActivity() {
        return activity;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setNextText(String nextText) {
        this.nextText = nextText;
    }

    public void setPrevText(String prevText) {
        this.prevText = prevText;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size() + 2;
    }

    // View types: 2 header spacer, 1 footer, 0 item
    @Override
    public int getItemViewType(int position) {
        // Reads items.size() directly, so a subclass that changes the row count must override this
        // too, as QueryContractAdapter does.
        return position == 0 ? 2 : (position == items.size() + 1 ? 1 : 0);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {

        } else if (position == getItemCount() - 1) {
            QueryContractAdapterBase.FooterViewHolder view = (QueryContractAdapterBase.FooterViewHolder) holder;
            view.bind(prevText, nextText);
        } else {
            // Subclasses get positions counted from their first row after the spacer.
            bindItem(holder, position - 1);
        }
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, int i);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 2) {
            View view = new View(parent.getContext());
            // The spacer is a bare view one card margin high.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) AndroidResources.getDimension2(R.dimen.card_margin)));
            holder = new SpacerViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.query_contract_footer_item, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            holder = createItem(parent, viewType);
        }
        return holder;
    }

    public abstract RecyclerView.ViewHolder createItem(ViewGroup parent, int viewType);

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public final Button prevButton;
        public final Button nextButton;

        public FooterViewHolder(View view) {
            super(view);
            prevButton = (Button) view.findViewById(R.id.prev_button);
            nextButton = (Button) view.findViewById(R.id.next_button);

            // Arrows are as wide as the text size and 4/5 of it high; sides swap for right-to-left layouts
            if (BaseUIUtil.isRtl()) {
                int textSize = (int) nextButton.getTextSize();
                // Example: a 42px text size gives a 42x32 arrow, since 42 / 5 truncates to 8
                // before the multiply by 4.
                nextButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), textSize, textSize / 5 * 4, false), null, null, null);

                int prevTextSize = (int) prevButton.getTextSize();
                prevButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), prevTextSize, prevTextSize / 5 * 4, true), null);
            } else {
                int textSize = (int) nextButton.getTextSize();
                nextButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), textSize, textSize / 5 * 4, true), null);

                int prevTextSize = (int) prevButton.getTextSize();
                prevButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), prevTextSize, prevTextSize / 5 * 4, false), null, null, null);
            }

            BaseUIUtil.setDescriptionOrRes(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
            BaseUIUtil.setDescriptionOrRes(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.prevTab();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.nextTab();
                }
            });
        }

        public void bind(String prev, String next) {
            // Visibility is set in both directions because footer holders are reused.
            if (prev != null) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(prev);
            } else {
                prevButton.setVisibility(View.GONE);
            }

            if (next != null) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(next);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    public class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }

    public class ArrowDrawable extends Drawable {

        public final boolean mirrored;
        public Paint paint;
        public Path path;
        public int color;

        /**
         * mirrored is assigned before setBounds, because setBounds reads it to build the path that
         * draw strokes.
         */
        public ArrowDrawable(int color, int w, int h, boolean mirrored) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidResources.getDimensionPixels(R.dimen.quotes_search_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
            this.mirrored = mirrored;
            setBounds(0, 0, w, h);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        // Draws an arrow pointing left, or right when mirrored
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            int x1, x2;

            if (mirrored) {
                x1 = left;
                x2 = right;

            } else {
                x1 = right;
                x2 = left;
            }

            // The path is reused across bound changes, with old segments cleared first.
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }

            // Example: unmirrored bounds 0,0,20,16 give a shaft from (20,8) to (0,8) and a head
            // from (10,0) to (0,8) to (10,16), pointing left.
            int h2 = (bottom - top) / 2;
            path.moveTo(x1, top + h2);
            path.lineTo(x2, top + h2);
            path.moveTo(x1 + ((x2 - x1) / 2), top);
            path.lineTo(x2, top + h2);
            path.lineTo(x1 + ((x2 - x1) / 2), bottom);
        }
    }
}
