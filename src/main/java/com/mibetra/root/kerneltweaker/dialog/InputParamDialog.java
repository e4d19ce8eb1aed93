/*
 * Builds a dialog where the user sets a parameter value, either by typing it or by picking it from
 * a frequency list, with the two inputs on the two pages of a ViewPager that a pair of nav buttons
 * switches between. All input comes from the arguments Bundle under the KEY_* names: the
 * Parameter, the frequency list, an optional custom entry with its display label, and the view id
 * to report back. Tapping a list row only copies that item into the text field. OK trims the field
 * and passes it, with the view id, to the ValueApplier. Call setValueListener and setFormatter
 * before the dialog is shown, because OK and every list row other than a labelled custom one use
 * those fields directly.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class InputParamDialog extends DialogFragment {

    /**
     * Bundle keys read in onCreateDialog; callers must put the arguments under these exact names.
     */
    public static String KEY_PARAM = "id_param";
    public static String KEY_FREQ_LIST = "id_freq_list";
    public static String KEY_VIEW_ID = "id_view_id";
    public static String KEY_CUSTOM_FREQ = "id_custom_freq";
    public static String KEY_CUSTOM_FREQ_TEXT = "id_custom_freq_text";

    /**
     * Receives (viewId, trimmed text) when OK is pressed.
     */
    private ValueApplier valueListener;
    /**
     * Formats every list row except a custom entry at position 0 that has its own label.
     */
    private InputSelectDialog.ItemFormatter formatter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final Parameter param = args.getParcelable(KEY_PARAM);
        final int viewId = args.getInt(KEY_VIEW_ID);
        // A null custom entry means no extra row is added; the custom label is only used when the
        // custom entry is also present.
        final String customFreq = args.getString(KEY_CUSTOM_FREQ, null);
        final String customFreqText = args.getString(KEY_CUSTOM_FREQ_TEXT, null);
        boolean night = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.darkTheme), false);
        // The list is copied, so the custom entry is inserted into a local list. The frequency
        // list argument is required, because the copy constructor cannot take null.
        final ArrayList<String> freqList = new ArrayList<>(args.getStringArrayList(KEY_FREQ_LIST));
        // The custom value goes at index 0, which is the position getView checks before showing
        // customFreqText.
        if(customFreq != null)
            freqList.add(0, customFreq);

        final Activity ctx = getActivity();
        final View root = ctx.getLayoutInflater().inflate(R.layout.dialog_input_param, null);
        final ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        final TextView navBtnN = (TextView) root.findViewById(R.id.navBtnN);
        final TextView navBtnMhz = (TextView) root.findViewById(R.id.navBtnMhz);
        View.OnClickListener navListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than navBtnN maps to page 1, the frequency page.
                int index = v.getId() == R.id.navBtnN ? 0 : 1;
                viewPager.setCurrentItem(index);
            }
        };

        navBtnN.setOnClickListener(navListener);
        navBtnMhz.setOnClickListener(navListener);

        // The adapter creates no views: both pages already exist inside the inflated root, and
        // instantiateItem just returns them by id. Each page view is its own key object, which is
        // what isViewFromObject compares.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return (view == object);
            }

            @Override
            public Object instantiateItem(View collection, int position) {
                int objectLayoutId = 0;

                // getCount is 2, so position is only ever 0 or 1.
                switch (position) {
                    case 0:
                        objectLayoutId = R.id.layoutPage1;
                        break;

                    case 1:
                        objectLayoutId = R.id.layoutPage2;
                        break;
                }

                return root.findViewById(objectLayoutId);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Swaps the backgrounds so that only the nav button of the shown page uses
            // nav_button_sel.
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    navBtnN.setBackgroundResource(R.drawable.nav_button_sel);
                    navBtnMhz.setBackgroundResource(R.drawable.nav_button);
                } else {
                    navBtnN.setBackgroundResource(R.drawable.nav_button);
                    navBtnMhz.setBackgroundResource(R.drawable.nav_button_sel);
                }
            }
        });

        final EditText input = (EditText) root.findViewById(R.id.editTextInput);
        input.setText(param.value);
        // Values shorter than 6 characters are never matched, so they give -1 and the typing page
        // stays in front. The lookup runs on freqList after the custom entry is inserted, so the
        // index matches the adapter positions. For example, "300000" stored third gives 2, or 3
        // when a custom entry sits in front of it.
        final int selectedIndex = param.value.length() < 6 ? -1 : freqList.indexOf(param.value);
        if(selectedIndex != -1)     // Show the frequency page if the value is one of the listed frequencies
            viewPager.setCurrentItem(1);

        final ListView freqListView = (ListView) root.findViewById(R.id.listViewFreqs);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                R.layout.dialog_freq_item, freqList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                String item = getItem(position);
                // The row shows the custom label while the item itself stays customFreq, so a
                // click still copies the raw value.
                if(position == 0 && customFreq != null && customFreqText != null)
                    v.setText(customFreqText);
                else        // Run the frequency through the formatter
                    v.setText(formatter.format(item));

                // The night flag comes from the darkTheme preference.
                if (night)
                    v.setTextColor(Color.WHITE);

                return v;
            }

            @Override
            public int getCount() {
                return freqList.size();
            }
        };

        freqListView.setAdapter(adapter);

        freqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw item is copied, not the formatted text shown in the row; nothing is
                // applied until OK is pressed.
                String frequency = parent.getItemAtPosition(position).toString();
                input.setText(frequency);
            }
        });

        // This listener acts on the first layout only, because it removes itself unconditionally
        // below.
        freqListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A difference above 5 means at least 7 rows are visible. The list is then capped
                // at 5 rows of 48dp, for example 240dp, and the ViewPager gets the same height so
                // both pages match.
                if(freqListView.getLastVisiblePosition() - freqListView.getFirstVisiblePosition() > 5) {

                    int px = UiUtils.dpToPx(getContext(), 48) * 5;

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) freqListView.getLayoutParams();
                    lp.height = px;
                    freqListView.setLayoutParams(lp);

                    // Update viewPager height with that of the ListView
                    RelativeLayout.LayoutParams lpv = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    lpv.height = lp.height;
                    viewPager.setLayoutParams(lpv);
                }

                // Remove the global layout listener
                freqListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The check and scroll are posted to run later on the UI thread, not inside the
                // layout callback, and only when the current value was found in the list.
                if(selectedIndex != -1) {
                    freqListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Check the current index in the list and scroll to it
                            freqListView.setItemChecked(selectedIndex, true);
                            // setItemChecked marks the row, and setSelection scrolls it into view.
                            freqListView.setSelection(selectedIndex);
                        }
                    });
                }
            }
        });

        // Theme views
        ThemeColors tc = new ThemeColors(ctx);
        // These ids are registered as excluded with ThemeColors before tc is passed to
        // createThemedContextFromPrefs below.
        ArrayList<Integer> viewList = new ArrayList<Integer>() {{
            Collections.addAll(this, R.id.navBtnN, R.id.navBtnMhz, R.id.listViewFreqs,
                    R.id.btnCancel, R.id.btnOk, R.id.title);
        }};

        tc.addExcludedIds(viewList);
        ((TextView) root.findViewById(R.id.title)).setText(param.param);

        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        root.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is applied as typed after trimming, whether or not it appears in the
                // list; no range or format check is done here.
                valueListener.apply(viewId, input.getText().toString().trim());
                getDialog().dismiss();
            }
        });

        // The builder uses the themed context from LayoutUtils, built from root and tc after the
        // exclusions are registered.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                LayoutUtils.createThemedContextFromPrefs(ctx, root, tc));
        builder.setView(root);
        return builder.create();
    }

    /**
     * Must be called before OK can be pressed.
     */
    public void setValueListener(ValueApplier valueListener) {
        this.valueListener = valueListener;
    }

    /**
     * Must be called before the list draws its rows.
     */
    public void setFormatter(InputSelectDialog.ItemFormatter formatter) {
        this.formatter = formatter;
    }

}
