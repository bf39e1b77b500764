package alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import control.PriceValue;

/**
 * The screen that edits one alert condition: its activity and views, the price and percent the
 * user has picked, and the price rules it applies once they arrive.
 */
public interface ConditionEditView {

    Activity getActivity();

    <T extends View> T findViewById(int id);

    Intent getIntent();

    ConditionSubscriptionHost getTheSubscription();

    void setCaption(String caption);

    int getSelectedPercent();

    PriceValue getSelectedPrice();

    void processPriceRules();

    void discardAndFinish();
}
