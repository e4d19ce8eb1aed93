/*
 * Detects which CPU governor's tunables are readable (interactive, then conservative, then
 * ondemand) and maps their current values onto a row of fixed preset tables, so the current state
 * can be shown as a level from 0 to 4. reset picks the first governor whose every key is present
 * and parses as an integer, and stores that governor's keys, its preset table and the matching row
 * (-1 when none matches). applyLevel then writes a chosen row back through CpuTuner, getProgress
 * turns the level into a percentage, and getSummaries renders each row as text.
 */
package com.mibetra.root.kerneltweaker;

import android.content.Context;

import com.mibetra.root.kerneltweaker.Objects.Parameter;
import com.mibetra.root.kerneltweaker.tuning.CpuTuner;

import java.util.ArrayList;

public class GovernorTuner
{
	/**
	 * Each key's position is the column index into that governor's preset rows, so key order and
	 * column order must stay aligned.
	 */
	private static final String[] INTERACTIVE_KEYS = {"above_hispeed_delay", "go_hispeed_load", "min_sample_time", "target_loads", "timer_rate"};
	private static final String[] ONDEMAND_KEYS = {"sampling_down_factor", "sampling_rate", "up_threshold"};
	private static final String[] CONSERVATIVE_KEYS = {"down_threshold", "freq_step", "sampling_down_factor", "up_threshold"};
	private static final int[][] INTERACTIVE_PRESETS = {
		{30000, 95, 50000, 85, 30000},
		{25000, 90, 30000, 80, 20000},
		{19000, 90, 40000, 80, 20000},
		{19000, 85, 50000, 75, 20000},
		{15000, 80, 60000, 70, 20000}
	};
	private static final int[][] INTERACTIVE_PRESETS_ALT = {
		{30000, 99, 80000, 90, 30000},
		{30000, 99, 50000, 90, 20000},
		{20000, 99, 80000, 90, 20000},
		{15000, 95, 80000, 85, 20000},
		{10000, 90, 80000, 80, 20000}
	};
	private static final int[][] ONDEMAND_PRESETS = {
		{1, 50000, 97},
		{1, 25000, 95},
		{1, 10000, 95},
		{3, 10000, 95},
		{5, 10000, 90}
	};
	private static final int[][] CONSERVATIVE_PRESETS = {
		{50, 5, 1, 90},
		{35, 5, 1, 85},
		{20, 5, 1, 80},
		{20, 10, 1, 70},
		{20, 20, 2, 60}
	};
	private boolean supported;
	/**
	 * Row index into presets of the last detected or applied preset; -1 means the live values
	 * match no row.
	 */
	private int level = -1;
	private String[] keys;
	private int[][] presets;

	public GovernorTuner()
	{
		reset();
	}

	public void applyLevel(Context context, int level)
	{
		if (!isSupported())
			return;

		// keys is non-null only after a detect method succeeded; a level past the last row is
		// ignored rather than indexing out of range.
		if (keys == null || level >= presets.length)
			return;

		int[] values = presets[level];

		// Values are written one key at a time; a key missing from the live parameter list is
		// skipped, yet level is still recorded.
		ArrayList<Parameter> parameters = CpuTuner.getGovernorParams(false);

		int i = 0;
		for (int value : values) {
			Parameter parameter = findParameter(parameters, keys[i]);
			if (parameter != null) {
				parameter.value = String.valueOf(value);
				CpuTuner.setGovernorParam(context, parameter);
			}
			i++;
		}

		this.level = level;
	}

	public void reset()
	{
		presets = null;
		keys = null;

		// The || short-circuits, so only the first governor that reads successfully sets keys,
		// presets and level; the order fixes the priority when several key sets are readable.
		supported = detectInteractive() || detectConservative() || detectOndemand();
	}

