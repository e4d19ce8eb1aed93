package com.mibetra.root.kerneltweaker.Objects;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;

/**
 * Colours of the dark and light themes, and the view ids a theme pass treats apart:
 * excluded ids keep their own colours (headers, help); the text inside cards follows the theme, background ids get the
 * theme's background colour (dividers).
 */
public class ThemeColors {
    public int darkTextColor = 0xFFEEEEEE;
    public int lightTextColor = 0xFF424242;
    public int darkBackgroundColor = 0xFF424242;
    public int lightBackgroundColor = 0xFFE0E0E0;
    /* Divider colour and height on the screens that are always dark */
    public int dividerColor = 0xFF424242;
    public int dividerHeight;
    /* Text colour the layouts leave as it is, and the colour of values in dark dialogs */
    public int primaryTextColor = 0xDE000000;
    public int secondaryTextColor = 0xFFBDBDBD;

    private HashSet<Integer> excludedIds = new HashSet<>();
    private HashSet<Integer> backgroundIds = new HashSet<>();

    public ThemeColors(Context context) {
        // The dividers are 1dp high
        dividerHeight = Math.round(context.getResources().getDisplayMetrics().density);
    }

    public boolean isExcluded(int id) {
        return excludedIds.contains(id);
    }

    public void addExcludedIds(Collection<Integer> ids) {
        excludedIds.addAll(ids);
    }

    public void addExcludedIds(int... ids) {
        for (int id : ids)
            excludedIds.add(id);
    }

    public void addExcludedId(int id) {
        excludedIds.add(id);
    }

    public boolean isBackgroundView(int id) {
        return backgroundIds.contains(id);
    }

    public void addBackgroundId(int id) {
        backgroundIds.add(id);
    }
}
