/*
 * Holds a name/value pair whose text form is "name$value". toString builds that form and the
 * single-string constructor parses it back. The class also parcels both fields and sorts by name.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Parameter implements Parcelable, Serializable, Comparable{
    public String param;
    public String value;
    private static final long serialVersionUID = 0;

    public Parameter(){}

    public Parameter(String param, String value){
        this.param = param;
        this.value = value;
    }

    /**
     * Splits on a literal $ character. "a$b$c" gives param a and value b, dropping the rest. "a$"
     * gives value "" because split drops trailing empty strings.
     */
    public Parameter(String line){
        try {
            String[] split = line.split("\\$");
            if (split.length > 0)
                param = split[0];
            else {
                param = "";
                value = "";
            }
            if (split.length > 1)
                value = split[1];
            else
                value = "";
        } catch (Exception e) {
            // A null line throws on split, so both fields fall back to empty strings here.
            if (param == null)
                param = "";
            if (value == null)
                value = "";
        }
    }

    @Override
    public String toString() {
        return param + "$" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(param);
        parcel.writeString(value);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel parcel) {
            return readParameter(parcel);
        }

        @Override
        public Parameter[] newArray(int i) {
            return newParameterArray(i);
        }

        // Reads param then value, the same order writeToParcel uses.
        public Parameter readParameter (Parcel parcel) {
            String readParam = parcel.readString();
            String readValue = parcel.readString();
            return new Parameter(readParam, readValue);
        }

        public Parameter[] newParameterArray (int i) {
            return new Parameter[i];
        }
    };

    /**
     * Orders by param alone. Any non-Parameter compares as equal.
     */
    @Override
    public int compareTo(Object otherObject) {
        if (otherObject instanceof Parameter)
            return param.compareTo(((Parameter) otherObject).param);
        else
            return 0;
    }
}
