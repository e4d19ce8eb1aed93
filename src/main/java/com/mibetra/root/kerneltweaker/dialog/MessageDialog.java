/*
 * Builds a themed message dialog with an optional copy-to-clipboard button and up to two caption
 * buttons. Its body comes from fragment arguments as a plain string, a bullet list or an HTML
 * string resource. Button captions and listeners live in fields set by setPositiveButton and
 * setNegativeButton, and onCreateDialog reads them, so they must be set before the dialog is
 * created. The dark-theme preference picks both the inflation style and the copy icon.
 */
package com.mibetra.root.kerneltweaker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;

public class MessageDialog extends DialogFragment {

	/**
	 * A null caption hides its button entirely, and the listener for a shown button may be null.
	 */
	private String positiveText;
	private String negativeText;
	private ValueApplier positiveListener;
	private ValueApplier negativeListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final String title = bundle.getString("title", "");
		CharSequence message = bundle.getString("message", "");
		final boolean showCopy = bundle.getBoolean("show_copy", false);

		boolean hasBullet = false;
		// A bullet list takes precedence over html_msg_id, and either one replaces the plain
		// message argument.
		if (bundle.containsKey("bullet-list")) {
			String[] bulletLines = bundle.getStringArray("bullet-list");
			SpannableStringBuilder spannable = new SpannableStringBuilder();
			for (int i = 0; i < bulletLines.length; i++) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(bulletLines[i]);
				// Each line but the last gets a trailing newline, and the span covers only the
				// line's own characters. So ["a", "", "b"] becomes "a\n\nb" with bullets on "a"
				// and "b", while the empty middle line stays bare. The 30 is the gap after the
				// bullet in pixels.
				if (i < bulletLines.length - 1) {
					ssb.append("\n");
				}
				if (bulletLines[i].length() > 0) {
					ssb.setSpan(new BulletSpan(30), 0, bulletLines[i].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				spannable.append(ssb);
			}
			message = spannable;
			hasBullet = true;
		} else if (bundle.containsKey("html_msg_id")) {
			int id = bundle.getInt("html_msg_id");
			message = Html.fromHtml(getString(id));
		}

		boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.darkTheme), false);

		final Context themedContext = new ContextThemeWrapper(getActivity(), darkTheme ? R.style.DarkDialog : R.style.LightDialog);
		View view = View.inflate(themedContext, R.layout.dialog_message, null);
		((TextView) view.findViewById(R.id.title)).setText(title);

		TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
		// Line spacing of 1.1 times separates the bulleted entries a little more.
		if (hasBullet) {
			tvMessage.setLineSpacing(0, 1.1f);
		}
		tvMessage.setText(message);

		if (showCopy) {
			View imgBtnCopy = view.findViewById(R.id.imgBtnCopy);
			imgBtnCopy.setVisibility(View.VISIBLE);
			// The final message, bulleted or HTML-styled, is captured for the copy listener.
			// newPlainText stores it under the dialog title as the clip label.
			final CharSequence messageText = message;
			imgBtnCopy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) themedContext.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(title, messageText);
					clipboard.setPrimaryClip(clip);
				}
			});
			if (darkTheme) {
				((ImageView) imgBtnCopy).setImageDrawable(getResources().getDrawable(R.drawable.ic_copy_white));
			}
		}

		TextView btn1 = (TextView) view.findViewById(R.id.btn1);
		if (positiveText != null) {
			btn1.setText(positiveText);
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						// Both buttons report id 0 and a null value, so callers tell them apart
						// only by which listener fires.
						positiveListener.apply(0, null);
					}
					getDialog().dismiss();
				}
			});
		} else {
			btn1.setVisibility(View.GONE);
		}

		TextView btn2 = (TextView) view.findViewById(R.id.btn2);
		if (negativeText != null) {
			btn2.setText(negativeText);
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.apply(0, null);
					}
					getDialog().dismiss();
				}
			});
		} else {
			btn2.setVisibility(View.GONE);
		}

		ThemeColors themeColors = new ThemeColors(getActivity());
		themeColors.addExcludedIds(R.id.btn1, R.id.btn2, R.id.title);

		// The ContextThemeWrapper above only styles inflation. The builder gets a separate context
		// from LayoutUtils, made from the same view and excluded ids.
		Context context = LayoutUtils.createThemedContext(getActivity(), darkTheme, view, themeColors);
		return new AlertDialog.Builder(context).setView(view).create();
	}

	public void setPositiveButton(String text, ValueApplier positiveListener) {
		this.positiveText = text;
		this.positiveListener = positiveListener;
	}

	public void setNegativeButton(String text, ValueApplier negativeListener) {
		this.negativeText = text;
		this.negativeListener = negativeListener;
	}
}
