package com.NortaTor.topmusic;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, the
 * action bar's title and up arrow, tells the screen the bar's colours once they are known, and
 * gives the screen a delayed moment to load its ads.
 */
public abstract class AndromoActivity extends Activity {
   private static final long AD_LOAD_DELAY_MILLIS = 1000L;

   /**
    * Kept in one field so that onPause removes the very Runnable that onResume posted. A new
    * instance on each call could not be cancelled.
    */
   private final Runnable delayedAdLoad = new Runnable() {
      @Override
      public void run() {
         onDelayedAdLoad();
      }
   };

   protected abstract void setContentView();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isParentReachable();

   protected abstract boolean isDetailActivity();

   public abstract String[] getParentClassNamesArray();

   /**
    * Called once the action bar's colours are known.
    * @param stroke The bar's colour, or -1 when it has none.
    * @param theme The colour for the controls on it, or -1 to take it from the toolbar theme.
    */
   protected abstract void onToolbarSwatchReady(int stroke, int theme);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();
      ActionBar bar = getActionBar();
      if (bar != null) {
         if (!isToolbarEnabled()) {
            bar.hide();
         } else if (isParentReachable() && !isDetailActivity()) {
            bar.setDisplayHomeAsUpEnabled(hasParent());
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // The screen's own onCreate has built its views by now.
      int stroke = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
      // A primary colour of 0 is passed as -1, meaning no colour. The controls' colour is always
      // left to the toolbar theme.
      onToolbarSwatchReady(stroke != 0 ? stroke : -1, -1);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Each resume posts a new load on the main thread, one second later. A pause within that
      // second cancels it, so a screen left quickly loads no ads.
      getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
   }

   @Override
   protected void onPause() {
      getWindow().getDecorView().removeCallbacks(delayedAdLoad);
      super.onPause();
   }

   protected void setToolbarTitle(int titleId) {
      setTitle(titleId);
   }

   /** The screen's menu is shown as built; the flag asks for the search item, which no screen has. */
   public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Home closes this screen only when hasParent() holds. Otherwise the item goes to the
      // default handling.
      if (item.getItemId() == android.R.id.home && hasParent()) {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   public void onDelayedAdLoad() {
   }

   /** Called by the framework's activity; the support library's name for it. */
   public Object onRetainCustomNonConfigurationInstance() {
      return null;
   }

   /**
    * Final, so screens override onRetainCustomNonConfigurationInstance instead. Its result is what
    * the framework keeps across a configuration change.
    */
   @Override
   public final Object onRetainNonConfigurationInstance() {
      return onRetainCustomNonConfigurationInstance();
   }

   /** A screen has a parent when one of its parent classes is another screen of this app. */
   private boolean hasParent() {
      String thisName = getClass().getName();
      for (String name : getParentClassNamesArray()) {
         if (!thisName.equals(getPackageName() + "." + name)) {
            return true;
         }
      }
      return false;
   }
}
