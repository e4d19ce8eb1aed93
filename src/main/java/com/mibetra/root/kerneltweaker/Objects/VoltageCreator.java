/*
 * Rebuilds a Voltage from a Parcel by reading two ints in the order its constructor takes them.
 */
package com.mibetra.root.kerneltweaker.Objects;

import android.os.Parcel;
import android.os.Parcelable;

class VoltageCreator implements Parcelable.Creator<Voltage>
{
	@Override
	public Voltage createFromParcel(Parcel in)
	{
		return new Voltage(in.readInt(), in.readInt());
	}

	@Override
	public Voltage[] newArray(int size)
	{
		return new Voltage[size];
	}
}
