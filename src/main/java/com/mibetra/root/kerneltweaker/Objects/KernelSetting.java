/*
 * Holds one tuning setting captured in a Profile: a label, a string value, the resource id of its
 * preference key, a category type and a ScriptBuilder. The static add methods read the current
 * value from the default SharedPreferences, or a DefaultProvider default if asked. The provider
 * fills a fresh ScriptBuilder from that value, and the result is added to the profile. save writes
 * the value back under the same key, as a parameter entry, a boolean or a plain string, depending
 * on which constructor built the setting. Parceling writes the fields in a fixed order that the
 * Parcel constructor reads back.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class KernelSetting implements Parcelable, Serializable{
    public static final int TYPE_CPU = 1;
    public static final int TYPE_IO = 2;
    public static final int TYPE_POWER = 3;
    public static final int TYPE_MISC = 4;
    public String label;
    public String value;
    /**
     * String resource id whose text is the SharedPreferences key; it is resolved through a Context
     * only when needed.
     */
    public int mKeyResId;
    public int type;
    public ScriptBuilder mScriptBuilder;
    /**
     * Both flags are set by the private constructors. mIsParam marks one entry of a parameter set,
     * mIsBoolean a boolean preference, and both false means a plain string preference.
     */
    private boolean mIsParam;
    private boolean mIsBoolean;
    private static final long serialVersionUID = 0;

    public KernelSetting(){}

    private KernelSetting(String label, String value, int keyResId, int type, boolean isParam, ScriptBuilder builder){
        this.label = label;
        this.value = value;
        this.mKeyResId = keyResId;
        this.type = type;
        this.mScriptBuilder = builder;
        this.mIsParam = isParam;
        mIsBoolean = false;
    }

    /**
     * The boolean is kept in its string form, so true becomes "true", and save parses it back.
     */
    private KernelSetting(String label, boolean value, int keyResId, int type, ScriptBuilder builder){
        this.label = label;
        this.value = String.valueOf(value);
        this.mKeyResId = keyResId;
        this.type = type;
        this.mScriptBuilder = builder;
        mIsBoolean = true;
        mIsParam = false;
    }

    public ScriptBuilder getScriptBuilder(){
        return mScriptBuilder;
    }

    /**
     * If mKeyResId does not resolve to a string, the Resources.NotFoundException is swallowed and
     * nothing is written.
     */
    public void save(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            if (mIsParam){
                // A parameter setting is rebuilt as a Parameter from label as the name and value,
                // then stored with the key by RootKernelInfo.
                RootKernelInfo.saveParameter(prefs, new Parameter(label, value), context.getString(mKeyResId));
            }else{
                if (mIsBoolean)
                    prefs.edit().putBoolean(context.getString(mKeyResId), Boolean.parseBoolean(value)).apply();
                else
                    prefs.edit().putString(context.getString(mKeyResId), value).apply();
            }
        }catch(Resources.NotFoundException ignored){

        }
    }

    /**
     * Reads a string preference. If it is absent and useDefault is true, the provider default is
     * used, which must be a String for the cast. With neither, nothing is added.
     */
    public static void addToBackup(Context context, Profile profile, boolean useDefault, int keyResId, int labelResId, int type, DefaultProvider provider){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(context.getString(keyResId), null);
        if (value == null && useDefault)
            value = (String)provider.getDefault();

        if (value != null){
            ScriptBuilder builder = new ScriptBuilder();
            provider.applyToBuilder(builder, value);
            profile.addSetting(new KernelSetting(context.getString(labelResId), value, keyResId, type, false, builder));
        }
    }

    /**
     * The stored set holds "name$value" strings. A default must be an ArrayList of Parameter,
     * converted to that same form through toString.
     */
    public static void addParamsToBackup(Context context, Profile profile, boolean useDefault, int keyResId, int type, DefaultProvider provider){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> paramsSet = prefs.getStringSet(context.getString(keyResId), null);
        if (paramsSet == null && useDefault){
            ArrayList<Parameter> paramsList = (ArrayList<Parameter>)provider.getDefault();
            paramsSet = new HashSet<>(paramsList.size());
            for (Parameter param : paramsList)
                paramsSet.add(param.toString());
        }

        if (paramsSet != null){
            for (String element : paramsSet){
                // Each element becomes its own setting. The provider gets the whole element, while
                // the setting splits it: "foo$1" gives label foo and value 1.
                Parameter param = new Parameter(element);
                ScriptBuilder builder = new ScriptBuilder();
                provider.applyToBuilder(builder, element);
                profile.addSetting(new KernelSetting(param.param, param.value, keyResId, type, true, builder));
            }
        }
    }

    /**
     * contains is checked first because getBoolean cannot report absence. A stored value wins over
     * the default, which must be a Boolean.
     */
    public static void addBooleanToBackup(Context context, Profile profile, boolean useDefault, int keyResId, int labelResId, int type, DefaultProvider provider){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean valueExists = prefs.contains(context.getString(keyResId));
        boolean value;
        if (useDefault || valueExists){
            if (valueExists)
                value = prefs.getBoolean(context.getString(keyResId), false);
            else
                value = (Boolean)provider.getDefault();

            ScriptBuilder builder = new ScriptBuilder();
            provider.applyToBuilder(builder, String.valueOf(value));
            profile.addSetting(new KernelSetting(context.getString(labelResId), value, keyResId, type, builder));
        }
    }

    /**
     * Both creator methods delegate, one to the Parcel constructor and one to a plain array
     * allocation.
     */
    public static final Creator<KernelSetting> CREATOR = new Creator<KernelSetting>() {
        @Override
        public KernelSetting createFromParcel(Parcel parcel) {
            return readSetting(parcel);
        }

        @Override
        public KernelSetting[] newArray(int i) {
            return newSettingArray(i);
        }

        public KernelSetting readSetting(Parcel parcel){
            return new KernelSetting(parcel);
        }

        public KernelSetting[] newSettingArray(int i){
            return new KernelSetting[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reads in the Parcel constructor, with booleans written
     * as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeString(value);
        parcel.writeInt(mKeyResId);
        parcel.writeInt(type);
        parcel.writeInt(mIsParam ? 1 : 0);
        parcel.writeInt(mIsBoolean ? 1 : 0);
        parcel.writeParcelable(mScriptBuilder, 0);
    }

    public KernelSetting(Parcel parcel){
        this.label = parcel.readString();
        this.value = parcel.readString();
        this.mKeyResId = parcel.readInt();
        this.type = parcel.readInt();
        this.mIsParam = parcel.readInt() == 1;
        this.mIsBoolean = parcel.readInt() == 1;
        this.mScriptBuilder = parcel.readParcelable(ScriptBuilder.class.getClassLoader());
    }

    /**
     * Equality compares only the key id, value and label, and ignores type, flags and builder.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof KernelSetting){
            KernelSetting other = (KernelSetting)o;
            return other.mKeyResId == mKeyResId && other.value.equals(value) && other.label.equals(label);
        }else{
            return false;
        }
    }

    /**
     * Supplies a setting's default value and turns a value string into script commands on a
     * builder.
     */
    public interface DefaultProvider{
        void applyToBuilder(ScriptBuilder builder, String value);
        Object getDefault();
    }
}
