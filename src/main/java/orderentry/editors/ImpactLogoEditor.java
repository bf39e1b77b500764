/*
 * Shows an order's colour as a small tinted circle in front of a status title, and decides when
 * the field is read-only. applyOrderParam maps the order's colour value to a resource id through
 * getLogoColor. When one exists, it hands the colour string and that id to showImpactLogo, which
 * writes into the description view of the OrderStatusDescriptionEditor binder. With the HSBC
 * Global Trader feature on, the info icon is hidden and the title is set as plain text with no
 * circle.
 */
package orderentry.editors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.app.R;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamValueHolder;
import atws.shared.util.BaseUIUtil;

import orders.editor.OrderEditorState;

import app.resources.AndroidResources;

import control.AllowedFeatures;

import orders.Order;

import app.orderstatus.OrderStatusColors;

public class ImpactLogoEditor extends AbstractOrderEditor<OrderParamValueHolder<Void>> {

    public ImpactLogoEditor(OrderEditorState orderEditorState, OrderFieldsBuilder<OrderParamValueHolder<Void>> fieldsBuilder) {
        super(orderEditorState, fieldsBuilder);
    }

    // Resolves the resource id mapped to the order's colour value, or null if there is none
    public static Integer getLogoColor(Order.OrderSettings orderSettings) {
        if (orderSettings != null) {
            Object colorValue = orderSettings.getColorValue();
            if (colorValue != null) {
                return OrderStatusColors.INSTANCE.getResIdForColor(colorValue.toString());
            }
        }
        return null;
    }

    /**
     * Does nothing for a null view. The colour string goes to Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public static void showImpactLogo(String color, int titleResId, TextView statusTitle) {
        if (statusTitle == null) {
            return;
        }
        if (!AllowedFeatures.isHsbcGlobalTraderOnly()) {
            Drawable impactCircle = AppCompatResources.getDrawable(statusTitle.getContext(), R.drawable.impact_circle_shape);
            DrawableCompat.setTintList(impactCircle, ColorStateList.valueOf(Color.parseColor(color)));

            int size = AndroidResources.getDimensionPixels(R.dimen.impact_logo_mini_image_size);
            // ImageSpan needs explicit bounds to draw the drawable, so a square of the configured
            // mini size is set.
            impactCircle.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(impactCircle, ImageSpan.ALIGN_BASELINE);

            String logoTitle = "  " + AndroidResources.getString(titleResId);//ensure there is space for the image
            SpannableString spannableTitle = new SpannableString(logoTitle);
            // The span covers only index 0, so the first of the two leading spaces is drawn as the
            // circle and the second separates it from the title text.
            spannableTitle.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            statusTitle.setText(BaseUIUtil.applyBidi(spannableTitle));
        } else {
            statusTitle.setText(titleResId);
        }
    }

    @Override
    public OrderFieldsPanel<OrderParamValueHolder<Void>> createBinder(OrderFieldsBuilder<OrderParamValueHolder<Void>> fieldsBuilder) {
        return new OrderStatusDescriptionEditor(this, fieldsBuilder);
    }

    @Override
    public void applyOrderParam(Order order) {
        BaseUIUtil.setVisible(getBinder().getInfoIcon(), !AllowedFeatures.isHsbcGlobalTraderOnly());
        if (order instanceof Order.OrderSettings) {
            Integer logoColor = getLogoColor(((Order.OrderSettings) order));
            if (logoColor != null) {
                // The colour string tints the circle, and the id resolved by getLogoColor is
                // passed as the title resource.
                showImpactLogo(order.getColorValue().toString(), logoColor, getBinder().getDescriptionView());
            }
        }
    }

    @Override
    public OrderStatusDescriptionEditor getBinder() {
        // The cast relies on createBinder having returned an OrderStatusDescriptionEditor.
        return (OrderStatusDescriptionEditor) super.getBinder();
    }

    @Override
    public void onCreate() {
        // Read-only only for a locked order whose order settings map to a logo colour.
        boolean readOnly = getContext().isOrderLocked() && getLogoColor(getContext().getOrderSettings()) != null;
        setReadOnly(readOnly);
    }
}
