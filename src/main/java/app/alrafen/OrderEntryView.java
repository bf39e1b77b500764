/*
 * A record-updating order-entry view that exposes its activity, title view, inflater, status-bar
 * color, view lookup and transmit action, plus changedByUser.
 */
package app.alrafen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.records.RecordUpdater;

public interface OrderEntryView extends RecordUpdater
{
  void changedByUser(boolean value);

  Activity getActivity();

  TextView getTitleView();

  LayoutInflater getLayoutInflater();

  int statusBarColor();

  void doTransmit(int actionCode);

  <T extends View> T findViewById(int id);
}
