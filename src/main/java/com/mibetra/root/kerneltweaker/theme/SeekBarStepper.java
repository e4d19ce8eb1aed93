/*
 * Maps a SeekBar's 0..N progress onto stepped integer values between min and max. Progress p is
 * reported as min + p × step + remainder, capped at max. The remainder carries an offset that is
 * not aligned to step.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.widget.SeekBar;

public class SeekBarStepper implements SeekBar.OnSeekBarChangeListener {

	public interface OnValueChangedListener {

		void onValueChanged(SeekBar bar, int value, boolean fromUser);
	}
	
	private int minValue, maxValue, step, remainder;
	private SeekBar seekBar;
	private OnValueChangedListener listener;
	
	public SeekBarStepper(SeekBar bar, int min, int max, int step, int initialValue, 
			boolean useInitialRemainder, boolean setInitialValue) {
		//use step to determine range of seek bar, then multiply any movement by
		//step amount when reporting back the value to the listener,
		//then add the minimum value
		minValue = min;
		maxValue = max;
		this.step = step;
		seekBar = bar;

		remainder = useInitialRemainder ? initialValue%step : 0;
		// The listener is detached during setup, so setting the max and initial progress does not
		// fire callbacks. With min 100, max 1000 and step 50, the max progress is 18.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax((maxValue - minValue)/step);
		if (setInitialValue)
			setValue(initialValue);
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	public void setListener(OnValueChangedListener l) {
		listener = l;
	}
	
	public void setValue(int value) {
		// For value 275, step 50 and min 100: remainder is 25 and progress is 5 - 2 = 3, which
		// reports back 3 × 50 + 100 + 25 = 275.
		remainder = value%step;
		int v = value/step - minValue/step;
		seekBar.setProgress(v);
		if(listener != null)onProgressChanged(seekBar, v, false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// A listener must be set before the user moves the bar, because this call does not check
		// for null.
		listener.onValueChanged(this.seekBar, Math.min(progress*step + minValue + remainder, maxValue), fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
