/*
 * Holds a target and a current voltage, writes both as ints to a Parcel, and reports current as a
 * percentage of the class-wide minValue–maxValue range.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Voltage implements Parcelable
{
	public static final Creator CREATOR = new VoltageCreator();
	public static int minValue;
	public static int maxValue;
	public int target;
	public int current;

	public Voltage()
	{
	}

	public Voltage(int target, int current)
	{
		this.target = target;
		this.current = current;
	}

	/**
	 * Example: min 600, max 1400, current 1000 gives 400*100/800 = 50, truncated toward zero;
	 * below min gives a negative result.
	 */
	public int getPercent()
	{
		float range = maxValue - minValue;
		float d = (current - minValue) * 100.0f;
		return (int) (d / range);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return target + " " + current;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(target);
		dest.writeInt(current);
	}
}
