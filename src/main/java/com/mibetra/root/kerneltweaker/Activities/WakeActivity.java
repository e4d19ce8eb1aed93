/*
 * Lists the wake-control parameters and lets the user change each one through a dialog, then
 * writes the new value back through SensorFlags. A parameter either takes a number of seconds or
 * picks from a fixed option list given by SensorFlags.getWakeMenuOptions. For the option case, the
 * parameter's value is stored as the option's index. The list adapter turns that index into the
 * option's label for display, and the dialog listener turns the chosen label back into an index
 * string. Toasts and the dark theme are chosen by intent extras.
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.dialog.InputSelectDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;
import com.mibetra.root.kerneltweaker.SensorFlags;

import java.util.ArrayList;

public class WakeActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Defaults to the app's R.bool.toasts resource when the intent has no "toasts" extra.
     */
    private boolean showToasts;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rect_bg));
        actionBar.setDisplayHomeAsUpEnabled(true);
    
        setContentView(R.layout.activity_parameters);
        // The shared parameters layout has a progress bar; the list here is ready at once, so it
        // is hidden.
        findViewById(R.id.progBar).setVisibility(View.GONE);
        final Intent intent = getIntent();
        showToasts = intent.getBooleanExtra("toasts", getResources().getBoolean(R.bool.toasts));
        boolean darkTheme = intent.getBooleanExtra("dark_theme", false);
        ArrayList<Parameter> list = SensorFlags.getWakeParams(false);
        final WakeActivity activity = this;
        final ArrayAdapter<Parameter> adapter = new ArrayAdapter<Parameter>(this, R.layout.item_param, list) {
    
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Parameter param = getItem(position);
                int value;
                try {
                    // A value that is not an integer is treated as index or seconds 0 for display.
                    value = Integer.parseInt(param.value);
                } catch (NumberFormatException err) {
                    value = 0;
                }
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_param, parent, false);
                    // Layout changes are made only on a newly inflated row; recycled rows already
                    // carry the RIGHT_OF rule and margin.
                    styleValueView(convertView);
                    convertView.setBackground(null);
                }
                // See if param has a limited number of possible values (stored in tag)
                convertView.setTag(SensorFlags.getWakeMenuOptions(activity, param.param)); // Stores null if value unrestricted
                // The tag is set and read back at once, so the row's tag always reflects the
                // current parameter rather than the row's previous one.
                ArrayList<String> options = (ArrayList<String>) convertView.getTag();
                // Reset a stored value that lies outside the available options
                if (options != null && value >= options.size()) {
                    param.value = "0";
                    value = 0;
                }
        
                TextView itemName = (TextView) convertView.findViewById(R.id.tvBtnLabel);
                itemName.setText(param.param);
                if (options == null) {
                    // Button value unrestricted
                    TextView value2show = (TextView) convertView.findViewById(R.id.tvBtnText);
                    // Unrestricted values show as seconds, singular only for exactly "1": "1
                    // second", "5 seconds".
                    value2show.setText(param.value + " second" + (param.value.equals("1") ? "" : "s"));
                } else {
                    // Button value restricted to certain options
                    TextView value2show = (TextView) convertView.findViewById(R.id.tvBtnText);
                    value2show.setText(options.get(value >= options.size() ? 0 : value));
                }
        
                return convertView;
            }
        };
        
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The recolouring is posted to run after onCreate returns. Its divider test compares child
        // heights, which are only known once views have been laid out.
        if (darkTheme) listView.post(new Runnable() { @Override public void run() { applyDarkTheme(); } });
    }
    
    private void styleValueView(View convertView) {
        View valueView = convertView.findViewById(R.id.tvBtnText);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
        // Places the value text to the right of the label with a dimension-based gap, rather than
        // wherever the shared row layout puts it.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.tvBtnLabel);
        int newMargin = getResources().getDimensionPixelSize(R.dimen.paramWakeControlMargin);
        params.leftMargin = newMargin;
        valueView.setLayoutParams(params);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Parameter parameter = (Parameter) parent.getItemAtPosition(position);
        // Options are looked up again here rather than read from the row's tag; null means a
        // seconds value.
        final ArrayList<String> options = SensorFlags.getWakeMenuOptions(this, parameter.param);
        
        final WakeActivity activity = this;
        ValueApplier listener = new ValueApplier() {
            @Override
            public void apply(int id, String newValue) {
                // A seek dialog returns the number as text and it is stored as is. A select dialog
                // returns the chosen label, which is stored as its index in options. For example,
                // with options ["Off","On"], picking "Off" stores "0".
                if (options == null) {
                    // Value unrestricted
                    parameter.value = newValue;
                } else {
                    // Value restricted to options
                    int index = options.indexOf(newValue);
                    parameter.value = String.valueOf(index);
                }
                // The new value is written first, then the list is redrawn from the same Parameter
                // objects so the row shows the change.
                SensorFlags.setWakeControl(activity, parameter);
                ListView listView = (ListView) findViewById(R.id.listView);
                ArrayAdapter<Parameter> adapter = (ArrayAdapter<Parameter>) listView.getAdapter();
                adapter.notifyDataSetChanged();
                if (showToasts) Toast.makeText(activity, getString(R.string.toastWakeControl),
                    Toast.LENGTH_SHORT).show();
            }
        };
    
        if (options == null) {
            Bundle args = new Bundle();
            args.putInt("id_view_id", 0);
            args.putString("id_title", parameter.param);
            // Seconds are chosen from 0 to 30 in steps of 1, starting at the current value.
            args.putInt("id_min", 0); args.putInt("id_max", 30);
            args.putInt("id_step", 1); args.putInt("id_value", Integer.parseInt(parameter.value));
            args.putString("id_units", "seconds");
    
            InputSeekDialog inputDialog = new InputSeekDialog();
            inputDialog.setArguments(args);
            inputDialog.setValueListener(listener);
            inputDialog.show(getSupportFragmentManager(), null);
        } else {
            Bundle args = new Bundle();
            args.putString(InputSelectDialog.KEY_TITLE, parameter.param);
            args.putStringArrayList(InputSelectDialog.KEY_LIST, options);
            // The dialog gets the label for the stored index, so value "1" with ["Off","On"]
            // preselects "On".
            args.putString(InputSelectDialog.KEY_VALUE, options.get(Integer.parseInt(parameter.value)));
            args.putInt(InputSelectDialog.KEY_VIEW_ID, 0);
    
            InputSelectDialog selectDialog = new InputSelectDialog();
            selectDialog.setArguments(args);
            selectDialog.setValueListener(listener);
            selectDialog.show(getSupportFragmentManager(), null);
        }
    }
    
    private void applyDarkTheme() {
        ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
        view.setBackgroundColor(getResources().getColor(R.color.darkBg));
        ThemeColors colors = new ThemeColors(this);
        applyThemeTo(view, colors);
    }
    
    /**
     * Recurses through the content view. TextViews get the dark text colour, and any other child
     * exactly as tall as the theme's divider height gets the divider colour. Other view groups are
     * searched in turn.
     */
    private void applyThemeTo(ViewGroup view, ThemeColors colors) {
        if (view != null) {
            int numChildren = view.getChildCount();
            View child;
            
            for (int i = 0; i < numChildren; i++) {
                child = view.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(colors.darkTextColor);
                } else if (child.getHeight() == colors.dividerHeight) {
                    child.setBackgroundColor(colors.dividerColor);
                } else if (child instanceof ViewGroup) {
                    applyThemeTo((ViewGroup) child, colors);
                }
            }
        }
    }
}
