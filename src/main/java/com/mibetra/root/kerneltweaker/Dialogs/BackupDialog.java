/*
 * Shows a saved backup in a dialog with a list of its settings split by section headers, plus
 * controls to export, delete or apply it. onCreateDialog builds the list inside a ViewAnimator.
 * The dialog is either a themed wrapper layout with its own buttons or a plain AlertDialog with
 * standard buttons. The Backup is stored as the animator's tag so later click handlers can read
 * it. The first apply press slides to a page of section checkboxes, and a second press passes the
 * chosen sections to the BackupCallback and dismisses. The selecting flag records which of the two
 * presses is happening.
 */
package com.mibetra.root.kerneltweaker.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.mibetra.root.kerneltweaker.Helpers.DialogHelper;
import com.mibetra.root.kerneltweaker.Objects.Backup;
import com.mibetra.root.kerneltweaker.Objects.IdRegistry;
import com.mibetra.root.kerneltweaker.Objects.KernelSetting;
import com.mibetra.root.kerneltweaker.R;

import java.util.ArrayList;

public class BackupDialog extends DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Index order gives the section ids 0–3 used by addHeader, which onCreateDialog maps from
	 * setting tabs 1–4.
	 */
	private static final String[] sectionNames = {"Cpu", "I/O", "Power", "Misc"};
	BackupCallback listener;
	private ViewAnimator animator;
	/**
	 * Holds section indexes (not list positions) that already have a header; as a field it lasts
	 * as long as this fragment instance.
	 */
	private ArrayList<Integer> headerPositions = new ArrayList<>(sectionNames.length);
	/**
	 * False until the first apply press has shown the checkbox page; onClick uses it to choose
	 * between showing that page and applying.
	 */
	private boolean selecting = false;

	/**
	 * Inserting at position shifts the setting there and every later entry right by one; the
	 * recorded position goes into headerPosList, which is handed to the adapter with the list.
	 */
	private void addHeader(ArrayList<KernelSetting> list, ArrayList<Integer> headerPosList, int sectionId, int position)
	{
		headerPositions.add(sectionId);
		list.add(position, new HeaderWrapper(sectionNames[sectionId]));
		headerPosList.add(position);
	}

	public void setListener(BackupCallback listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		Backup backup = args.getParcelable("backup");
		String backupTypeString = args.getString("typestr");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean darkTheme = sharedPref.getBoolean(getString(R.string.darkTheme), false);
		IdRegistry idRegistry = new IdRegistry(getActivity());
		Activity activ = getActivity();
		LayoutInflater inflater = activ.getLayoutInflater();
		View dialog = inflater.inflate(R.layout.dialog_backup, null);
		dialog.findViewById(R.id.tvFullIndic).setVisibility(backup.full ? View.VISIBLE : View.GONE);
		((TextView) dialog.findViewById(R.id.tvType)).setText(backupTypeString);
		TextView tvShowSettings = (TextView) dialog.findViewById(R.id.tvShowSettings);
		tvShowSettings.setOnClickListener(new ShowSettingsListener(this, dialog, tvShowSettings));
		dialog.findViewById(R.id.tvExport).setOnClickListener(this);
		// Headers are inserted into this new list, not into the list getSettings returns.
		ArrayList<KernelSetting> list = new ArrayList<>(backup.getSettings());
		ArrayList<Integer> headerPosList = new ArrayList<>(sectionNames.length);
		// Insert a section header before the first setting of each tab and step past it
		for (int i = 0; i < list.size(); i++)
		{
			// Example: tabs [1,1,2] gives a Cpu header at 0 with i becoming 1, the loop moving to
			// 2 (second tab-1 setting, no header), then an I/O header at 3, so headerPosList is
			// [0,3]. Only the first setting of each tab gets a header, and tabs outside 1–4 get
			// none.
			KernelSetting kernelSetting = list.get(i);
			switch (kernelSetting.tab)
			{
				case 1:
					if (!headerPositions.contains(0))
					{
						addHeader(list, headerPosList, 0, i);
						i++;
					}
					break;
				case 2:
					if (!headerPositions.contains(1))
					{
						addHeader(list, headerPosList, 1, i);
						i++;
					}
					break;
				case 3:
					if (!headerPositions.contains(2))
					{
						addHeader(list, headerPosList, 2, i);
						i++;
					}
					break;
				case 4:
					if (!headerPositions.contains(3))
					{
						addHeader(list, headerPosList, 3, i);
						i++;
					}
					break;
			}
		}
		BackupAdapter settingAdapter = new BackupAdapter(this, activ, android.R.layout.simple_list_item_1,
				list, headerPosList, darkTheme, idRegistry);
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		listView.setAdapter(settingAdapter);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(new BackupItemClickListener(this, settingAdapter, listView));
		// Stays null when the wrapper layout is off, and applyTheme is then given null.
		View wrapper = null;
		if (DialogHelper.useWrapperLayout)
		{
			wrapper = activ.getLayoutInflater().inflate(R.layout.dialog_backup_wrapper, null);
			animator = (ViewAnimator) wrapper.findViewById(R.id.viewAnimator);
			idRegistry.register(R.id.tvFullIndic, R.id.tvType, R.id.tvExport, R.id.tvShowSettings, R.id.btnDelete, R.id.btnApply, R.id.btnDone);
		} else
		{
			animator = new ViewAnimator(getActivity());
		}
		animator.addView(dialog);
		animator.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in));
		animator.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out));
		animator.setTag(backup);
		AlertDialog.Builder builder = new AlertDialog.Builder(DialogHelper.applyTheme(activ, wrapper, idRegistry));
		if (DialogHelper.useWrapperLayout)
		{
			((TextView) wrapper.findViewById(com.mibetra.root.kerneltweaker.R.id.title)).setText(backup.name);
			wrapper.findViewById(com.mibetra.root.kerneltweaker.R.id.btnDone).setOnClickListener(new DoneClickListener(this));
			wrapper.findViewById(R.id.btnApply).setOnClickListener(this);
			wrapper.findViewById(R.id.btnDelete).setOnClickListener(new DeleteClickListener(this, backup));
			builder.setView(wrapper);
		} else
		{
			builder.setView(animator);
			builder.setTitle(backup.name);
			// Done has no listener, so it only closes the dialog; Apply gets null here and is
			// rewired in onShow.
			builder.setPositiveButton("Готово", null);
			builder.setNegativeButton("Apply", null);
			builder.setNeutralButton("Delete", new DeleteButtonListener(this, backup));
		}
		AlertDialog ret = builder.create();
		// The dialog's buttons exist only once it is shown, so onShow is where Apply gets its
		// handler.
		ret.setOnShowListener(this);
		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.cbAll)
		{
			int[] ids = new int[]{R.id.cbCpu, R.id.cbIo, R.id.cbPower, R.id.cbMisc};
			Dialog parent = getDialog();
			for (int id : ids)
			{
				CheckBox cb = (CheckBox) parent.findViewById(id);
				// Checking All checks and locks the four section boxes; unchecking only unlocks
				// them and leaves them checked.
				if (isChecked)
					cb.setChecked(true);
				cb.setEnabled(!isChecked);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.btnApply)
		{
			if (selecting)
			{
				Backup backup = (Backup) animator.getTag();
				Dialog parent = getDialog();
				// A section applies only if its box is checked and the backup contains it, so
				// boxes hidden for missing sections never count.
				boolean applyCpu = ((CheckBox) parent.findViewById(R.id.cbCpu)).isChecked() && backup.hasCpu;
				boolean applyIo = ((CheckBox) parent.findViewById(R.id.cbIo)).isChecked() && backup.hasIo;
				boolean applyPower = ((CheckBox) parent.findViewById(R.id.cbPower)).isChecked() && backup.hasPower;
				boolean applyMisc = ((CheckBox) parent.findViewById(R.id.cbMisc)).isChecked() && backup.hasMisc;
				// With nothing selected the press does nothing and the dialog stays on the
				// checkbox page.
				if (applyCpu || applyIo || applyPower || applyMisc)
				{
					listener.applyBackup(backup, applyCpu, applyIo, applyPower, applyMisc);
					getDialog().dismiss();
				}
			} else
			{
				ListView listView = (ListView) getDialog().findViewById(R.id.listView);
				if (listView.getVisibility() == View.VISIBLE)
					listView.setVisibility(View.GONE);
				View applyLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_apply_backup, null, false);
				// The settings view is the animator's first child, so showNext slides from it to
				// this page using the slide animations.
				animator.addView(applyLayout);
				animator.showNext();
				DialogHelper.applyTheme(getActivity(), applyLayout, new IdRegistry(getActivity()));
				Backup backup = (Backup) animator.getTag();
				if (!backup.hasCpu)
					applyLayout.findViewById(R.id.cbCpu).setVisibility(View.GONE);
				if (!backup.hasIo)
					applyLayout.findViewById(R.id.cbIo).setVisibility(View.GONE);
				if (!backup.hasPower)
					applyLayout.findViewById(R.id.cbPower).setVisibility(View.GONE);
				if (!backup.hasMisc)
					applyLayout.findViewById(R.id.cbMisc).setVisibility(View.GONE);
				CheckBox cbAll = (CheckBox) (applyLayout.findViewById(R.id.cbAll));
				// The listener is attached before checking, so a change of the All box reaches
				// onCheckedChanged, which checks and locks the section boxes.
				cbAll.setOnCheckedChangeListener(this);
				cbAll.setChecked(true);
				// The next apply press takes the branch above and applies.
				selecting = true;
			}
		} else if (id == R.id.tvExport)
		{
			getDialog().dismiss();
			if (listener != null)
				listener.exportBackup((Backup) animator.getTag());
		}
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		// The negative button acts as the apply button and is handled by onClick
		if (!DialogHelper.useWrapperLayout)
		{
			// Setting our own OnClickListener on the Button replaces AlertDialog's handler, which
			// would close the dialog after each click. This lets the first press switch pages
			// instead. The btnApply id makes onClick treat it like the wrapper's apply button.
			Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
			button.setOnClickListener(this);
			button.setId(R.id.btnApply);
		}
	}

	/**
	 * List entry carrying only a section title; its position is also recorded in headerPosList for
	 * the adapter.
	 */
	static class HeaderWrapper extends KernelSetting
	{
		String title;

		public HeaderWrapper(String title)
		{
			super();
			this.title = title;
		}
	}
}
