/*
 * Wraps one shared Android Resources object in static getters, so code without a Context can read
 * colors, dimensions, integers, drawables, typed arrays and strings. initInstance stores the
 * object taken from a Context, and every getter reads that static field, so initInstance has to
 * run first. Most getters throw IllegalStateException through failNotInitialized when the field is
 * missing; getString and getDimension2 have fallbacks instead. The string helpers build on each
 * other: getJoinedString and getCapitalizedString on getString, and the accessibility variant on
 * getFormattedString.
 */
package app.resources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TtsSpan;
import android.util.Log;

import app.ids.ResourceIds;
import app.locale.LocalizedStrings;
import app.navigation.AppPlatformHolder;

import java.text.MessageFormat;

import utils.CommonUtils2;

/**
 * Static getters for resources.
 * 
 *
 */
public class AndroidResources {
   /**
    * Shared by every getter; null until initInstance runs.
    */
   public static Resources resources;
      
   public static int getColor(int id) { 
      if (resources == null) {
         // failNotInitialized always throws, so the dereference below only runs with a non-null
         // field; the other getters use the same guard.
         failNotInitialized("L.getColor()");
      }
      return resources.getColor(id); 
   }
   
   /** if not in Android, has some fallback solution  */
   public static float getDimension2(int id) {
      if (resources == null) {
         // Without app resources, system resources are tried, and only an id missing there leads
         // to the not-initialized failure.
         try {
            return Resources.getSystem().getDimension(id);
         } catch (Resources.NotFoundException e) {
            failNotInitialized("L.getDimension()");
         }
      }
      return resources.getDimension(id);   
   }
   
   public static int getDimensionPixels(int id) {
      if (resources == null) {
         failNotInitialized("L.getDimensionPixels()");
      }
      return resources.getDimensionPixelSize(id);   
   }
   
   @Deprecated
   public static Drawable getDrawable(int id) {
      if (resources == null) {
         failNotInitialized("L.getDrawable()");
      }
      return resources.getDrawable(id);   
   }
   
   public static int getInteger(int id) {
      if (resources == null) {
         failNotInitialized("L.getInteger()");
      }
      return resources.getInteger(id);   
   }
   
   
   public static String getString(int id) {
      // Id 0 returns an empty string even before initialization, so callers can pass 0 for no
      // text.
      if (id == 0) {
         return "";
      }
      if (resources!=null) {
         return resources.getString(id);
      }
      // When uninitialized, strict mode throws; otherwise the call quietly yields an empty string.
      if ( AppPlatformHolder.platform.isStrictMode()) {
         failNotInitialized("L.getString()");
      }
      return "";
   }
   
   public static String getFormattedString(int id, Object... params) {
      if (resources == null) {
         failNotInitialized("L.getString(params)");
      }
      String pattern = resources.getString(id);
      if (pattern != null) {
         // MessageFormat treats a single quote as the start of quoted text, so each apostrophe is
         // doubled to stay literal: "Don't {0}" with "go" gives "Don't go", whereas unescaped the
         // quote would be dropped and {0} left unformatted.
         pattern = pattern.replace("'", "''");
         return MessageFormat.format(pattern, params);
      }
      return pattern;
   }
   
   public static TypedArray getTypedArray(int id) {
      if (resources == null) {
         failNotInitialized("L.getTypedArray()");
      }
      return resources.obtainTypedArray(id);   
   }
   
   public static String getCapitalizedString(int id, String first, boolean check) {
      String string = getJoinedString(id, first);
      // Only the first character is upper-cased, and only when check is true and the joined string
      // is non-empty: "price" becomes "Price".
      if ( check && CommonUtils2.isNotEmpty(string) ) {
         string = Character.toUpperCase(string.charAt(0)) + string.substring(1);
      }
      return string;
   }
   
   public static String getJoinedString(int id, String... params) {
      return LocalizedStrings.substituteKeys(getString(id), params);
   }
   
   public static void initInstance(Context context) { 
      Log.d("aTws", "L.initInstance()");
      // Later calls keep the first Resources even when given another Context.
      if (resources == null) {
         resources = context.getResources();
      }
   }
   public static boolean isInitialized() {
      return resources != null;
   }

   public static void failNotInitialized(String text) {
      Exception e = new IllegalStateException("Resources are not initilized.");
      Log.e("aTws", text + ": not initialized", e);
      throw (IllegalStateException)e;
   }
   
   public static float[] getFloatArray(int id) {
      TypedArray stylesArray = getTypedArray(id);
      float[] retval = new float[stylesArray.length()];
      for (int i = 0, n = retval.length; i < n; i++) {
         // Each element falls back to the ResourceIds.U dimension when the typed array entry is
         // not a dimension. The array is recycled once all entries are read.
         retval[i] = stylesArray.getDimension(i, getDimension2(ResourceIds.U));
      }
      stylesArray.recycle();
      return retval;
   }

   /**
    * Formats like getFormattedString; the inserted text is marked verbatim so that accessibility
    * services read it character by character instead of as a long word.
    */
   public static CharSequence getFormattedStringAndLongStringToAccessibility(int id, String param) {
      String text = getFormattedString(id, param);
      // A start of -1 covers a null text, a null param and a param absent from the text, and in
      // all three cases the plain string is returned. Example: pattern "Code {0}" with "AB12"
      // gives "Code AB12", start 5, span 5 to 9.
      int start = text == null || param == null ? -1 : text.indexOf(param);
      if (start < 0) {
         return text;
      }
      SpannableString spannable = new SpannableString(text);
      spannable.setSpan(new TtsSpan.VerbatimBuilder(param).build(), start, start + param.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannable;
   }
}
