/*
 * Static Android helpers: a screen-size tablet check, a date formatter with weekday and month
 * names from app resources, clearing and recycling image bitmaps in a view tree, and network
 * checks over every network the ConnectivityManager reports.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Набор служебных методов
 * */

public class Utils {
  /**
   * Определяет, планшетный ли компьютер.
   */
  public static boolean isTablet(Context context) {
    WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    d.getMetrics(metrics);
    // Takes the longer screen side in inches, pixels over dots per inch on each axis; over 5
    // counts as a tablet, so 1600 px at 320 dpi, exactly 5, does not.
    double diagonalInches = Math.max(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    return (diagonalInches > 5);
  }
  
  public static SimpleDateFormat getDateFormat(Context context, String format) {

    String[] weekdaysFull = context.getResources().getStringArray(R.array.weekdays);
    String[] monthsFull = context.getResources().getStringArray(R.array.months_genitive);

    String[] weekdaysShort = context.getResources().getStringArray(R.array.weekdays_short);
    String[] monthsShort = context.getResources().getStringArray(R.array.months_genitive_short);
    
    SimpleDateFormat res = new SimpleDateFormat(format);
    
    // English symbols are the base, then all four name sets come from resources; the arrays must
    // follow the DateFormatSymbols layout, weekdays indexed from Calendar.SUNDAY = 1 and months
    // from Calendar.JANUARY = 0.
    DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
    
    symbols.setWeekdays(weekdaysFull);
    symbols.setMonths(monthsFull);
    symbols.setShortWeekdays(weekdaysShort);
    symbols.setShortMonths(monthsShort);
    res.setDateFormatSymbols(symbols);
            
    return res;
  }
    
  public static void clearImageViews(View v) {
    // Walks the tree depth-first and sets a null bitmap on each ImageView.
    if (v instanceof ImageView) {
        ((ImageView) v).setImageBitmap(null);
        
    } else if (v instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
          clearImageViews(((ViewGroup) v).getChildAt(i));
        }
    }
  }
    
  public static void recycleImageViews(View v, Bitmap... whiteList) {
    final List<Bitmap> wl = Arrays.asList(whiteList);
    
    if (v instanceof ImageView) {
      // The drawable is read before the bitmap is cleared; a BitmapDrawable's bitmap is then
      // recycled unless it is one of whiteList.
      final Drawable d = ((ImageView) v).getDrawable();
      ((ImageView) v).setImageBitmap(null);
      if (d != null && d instanceof BitmapDrawable) {
        final Bitmap bmp = ((BitmapDrawable) d).getBitmap();
        if (!wl.contains(bmp))
          bmp.recycle();
      }
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        clearImageViews(((ViewGroup) v).getChildAt(i));
      }
    }
  }

  public static boolean isNetworkConnected(Context context) {
    boolean isConnected = false;

    ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    for (NetworkInfo info : conMgr.getAllNetworkInfo()) {
      // A network that is still connecting counts as connected; the scan stops at the first match.
      if ((info.getState() == NetworkInfo.State.CONNECTED)
          || (info.getState() == NetworkInfo.State.CONNECTING)) {
        isConnected = true;
        break;
      }
    }

    return isConnected;
  }

  public static boolean isFastNetworkConnected(Context context) {
    boolean isConnected = false;

    ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    for (NetworkInfo info : conMgr.getAllNetworkInfo()) {
      // Only Wi-Fi and Ethernet networks are considered; mobile networks never make this true.
      switch (info.getType()) {
      case ConnectivityManager.TYPE_ETHERNET:       
      case ConnectivityManager.TYPE_WIFI: {
        if ((info.getState() == NetworkInfo.State.CONNECTED)
            || (info.getState() == NetworkInfo.State.CONNECTING)) {
          isConnected = true;
          break;
        }
      }
      }

    }
    return isConnected;
  }
}
