/*
 * Binds up to two buttons found in a container view to captions and click actions. A button is
 * shown only when its action is non-null. An empty caption leaves the layout's text in place, and
 * a button missing from the container is skipped, leaving its field null.
 */
package atws.activity.base;

import android.view.View;
import android.widget.Button;

import app.ids.ViewIds;

import utils.StringUtils;

public class DialogButtons {

    public final Button firstButton;
    public final Button secondButton;

    public DialogButtons(View containerView, CharSequence caption1, final Runnable action1, CharSequence caption2, final Runnable action2) {
        firstButton = (Button) containerView.findViewById(ViewIds.firstButton);
        if (firstButton != null) {
            if (StringUtils.isNotEmpty(caption1)) {
                firstButton.setText(caption1);
            }
            // GONE rather than INVISIBLE, so a hidden button takes no layout space.
            firstButton.setVisibility(action1 != null ? View.VISIBLE : View.GONE);
            if (action1 != null) {
                firstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action1.run();
                    }
                });
            }
        }

        secondButton = (Button) containerView.findViewById(ViewIds.secondButton);
        if (secondButton != null) {
            if (StringUtils.isNotEmpty(caption2)) {
                secondButton.setText(caption2);
            }
            secondButton.setVisibility(action2 != null ? View.VISIBLE : View.GONE);
            if (action2 != null) {
                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action2.run();
                    }
                });
            }
        }
    }
}