	public boolean isSupported()
	{
		return supported;
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * With five rows, levels 0, 1, 3 and 4 give 20, 40, 80 and 100; level 2 would give 60 by the
	 * formula but is pinned to 50 as the midpoint.
	 */
	public int getProgress()
	{
		if (level == -1)
			return 0;

		if (level == 2)
			return 50;

		return (level + 1) * 100 / presets.length;
	}

	private boolean detectInteractive()
	{
		ArrayList<Parameter> parameters = CpuTuner.getGovernorParams(false);

		int[] values = readValues(parameters, INTERACTIVE_KEYS);

		if (values == null)
			return false;

		keys = INTERACTIVE_KEYS;
		// Tries the primary table first; only a match in the alternate table switches presets to
		// it, and with no match in either the primary table is kept while level stays -1.
		level = matchPreset(values, INTERACTIVE_PRESETS);

		// Try alternate values
		if (level == -1) {
			level = matchPreset(values, INTERACTIVE_PRESETS_ALT);
			if (level >= 0)
				presets = INTERACTIVE_PRESETS_ALT;
		}

		if (presets == null)
			presets = INTERACTIVE_PRESETS;

		return true;
	}

	private boolean detectOndemand()
	{
		ArrayList<Parameter> parameters = CpuTuner.getGovernorParams(false);

		int[] values = readValues(parameters, ONDEMAND_KEYS);

		if (values == null)
			return false;

		keys = ONDEMAND_KEYS;
		level = matchPreset(values, ONDEMAND_PRESETS);
		presets = ONDEMAND_PRESETS;

		return true;
	}

	private boolean detectConservative()
	{
		ArrayList<Parameter> parameters = CpuTuner.getGovernorParams(false);

		int[] values = readValues(parameters, CONSERVATIVE_KEYS);

		if (values == null)
			return false;

		keys = CONSERVATIVE_KEYS;
		level = matchPreset(values, CONSERVATIVE_PRESETS);
		presets = CONSERVATIVE_PRESETS;

		return true;
	}

	public ArrayList<String> getSummaries()
	{
		if (presets == null || keys == null)
			return null;

		// Each row becomes "key=value, key=value"; for the first ondemand row that is
		// "sampling_down_factor=1, sampling_rate=50000, up_threshold=97", with the trailing ", "
		// cut off below.
		ArrayList<String> summaries = new ArrayList<>(presets.length);

		for (int i = 0; i < presets.length; i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < keys.length; j++)
				sb.append(keys[j]).append("=").append(presets[i][j]).append(", ");
			sb.delete(sb.length() - 2, sb.length());
			summaries.add(sb.toString());
		}

		return summaries;
	}

	/**
	 * Returns one integer per key in key order, or null as soon as any key is absent, has no value
	 * or fails to parse, which the detect methods treat as "governor not present".
	 */
	private static int[] readValues(ArrayList<Parameter> parameters, String[] keys)
	{
		int[] values = new int[keys.length];

		for (int i = 0; i < keys.length; i++) {
			Parameter param = findParameter(parameters, keys[i]);
			if (param == null || param.value == null) {
				values = null;
				break;
			}
			try {
				// Multi-value entries use only their first number
				if (param.value.contains(" "))
					values[i] = Integer.parseInt(param.value.split(" ")[0]);
				else
					values[i] = Integer.parseInt(param.value);
			} catch (Exception ignored) {
				values = null;
				break;
			}
		}

		return values;
	}

	/**
	 * Returns the index of the first row equal to values in every column, or -1; values must be at
	 * least as long as each row.
	 */
	private static int matchPreset(int[] values, int[][] presets)
	{
		for (int i = 0; i < presets.length; i++) {
			boolean matched = true;
			int[] preset = presets[i];
			for (int j = 0; j < preset.length && matched; j++) {
				if (values[j] != preset[j])
					matched = false;
			}
			if (matched)
				return i;
		}

		return -1;
	}

	/**
	 * Linear search returning the first parameter whose name equals key, or null when none does.
	 */
	private static Parameter findParameter(ArrayList<Parameter> parameters, String key)
	{
		for (Parameter parameter : parameters) {
			if (parameter.param.equals(key))
				return parameter;
		}
		return null;
	}
}
