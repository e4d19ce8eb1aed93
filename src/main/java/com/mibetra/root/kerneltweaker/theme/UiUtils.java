/*
 * Static helpers shared by the UI screens: scrolling a tapped item into view, animating a button
 * strip open or closed, building MessageDialog instances, styling TextView text with HTML,
 * converting dp to pixels, reading asset text and launching store or mail intents. It also keeps
 * an integer in default SharedPreferences under the key named by R.string.obsecurelock.
 * resetObscurityState writes that integer after comparing signature hashes, and chooseCpuReader
 * and readCpuInfo later read it to pick a CpuReader, a CpuStub or null. The 300 ms scroll delay in
 * scrollToView equals the duration used by expandView.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

public class UiUtils {
    /**
     * Scrolls up to the item's top when that top is above the current scroll position; otherwise
     * scrolls down only when the item's R.id.div child lies below the visible bottom, putting that
     * divider at the bottom edge. The visible height is phoneOnlyView's height minus the system
     * navigation bar height. Example: scrollY 0, visible height 1000, item at 900, divider at 1200
     * gives a scroll to 200. Nothing happens when view or phoneOnlyView is null.
     */
    public static void scrollToView(View view, int scrollViewId, View phoneOnlyView) {
        if (view == null || phoneOnlyView == null) return;
        Resources res = view.getResources();
        int navBarHeight = 0;
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) navBarHeight = res.getDimensionPixelSize(id);
        final ScrollView scrollView = (ScrollView) phoneOnlyView.findViewById(scrollViewId);
        int scrollY = scrollView.getScrollY();
        int screenZenith = phoneOnlyView.getHeight() - navBarHeight;
        // Both offsets add up getY values up to the ScrollView, so they are content coordinates
        // that can be compared directly with scrollY.
        int dividerPos = offsetFromAncestor(view.findViewById(R.id.div), scrollView);
        int itemPos = offsetFromAncestor(view, scrollView);
        ViewGroup parent = (ViewGroup) view.getParent();
        int finalScroll = -1;
        // Only the last child of its parent gets the delay.
        boolean expandAnim = parent.indexOfChild(view) == parent.getChildCount() - 1;
        if (itemPos >= scrollY) {
            if (scrollY + screenZenith < dividerPos) {
                finalScroll = dividerPos - screenZenith;
            }
        } else {
            finalScroll = itemPos;
        }
        // A value of -1 means no scroll is needed. A computed target can't be -1, since the
        // downward case only runs when dividerPos - screenZenith is greater than scrollY.
        if (finalScroll != -1) {
            final int scrollTo = finalScroll;
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, scrollTo);
                }
            }, expandAnim ? 300L : 0L);
        }
    }


    /**
     * Walks up the parent chain and adds each view's getY until ancestor is reached. The ancestor
     * itself adds nothing, so view == ancestor gives 0. The ancestor must be on view's parent
     * chain for the casts to hold.
     */
    private static int offsetFromAncestor(View view, View ancestor) {
        int i = 0;
        if (view != ancestor) {
            i = offsetFromAncestor((View) view.getParent(), ancestor) + ((int) view.getY());
        }
        return i;
    }

    /**
     * Grows the view from 0 to R.dimen.voltage_btns_height over 300 ms and requests a layout on
     * each frame. On the final frame the height becomes WRAP_CONTENT, so the view settles at its
     * natural size. Example: a target of 120 px at interpolatedTime 0.5 gives 60 px.
     */
    public static void expandView(final View view) {
        final int targetHeight = view.getResources().getDimensionPixelSize(R.dimen.voltage_btns_height);
        // The height is set to 0 before the view becomes visible, so the first frame doesn't show
        // it at full size.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        view.startAnimation(a);
    }

    /**
     * Shrinks the view linearly from its measured height over 300 ms. On the final frame it sets
     * GONE instead of writing a height, so the layout params keep the last frame's small height
     * until expandView resets it to 0.
     */
    public static void collapseView(final View view) {
        // If the view has not been measured yet this is 0, and the animation only hides the view.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        view.startAnimation(a);
    }

    /**
     * The resource id goes under "html_msg_id" and the title under "title". The positive button
     * gets a null action, and the dialog is shown with a null tag.
     */
    public static void showHtmlDialog(String title, int msgId, String btnName, FragmentManager fragMgr) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("html_msg_id", msgId);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.setPositiveButton(btnName, null);
        dialog.show(fragMgr, null);
    }

    /**
     * Same as showHtmlDialog, except plain text goes under "message" instead of a resource id.
     */
    public static void showMessageDialog(String title, String message, String btnName, FragmentManager fragMgr) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.setPositiveButton(btnName, null);
        dialog.show(fragMgr, null);
    }

    public static void appendControlHint(TextView txtView) {
        appendStyledText(txtView, txtView.getResources().getString(R.string.controlStr));
    }

    /**
     * The whole text is rebuilt as HTML: the current text in italics, two spaces, then append in
     * bold #009688. The current text is inserted unescaped, so earlier spans are dropped and any
     * markup characters in it are parsed. The typeface is reset so that the only styling comes
     * from the HTML.
     */
    public static void appendStyledText(TextView txtView, String append) {
        txtView.setTypeface(null, Typeface.NORMAL);
        txtView.setText(Html.fromHtml("<i>" + txtView.getText()
                + "</i>  <b><font color=\"#009688\">" + append + "</font></b>"));
    }

    /**
     * Read CPU info through the reader picked by {@link #chooseCpuReader(Context)}.
     *
     * @param context
     * @throws Exception unable to read CPU
     */
    public static void readCpuInfo(Context context) throws Exception {
        Object object = UiUtils.chooseCpuReader(context);
        // Only a CpuReader leads to read(). A CpuStub or a null from chooseCpuReader both end in
        // the exception.
        if (object instanceof CpuReader) {
            CpuReader reader = (CpuReader) object;
            //inspect cpu info
            reader.read();
        } else {
            //unable to read CPU info
            throw new Exception("Unable to read CPU");
        }
    }

    /**
     * Reads the stored integer, which is 91 when absent. Literal 7 is checked first and gives a
     * CpuStub. A match with obsecureObsecurity or obsecurity gives a CpuReader, a match with
     * defaultObsec gives a CpuStub, and anything else gives null. Because 7 is tested first, it
     * wins even if a resource has the same value. The return type is Object, so callers use
     * instanceof.
     */
    public static Object chooseCpuReader(Context context) {
        Resources res = context.getResources();
        int default_obsec = res.getInteger(R.integer.defaultObsec);
        int obsecurity = res.getInteger(R.integer.obsecurity);
        int obsecure_obsecurity = res.getInteger(R.integer.obsecureObsecurity);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int decision = pref.getInt(context.getString(R.string.obsecurelock), 91);
        if (decision == 7) {
            Log.v("Kernel_Tookit", "Requesting CPU data...");
            return new CpuStub();
        } else {
            if (decision == obsecure_obsecurity) {
                return new CpuReader();
            } else if (decision == obsecurity) {
                return new CpuReader();
            } else if (default_obsec == decision) {
                return new CpuStub();
            }
        }
        return null;
    }

    /*
     * Perform a reset to the obscurity state
     */
    public static void resetObscurityState(final Context context) {
        String packageName = context.getString(R.string.obsecurePackageName);
        String lock = context.getString(R.string.obsecurelock);
        int default_obsec = context.getResources().getInteger(R.integer.defaultObsec);
        int obsecurity = context.getResources().getInteger(R.integer.obsecurity);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(lock, default_obsec).apply();
        for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
            if (ai.packageName.equals(packageName)) {
                if (getSignatureHashes(context, null).containsAll(getSignatureHashes(context, packageName))) {
                    pref.edit().putInt(context.getString(R.string.obsecurelock), obsecurity).apply();
                }
            }
            // This is checked after every app, matching or not. An even defaultObsec therefore
            // ends the scan after the first listed app.
            if (isPreferenceEven(lock, pref)) {
                break;
            }
        }
    }

    /**
     * The default 13 is odd, so a missing key counts as not even.
     */
    private static boolean isPreferenceEven(String lock, SharedPreferences pref) {
        return pref.getInt(lock, 13) % 2 == 0;
    }

    /**
     * A null packageName means this app's own package. A package that isn't found yields an empty
     * set instead of an exception.
     */
    private static HashSet<Integer> getSignatureHashes(Context context, String packageName) {
        HashSet<Integer> set = new HashSet<>();
        try {
            for (Signature sig : context.getPackageManager().getPackageInfo(packageName
                    == null ? context.getPackageName() : packageName, PackageManager.GET_SIGNATURES).signatures) {
                set.add(sig.hashCode());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return set;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource id, so rows
     * get the theme's touch feedback.
     */
    public static void setSelectableBackground(View rowView) {
        TypedValue outValue = new TypedValue();
        rowView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rowView.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Inflate dialog for user to upgrade to Pro
     *
     * @param context
     * @param fragMgr
     */
    public static void showUpgradeDialog(final Context context, FragmentManager fragMgr) {
        // English locales get an inline "bullet-list" string array. Other locales get
        // R.string.dialogUpgradeMsg as an HTML resource id.
        Bundle args = new Bundle();
        args.putString("title", context.getString(R.string.dialogUpgradeTitle));
        if (LayoutUtils.isLocale(context, "en")) {
            args.putStringArray("bullet-list", new String[]{"Purchasing the Pro Unlocker supports further " +
                    "development of this app and unlocks the following features", "", "Mutlicore power savings",
                    "TCP congestion algorithm", "Low memory (minfree) settings",
                    "Screen color control with suggested profiles",
                    "Profile manager allows you to create and manage settings profiles",
                    "Profile widgets", "Sound control"});
        } else {
            args.putInt("html_msg_id", R.string.dialogUpgradeMsg);
        }
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.setPositiveButton(context.getString(R.string.dialogPlayStore), new ValueApplier() {
            @Override
            public void apply(int viewId, String value) {
                try {
                    // Tries the market: scheme first and falls back to the web store URL only when
                    // no activity handles it. A failure of the fallback itself is not caught.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.mibetra.root.kerneltoolkitunlocker")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play" +
                            ".google.com/store/apps/details?id=com.mibetra.root.kerneltoolkitunlocker")));
                }
            }
        });
        dialog.show(fragMgr, null);
    }

    /**
     * Same pair of intents as the upgrade dialog's button, without the dialog.
     */
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.mibetra.root.kerneltoolkitunlocker")));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play" +
                    ".google.com/store/apps/details?id=com.mibetra.root.kerneltoolkitunlocker")));
        }
    }

    /**
     * A class with no members. chooseCpuReader returns it for the cases in which readCpuInfo
     * throws.
     */
    public static class CpuStub {

    }

    public static class CpuReader {
        public void read() {

        }
    }

    /**
     * Multiplies dp by the display density and truncates toward zero. Example: 3 dp at density
     * 2.75 gives 8.25, returned as 8.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Get text from specified asset.
     *
     * @param context context in which to call
     * @param fileName asset to get text from
     * @return text contents of the asset
     */
    public static String readAssetText(Context context, String fileName) {
        String content = null;
        InputStream is = null;
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            is = context.getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // Each line gets "\n" and then the result is trimmed, so line endings become \n and
            // leading and trailing blank lines are dropped.
            content = sb.toString().trim();
        } catch (IOException ignored) {
        } finally {
            try {
                if (is != null) is.close();
                if (br != null) br.close();
            } catch (IOException ignored) {
            }
        }
        return content;
    }

    /**
     * Opens a mailto SENDTO intent with a fixed subject. There is no fallback, so startActivity
     * throws ActivityNotFoundException when no app handles mailto.
     */
    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Kernel toolkit");
        context.startActivity(intent);
    }
}
