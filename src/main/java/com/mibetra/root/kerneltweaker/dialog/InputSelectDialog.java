/*
 * Shows a single-choice list of strings. Tapping a row immediately passes the raw item and the
 * view id to the ValueApplier and dismisses the dialog. Each row displays the ItemFormatter's
 * output when one is set, otherwise the item followed by the units, otherwise the item unchanged.
 * The current value is checked and scrolled to. Unless KEY_NO_RESIZE is set, a list showing more
 * than six rows is cut to six rows of 48dp, and KEY_SHOW_ABOVE positions the chosen row near the
 * bottom of the visible rows. ItemFormatter is declared here and is also used by InputParamDialog.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.UiUtils;

import java.util.ArrayList;

public class InputSelectDialog extends DialogFragment {

    /**
     * Bundle keys read in onCreateDialog; only KEY_LIST is needed for the adapter, and the other
     * keys fall back to defaults.
     */
    public static String KEY_LIST = "id_list";
    public static String KEY_VALUE = "id_value";
    public static String KEY_VIEW_ID = "id_view_id";
    public static String KEY_TITLE = "id_title";
    public static String KEY_SHOW_ABOVE = "id_show_above";
    public static String KEY_UNITS = "id_units";
    public static String KEY_CENTER_ALIGN = "id_center_align";
    public static String KEY_NO_RESIZE = "id_no_resize";

    private ValueApplier valueListener;
    /**
     * Optional; when it is null, rows fall back to the units suffix or the plain item.
     */
    private ItemFormatter formatter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int viewId = args.getInt(KEY_VIEW_ID);
        String title = args.getString(KEY_TITLE);
        // Required: getCount reads list.size() directly.
        final ArrayList<String> list = args.getStringArrayList(KEY_LIST);
        final String value = args.getString(KEY_VALUE, null);
        boolean showAbove = args.getBoolean(KEY_SHOW_ABOVE, false);
        final String units = args.getString(KEY_UNITS, null);
        final boolean centerAlign = args.getBoolean(KEY_CENTER_ALIGN, false);
        boolean noResize = args.getBoolean(KEY_NO_RESIZE, false);

        boolean night = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.darkTheme), false);
        // Without a current value no row is treated as chosen, and getView removes the check
        // marks.
        boolean noValue = value == null;
        // The dark or light dialog style follows the darkTheme preference; this wrapper is used
        // only for the list rows.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), night ? R.style.DarkDialog : R.style.LightDialog);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.dialog_freq_item, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                // Hide the check mark when no value is selected
                if(noValue)
                    v.setCheckMarkDrawable(null);
                if(centerAlign)
                    v.setGravity(Gravity.CENTER);

                // The formatter takes precedence over units. Without a formatter, item "1200" with
                // units "MHz" displays as "1200 MHz".
                if(formatter != null)
                    v.setText(formatter.format(getItem(position)));
                else if(units != null)
                    v.setText(getItem(position) + " " + units);

                if (night)
                    v.setTextColor(Color.WHITE);

                return v;
            }

            @Override
            public int getCount() {
                return list.size();
            }
        };

        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_input_select, null);
        final ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list item is applied, not the text displayed in the row.
                String item = (String) parent.getItemAtPosition(position);
                valueListener.apply(viewId, item);
                getDialog().dismiss();
            }
        });

        final int selectedIndex;
        if(value == null) selectedIndex = -1;
        else {
            // getPosition returns -1 when the value is not in the list.
            selectedIndex = adapter.getPosition(value);
            listView.setSelection(selectedIndex);
            listView.setItemChecked(selectedIndex, true);
        }

        final Runnable updateSelection = new Runnable() {
            @Override
            public void run() {
                // Index 0 is already at the top, so only later rows are moved. The top index
                // places the chosen row one above the last visible row. For example, with 6 rows
                // visible and index 10, the top becomes 6 and rows 6 to 11 show. For index 3 the
                // result is -1, which is clamped to 0.
                if(selectedIndex > 0) {
                    int numVisibleItems = listView.getLastVisiblePosition()
                            - listView.getFirstVisiblePosition() + 1;
                    int indexToBeAtTop = selectedIndex - numVisibleItems + 2;
                    listView.setSelection(indexToBeAtTop < 0 ? 0 : indexToBeAtTop);
                }
            }
        };

        // The listener is removed only once the cap is applied, so a list that never shows more
        // than six rows keeps being checked on every layout.
        if(!noResize) listView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int numVisibleItems = listView.getLastVisiblePosition()
                                - listView.getFirstVisiblePosition() + 1;
                        // More than 6 means at least 7 rows are visible. The height is then set to
                        // 6 rows of 48dp.
                        if(numVisibleItems > 6) {
                            // Restrict list to just 6 items
                            int px = UiUtils.dpToPx(getContext(), 48) * 6;
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
                            lp.height = px;
                            listView.setLayoutParams(lp);
                            // Positioning is posted so it runs after this callback, once the
                            // height has changed. It uses either the show-above placement or a
                            // plain scroll to the chosen row.
                            if(showAbove)
                                listView.post(updateSelection);
                            else
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(selectedIndex);
                                    }
                                });
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        // Also posted once at creation, which covers lists that are never resized.
        if(showAbove)
            listView.post(updateSelection);

        // Theme views
        ThemeColors tc = new ThemeColors(getActivity());

        // Ids registered as excluded with ThemeColors before tc is passed to
        // createThemedContextFromPrefs.
        ArrayList<Integer> viewList = new ArrayList<>();
        viewList.add(R.id.listView);
        viewList.add(R.id.btnCancel);
        viewList.add(R.id.title);
        tc.addExcludedIds(viewList);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                LayoutUtils.createThemedContextFromPrefs(getActivity(), root, tc));
        ((TextView) root.findViewById(R.id.title)).setText(title);

        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        builder.setView(root);
        AlertDialog dialog = builder.create();
        // The window title is suppressed; the layout's own title view shows the title text.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setValueListener(ValueApplier valueListener) {
        this.valueListener = valueListener;
    }

    public void setFormatter(ItemFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Maps a raw list item to the text displayed for it; the raw item is still what gets applied.
     */
    public interface ItemFormatter {
        String format(String item);
    }

}
