/*
 * Inflates a time-picker layout into the given AlertDialog, with separate hour, minute, second and
 * AM/PM NumberPickers. The constructor wires listeners so that a seconds wrap carries into the
 * minute and a minute wrap carries into the hour. In 12-hour mode, the hour crossing 11 and 12
 * toggles isPm. The locale's best time pattern decides the separator text and the hour range.
 * setHour and getHour translate between 0–23 hours and the picker value using isPm.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

/**
  * Custom Time Picker with seconds control
  */
 public class TimePickerController {
   public final Locale locale;
   public final boolean is24Hour;
   /**
    * Set by setHour and toggled by the listeners; when true, getHour yields 0–11 and the AM/PM
    * picker shows index 0.
    */
   public boolean isPm;
   /**
    * First of H, h, K or k in the locale pattern; if none is found it stays the zero char, and
    * updateHourRange then uses the 0–23 or 1–12 range.
    */
   public char hourChar;

   public final NumberPicker hourPicker;
   public final NumberPicker minutePicker;
   public final NumberPicker secondPicker;
   public final NumberPicker amPmPicker;
   public final TextView separatorLabel1;
   public final TextView separatorLabel2;
   public final View contentView;

   public TimePickerController(Context context, boolean is24Hour, AlertDialog dialog) {
     final LayoutInflater inflater = LayoutInflater.from(context);
     contentView = inflater.inflate(LayoutIds2.timePickerDialog, null );
     dialog.setView(contentView);

     this.is24Hour = is24Hour;
     locale = context.getResources().getConfiguration().locale;
     // Index 0 and 1 of these strings become the two displayed values of amPmPicker.
     final String[] amPmStrings = DateFormatSymbols.getInstance(locale).getAmPmStrings();

     hourPicker = (NumberPicker) contentView.findViewById(ViewIds.hourPicker );
     hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
       public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
         if (!is24HourFormat()) {
           // Only in 12-hour mode: stepping 11→12 or 12→11 crosses noon or midnight, so the flag
           // flips and the AM/PM picker is resynced.
           if ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11)) {
             isPm = !isPm;
             updateAmPmVisibility();
           }
         }
       }
     });

     minutePicker = (NumberPicker) contentView.findViewById(ViewIds.minutePicker );
     minutePicker.setMinValue(0);
     minutePicker.setMaxValue(59);
     minutePicker.setOnLongPressUpdateInterval(100);
     minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
       public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
         onMinuteChanged(oldVal, newVal);
       }
     });

     secondPicker = (NumberPicker) contentView.findViewById(ViewIds.secondPicker );
     secondPicker.setMinValue(0);
     secondPicker.setMaxValue(59);
     secondPicker.setOnLongPressUpdateInterval(100);
     secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
       public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
         final int minSec = secondPicker.getMinValue();
         final int maxSec = secondPicker.getMaxValue();
         // A 59→0 wrap means the seconds rolled forward, so the minute goes up by one; 0→59 means
         // they rolled back. setValue does not fire the minute listener, so onMinuteChanged is
         // called directly to carry into the hour.
         if (oldVal == maxSec && newVal == minSec) {
           int min = minutePicker.getValue();
           minutePicker.setValue(min + 1);
           onMinuteChanged(min, minutePicker.getValue());
         } else if (oldVal == minSec && newVal == maxSec) {
           int min = minutePicker.getValue();
           minutePicker.setValue(min - 1);
           onMinuteChanged(min, minutePicker.getValue());
         }
       }
     });

     amPmPicker = (NumberPicker) contentView.findViewById(ViewIds.amPmPicker );
     amPmPicker.setMinValue(0);
     amPmPicker.setMaxValue(1);
     amPmPicker.setDisplayedValues(amPmStrings);
     amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
       public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
         picker.requestFocus();
         // The picker has only two values, so any change is treated as a toggle rather than read
         // from newVal.
         isPm = !isPm;
         updateAmPmVisibility();
       }
     });

     separatorLabel1 = (TextView) contentView.findViewById(ViewIds.separator1);
     separatorLabel2 = (TextView) contentView.findViewById(ViewIds.separator2);

     updateSeparators();
     // Must run before updateHourRange, which reads the hourChar set here.
     updateTimeFormat();
     updateHourRange();
     updateAmPmVisibility();
   }

   public int getHour() {
     final int currentHour = hourPicker.getValue();

     if (is24HourFormat()) {
       return currentHour;
     } else if (isPm) {
       // Example: picker 12 with isPm true gives 0, and picker 3 with isPm false gives 15.
       return (currentHour % 12);
     } else {
       return (currentHour % 12) + 12;
     }
   }

   // finds the hour pattern character of the locale
   public final void updateTimeFormat() {
     final String skeleton = is24Hour ? "Hm" : "hm";

     final String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
     final int N = pattern.length();

     for (int i = 0; i < N; ++i) {
       final char c = pattern.charAt(i);

       // Only the first hour letter in the pattern counts.
       if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
         hourChar = c;
         break;
       }
     }
   }

   public int getMinute() {
     return minutePicker.getValue();
   }

   public int getSecond() {
     return secondPicker.getValue();
   }

   public final boolean is24HourFormat() {
     return is24Hour;
   }

   public final void onMinuteChanged(int oldVal, int newVal) {
     final int minMin = minutePicker.getMinValue();
     final int maxMin = minutePicker.getMaxValue();

     // Example: 11:59 → 11:00 in 12-hour mode makes the hour 12, so the flag flips; in 24-hour
     // mode the hour simply steps.
     if (oldVal == maxMin && newVal == minMin) {
       final int value = hourPicker.getValue() + 1;

       if (!is24HourFormat() && value == 12) {
         isPm = !isPm;
         updateAmPmVisibility();
       }

       hourPicker.setValue(value);
     } else if (oldVal == minMin && newVal == maxMin) {
       final int value = hourPicker.getValue() - 1;

       if (!is24HourFormat() && value == 11) {
         isPm = !isPm;
         updateAmPmVisibility();
       }

       hourPicker.setValue(value);
     }
   }

   public void clearPickerFocus() {
     contentView.clearFocus();
   }

   public final void updateSeparators() {
     final String skeleton = is24Hour ? "Hm" : "hm";

     String result;
     final String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
     // The separator is the text between the last H or h and the next m. For example, "HH:mm"
     // gives index 1, start 2 and end 3, so the separator is ":". A pattern without H or h falls
     // back to ":".
     int index = pattern.lastIndexOf('H');

     if (index == -1) {
       index = pattern.lastIndexOf('h');
     }
     if (index == -1) {
       result = ":";
     } else {
       index++;
       final int start = index;
       final int end = pattern.indexOf('m', start);

       if (end == -1) {
         result = Character.toString(pattern.charAt(index));
       } else {
         result = pattern.substring(start, end);
       }
     }

     separatorLabel1.setText(result);
     separatorLabel2.setText(result);
   }

   public void setHour(int hour) {
     if (hour == getHour()) {
       return;
     }

     if (!is24HourFormat()) {
       // Example: 15 sets isPm false and picker 3, and getHour then returns 3 + 12 = 15. 0 sets
       // isPm true and picker 12, and getHour returns 12 % 12 = 0.
       if (hour >= 12) {
         isPm = false;
         if (hour > 12) {
           hour -= 12;
         }
       } else {
         isPm = true;
         if (hour == 0) {
           hour = 12;
         }
       }

       updateAmPmVisibility();
     }

     hourPicker.setValue(hour);
   }

   public void setMinute(int minute) {
     if (minute == getMinute()) {
       return;
     }

     minutePicker.setValue(minute);
   }

   public void setSecond(int second) {
     if (second == getSecond()) {
       return;
     }

     secondPicker.setValue(second);
   }

   public final void updateAmPmVisibility() {
     if (is24HourFormat()) {
       amPmPicker.setVisibility(View.GONE);
     } else {
       // isPm true selects index 0, the first locale AM/PM string.
       int index = isPm ? 0 : 1;
       amPmPicker.setValue(index);
       amPmPicker.setVisibility(View.VISIBLE);
     }
   }

   public final void updateHourRange() {
     // 'k' uses a (1-24) range and 'K' a (0-11) range,
     // other 24 hour patterns use (0-23) and other 12 hour patterns use (1-12).
     if (is24HourFormat()) {
       if(hourChar == 'k') {
         hourPicker.setMinValue(1);
         hourPicker.setMaxValue(24);
       } else {
         hourPicker.setMinValue(0);
         hourPicker.setMaxValue(23);
       }
     } else {
       if(hourChar == 'K') {
         hourPicker.setMinValue(0);
         hourPicker.setMaxValue(11);
       } else {
         hourPicker.setMinValue(1);
         hourPicker.setMaxValue(12);
       }
     }
   }
}
