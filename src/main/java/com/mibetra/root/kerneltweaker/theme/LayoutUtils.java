/*
 * Static helpers for views, theming and locale. They schedule wakeup alarms, convert dp to pixels,
 * swap a view in place for a spinning ProgressWheel, and check or switch the locale by restarting
 * MainActivity. They also build dark or light dialog contexts that can recolor a view tree, and
 * size cards and the floating action button. The only shared state is the preLollipop flag.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Activities.MainActivity;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.Views.CoreView;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.Locale;

public class LayoutUtils {

	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * From KitKat on, plain set() may be delivered inexactly, so setExact is used there to keep
     * the requested wall-clock time.
     */
    public static void setAlarm(AlarmManager alm, long time, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alm.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            alm.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

	public static int dpToPixels(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Scales by density relative to the 160 dpi baseline, then rounds. At 480 dpi, 8 dp gives
		// 480/160 × 8 = 24 px.
		return Math.round((float)metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT * dp);
	}
	
	public static void replaceWithProgressWheel(View v, ViewGroup parent) {
		// Layout params, index, id and visibility are captured before removal so the wheel takes
		// the same slot and can still be found by the old id.
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		int index = parent.indexOfChild(v);
		int id = v.getId();
		int vis = v.getVisibility();
		
		parent.removeView(v);
		
		Context c = parent.getContext();
		ProgressWheel progress = new ProgressWheel(c);
		progress.setId(id);
		progress.setVisibility(vis);
		progress.setBarColor(c.getResources().getColor(R.color.primaryColor));
		progress.setLayoutParams(lp);
		progress.spin();
		
		parent.addView(progress, index);
	}
	
	public static boolean isLocale(Context c, String locale) {
		// Matches by prefix of the lowercased current locale, so the locale argument must already
		// be lowercase. For example, "en_US" becomes "en_us", which matches "en".
		String lang = c.getResources().getConfiguration().locale.toString();
		return lang != null &&
				lang.length() >= locale.length() && 
				lang.toLowerCase().startsWith(locale);
	}

	/**
	 * Changes the resource configuration, then finishes the activity and starts MainActivity so
	 * its views are inflated again with the new locale.
	 */
	public static void setLocale(Activity a, String locale) {
		Locale nloc = new Locale(locale);
		Resources res = a.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = nloc;
		res.updateConfiguration(conf, dm);
		
		Intent refresh = new Intent(a, MainActivity.class);
		a.finish();
		a.startActivity(refresh);
	}
	
	public static ContextThemeWrapper createThemedContext(Context c, boolean darkTheme, 
			final View view, final ThemeColors themeColors) {
		// Recoloring runs only for the dark theme. It is posted so it happens on the view's UI
		// thread after the current work, once the view's children exist.
		if (view != null && darkTheme)
			view.post(new Runnable() {
				public void run() {
					recolorViews(view, themeColors);
				}
			});
		
		return new ContextThemeWrapper(c, darkTheme ?
				R.style.DarkDialog :
				R.style.LightDialog);
	}
	
	public static ContextThemeWrapper createThemedContextFromPrefs(Context c, 
			final View view, final ThemeColors themeColors) {
		// The dark flag is stored under the key given by the darkTheme string resource and
		// defaults to false (light).
		return createThemedContext(c, PreferenceManager
				.getDefaultSharedPreferences(c)
				.getBoolean(c.getString(R.string.darkTheme), false),
				view, themeColors);
	}
	
	/**
	 * Text matching the primary color becomes white and all other text gets the secondary color.
	 * Groups recurse into non-null children whose ids are not excluded. A CoreView is recolored
	 * only if it is neither a TextView nor a ViewGroup, because those branches are tested first.
	 */
	private static void recolorViews(View v, ThemeColors themeColors) {
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.getCurrentTextColor() == themeColors.primaryTextColor)
				tv.setTextColor(Color.WHITE);
			else
				tv.setTextColor(themeColors.secondaryTextColor);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int l = g.getChildCount();
			for(int i = 0; i < l; i++) {
				View child = g.getChildAt(i);
				if(child != null && !themeColors.isExcluded(child.getId()))
					recolorViews(child, themeColors);
			}
		} else if (v instanceof CoreView) {
			((CoreView) v).setTextColor(themeColors.secondaryTextColor);
		}
	}
	
	/**
	 * Every id must resolve to a CardView whose layout params are MarginLayoutParams; otherwise
	 * the casts throw. Each card gets the button elevation, the given height and a zero bottom
	 * margin.
	 */
	public static void styleCardViews(View parent, int heightRes, int[] views) {
		Resources r = parent.getResources();
		int elevation = r.getDimensionPixelSize(R.dimen.btn_elevation);
		int height = r.getDimensionPixelSize(heightRes);
		for (int id : views) {
			CardView v = (CardView) parent.findViewById(id);
			v.setMaxCardElevation((float)elevation);
			v.setCardElevation((float)elevation);
			v.getLayoutParams().height = height;
			((ViewGroup.MarginLayoutParams)v.getLayoutParams()).bottomMargin = 0;
		}
	}
	
	/**
	 * Pulls the card outward with negative margins: ceil(elevation) on the left and right, and
	 * ceil(1.5 × max elevation) on top. With elevation 2.5 and max 4, this adds -3 to each side
	 * and -6 to the top. Margins are added to the current values, so each call shifts the card
	 * again.
	 */
	public static void adjustCardMargins(CardView v) {
		int left = (int)Math.ceil(v.getCardElevation());
		left *= -1;
		int top = (int)Math.ceil(v.getMaxCardElevation()*1.5);
		top *= -1;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();

		lp.leftMargin += left;
		lp.rightMargin += left;
		lp.topMargin += top;
		v.setLayoutParams(lp);
	}
	
	public static void applyFabPadding(FloatingActionButton fab) {
		// Applies the same compatFabPadding on all four sides.
		int padding = fab.getResources().getDimensionPixelSize(R.dimen.compatFabPadding);
		fab.setPadding(padding, padding, padding, padding);
	}
}
