package com.mibetra.root.kerneltweaker.Dialogs;

import com.mibetra.root.kerneltweaker.Objects.KernelSetting;

class BackupDialog$HeaderWrapper extends KernelSetting
{
	String title;

	public BackupDialog$HeaderWrapper(String title)
	{
		super();
		this.title = title;
	}
}
