/*
 * Screen services ModifyOrderPresenter needs to build its price picker and to transmit.
 */
package app.alrafen;

import android.view.LayoutInflater;
import android.view.View;

public interface OrderDialogHost {
  LayoutInflater getLayoutInflater();
  int statusBarColor();
  void doTransmit(int mode);
  View contentView();
}
