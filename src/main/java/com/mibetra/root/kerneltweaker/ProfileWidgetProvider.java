/*
 * Runs a home-screen widget that lists saved profiles and applies one after a confirm step.
 * onUpdate connects each widget's list to WidgetService, whose ProfileListFactory builds one row
 * per saved backup and marks the one last applied. Every tap returns as a broadcast to this
 * provider. A row tap stores its position under "selected_index" and shows the confirm bar, Apply
 * applies that profile and records it as the selected backup, and Cancel hides the bar and clears
 * the index. pushViews and refreshWidgets partially update all instances and make the list reload
 * its data.
 */
package com.mibetra.root.kerneltweaker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.mibetra.root.kerneltweaker.Objects.Profile;

import java.util.ArrayList;

public class ProfileWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);


        //get saved colors
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved colour wins, and the resource colour is the default.
        int bgColor = prefs.getInt(context.getString(R.string.widgetBGColor), context.getResources().getColor(R.color.widgetBGColor));

        // Update each widget
        for(int widgetId: appWidgetIds) {
            // Set up widget intent
            Intent intent = new Intent(context, WidgetService.class);
            // Add widget's id to the intent.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Needed to make sure the intent is distinguishable
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Update widget's interface
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_profile);

            // Connect remote adapter for the list view.
            views.setRemoteAdapter(R.id.listView, intent);

            // Each row's fill-in intent from getViewAt adds its "item_extra" position to this
            // "list_item" broadcast template.
            views.setPendingIntentTemplate(R.id.listView, createPendingIntent(context, "list_item"));

            // All three broadcasts use request code 0 but have different actions, so they stay
            // distinct PendingIntents.
            views.setOnClickPendingIntent(R.id.tvCancel, createPendingIntent(context, "cancel_click"));
            views.setOnClickPendingIntent(R.id.tvApply, createPendingIntent(context, "apply_click"));

            //set background color
            views.setInt(R.id.listView, "setBackgroundColor", bgColor);

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * The intent targets this provider, so onReceive gets the plain action string back.
     */
    private PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Click broadcasts carry no widget id, so every instance is updated; the data-changed call
     * makes each factory run onDataSetChanged, which moves the selection indicator.
     */
    private static void pushViews(Context context, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ProfileWidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("cancel_click")) {
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.widget_profile);
            rvs.setViewVisibility(R.id.layoutConfirm, View.GONE);
            pushViews(context, rvs);
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("selected_index").apply();
        } else if (action.equals("apply_click")) {
            // This reads the position stored by the last row tap and falls back to 0 if none is
            // stored. Example: tapping the third row stored 2, so the third saved backup is
            // applied.
            int index = PreferenceManager.getDefaultSharedPreferences(context).getInt("selected_index", 0);
            Profile p = Profile.getSavedBackups(context).get(index);

            p.apply(context, true, true, true, true);
            Toast.makeText(context, "Profile " + p.name + " applied", Toast.LENGTH_SHORT).show();

            //store selected index
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.selectedBackup), index).apply();

            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.widget_profile);
            rvs.setViewVisibility(R.id.layoutConfirm, View.GONE);
            pushViews(context, rvs);
        } else if (action.equals("list_item")) {
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.widget_profile);
            rvs.setViewVisibility(R.id.layoutConfirm, View.VISIBLE);
            pushViews(context, rvs);

            // The confirm buttons read this index only when they are clicked, so storing it after
            // showing the bar is enough.
            int index = intent.getIntExtra("item_extra", 0);
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("selected_index", index).apply();
        }
        // The base class dispatches standard widget broadcasts such as updates to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Same as pushViews, but it also reapplies the background colour so existing widgets pick up a
     * changed setting without a full onUpdate.
     */
    public static void refreshWidgets(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int bgColor = prefs.getInt(context.getString(R.string.widgetBGColor), context.getResources().getColor(R.color.widgetBGColor));
        RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.widget_profile);
        rvs.setInt(R.id.listView, "setBackgroundColor", bgColor);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        int[] ids = awm.getAppWidgetIds(new ComponentName(context, ProfileWidgetProvider.class));
        awm.notifyAppWidgetViewDataChanged(ids, R.id.listView);
        awm.partiallyUpdateAppWidget(ids, rvs);
    }

    // Widget service class to handle adapter.
    public static class WidgetService extends RemoteViewsService {
        /**
         * Each request gets a new factory on the application context; the widget id in the intent
         * is not read.
         */
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // Adapter class for managing ListView data.
            return new ProfileListFactory(getApplicationContext());
        }
    }

    // Adapter class to handle data for listview in widget.
    private static class ProfileListFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Colour, selection and list are all loaded in onCreate and reloaded together on a data
         * change.
         */
        private int textColor;
        private final Context context;
        private int selectedIndex;

        public ProfileListFactory(Context context) {
            this.context = context;
        }

        private ArrayList<Profile> profiles;

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public void onCreate() {
            //get saved colors
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            textColor = prefs.getInt(context.getString(R.string.widgetTextColor), context.getResources().getColor(R.color.widgetTextColor));
            // -1 matches no row, so no indicator shows until a profile has been applied from the
            // widget.
            selectedIndex = prefs.getInt(context.getString(R.string.selectedBackup), -1);

            // The order of this list sets the row positions that taps store and that Apply
            // indexes.
            profiles = Profile.getSavedBackups(context);
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        /**
         * A data change reruns onCreate to reread colour, selection and profiles.
         */
        @Override
        public void onDataSetChanged() { this.onCreate(); }

        @Override
        public void onDestroy() {}

        @Override
        public int getViewTypeCount() {
            // Every row uses the same item layout.
            return 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Construct a remote views item based on the widget item XML file,
            // and set the text based on the position.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_profile_list_item);
            rv.setTextViewText(R.id.text, profiles.get(position).name);
            rv.setTextColor(R.id.text, textColor);

            // Only the row whose position equals the stored selected backup shows the indicator.
            rv.setViewVisibility(R.id.indic, selectedIndex == position ? View.VISIBLE : View.GONE);

            // Set a click handler for the list item
            Intent intent = new Intent();
            // The fill-in intent is merged into the list's pending intent template, which adds the
            // position read back in onReceive.
            Bundle extras = new Bundle();
            extras.putInt("item_extra", position);
            intent.putExtras(extras);

            // Make it possible to distinguish the individual on-click
            // action of a given item
            rv.setOnClickFillInIntent(R.id.parent, intent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the widget host use its default loading view.
            return null;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
