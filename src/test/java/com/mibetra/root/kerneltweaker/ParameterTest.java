/*
 * Checks that Parameter splits a saved "name$value" line into param and value and rebuilds the
 * line after a Parcel round trip. It also checks that a line without "$" gets an empty value.
 */
package com.mibetra.root.kerneltweaker;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.mibetra.root.kerneltweaker.Objects.Parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParameterTest {

    @Test
    public void savedLineRoundTripsThroughParcel() {
        Parameter saved = new Parameter("timer_rate$20000");
        assertEquals("timer_rate", saved.param);
        assertEquals("20000", saved.value);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise reading would start after the data just written.
        parcel.setDataPosition(0);
        assertEquals("timer_rate$20000", Parameter.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void lineWithoutValueGivesEmptyValue() {
        Parameter p = new Parameter("boost");
        assertEquals("boost", p.param);
        assertEquals("", p.value);
    }
}
