package com.mibetra.root.kerneltweaker.Objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetra.root.kerneltweaker.theme.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named screen colour preset. Every value is kept as the string read from JSON, so callers do
 * any number parsing.
 */
public class ColorPreset implements Parcelable {

    public String rgb, contrast, hue, saturation, value, presetName;

    /**
     * Returns null, not an empty list, when the asset is not valid JSON or has no "screen_color"
     * array. Callers must check for null before using the result.
     */
    public static ArrayList<ColorPreset> loadPresets(Context context) {
        ArrayList<ColorPreset> presets = null;
        try {
            JSONObject root = new JSONObject(UiUtils.readAssetText(context, "color_presets.json"));
            JSONArray presetsArr = root.getJSONArray("screen_color");
            presets = new ArrayList<>(presetsArr.length());
            for (int i = 0; i < presetsArr.length(); i++) {
                ColorPreset preset = new ColorPreset(presetsArr.getJSONObject(i));
                presets.add(preset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            presets = null;
        }
        return presets;
    }

    public ColorPreset() {
    }

    /**
     * Keys are read in this order: rgb, contrast, hue, sat, value, name. A missing key stops
     * reading there, leaving it and every later field null. For example, a missing "sat" leaves
     * saturation, value and presetName null.
     */
    public ColorPreset(JSONObject json) {
        try {
            rgb = json.getString("rgb");
            contrast = json.getString("contrast");
            hue = json.getString("hue");
            saturation = json.getString("sat");
            value = json.getString("value");
            presetName = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<String> getNames(ArrayList<ColorPreset> presets) {
        ArrayList<String> names = new ArrayList<>(presets.size());
        for (ColorPreset p : presets) {
            names.add(p.presetName);
        }
        return names;
    }

    /**
     * Returns the first preset with the given name, or null if none matches. A preset with a null
     * name throws here.
     */
    public static ColorPreset findByName(ArrayList<ColorPreset> presets, String name) {
        for (ColorPreset p : presets) {
            if (p.presetName.equals(name)) {
                return p;
            }
        }

        return null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel in CREATOR exactly, one string per field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rgb);
        dest.writeString(contrast);
        dest.writeString(hue);
        dest.writeString(saturation);
        dest.writeString(value);
        dest.writeString(presetName);
    }

    public static final Parcelable.Creator<ColorPreset> CREATOR = new Parcelable.Creator<ColorPreset>() {

        public ColorPreset createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public ColorPreset[] newArray(int size) {
            return newPresetArray(size);
        }

        public ColorPreset readFromParcel(Parcel p) {
            ColorPreset preset = new ColorPreset();
            preset.rgb = p.readString();
            preset.contrast = p.readString();
            preset.hue = p.readString();
            preset.saturation = p.readString();
            preset.value = p.readString();
            preset.presetName = p.readString();
            return preset;
        }

        public ColorPreset[] newPresetArray(int size) {
            return new ColorPreset[size];
        }
    };
}
