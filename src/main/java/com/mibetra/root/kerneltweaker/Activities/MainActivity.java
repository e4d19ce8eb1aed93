/*
 * Hosts the kernel tuning screens. On a fresh start it shows a splash view, checks for su and
 * busybox on a background task, reads kernel data through RootKernelInfo, and then swaps in a
 * layout with a drawer and six tabs. When the activity is recreated it restores the saved state
 * and builds that layout directly. TabPagerAdapter holds the six tab fragments, and
 * onPageSelected, onPause and onResume call their hide and show methods so only the visible tab
 * runs its updates. Drawer rows read and write the default SharedPreferences and pass changes to
 * tabs by fixed index (0 info, 3 power, 5 profiles).
 */
package com.mibetra.root.kerneltweaker.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.mibetra.root.kerneltweaker.ProfileWidgetProvider;
import com.mibetra.root.kerneltweaker.R;
import com.mibetra.root.kerneltweaker.ScriptBuilder;
import com.mibetra.root.kerneltweaker.ValueApplier;
import com.mibetra.root.kerneltweaker.Objects.ThemeColors;
import com.mibetra.root.kerneltweaker.Objects.Voltage;
import com.mibetra.root.kerneltweaker.Views.NestedListView;
import com.mibetra.root.kerneltweaker.Views.SlidingTabLayout;
import com.mibetra.root.kerneltweaker.dialog.ActionDialog;
import com.mibetra.root.kerneltweaker.dialog.InputSeekDialog;
import com.mibetra.root.kerneltweaker.dialog.MessageDialog;
import com.mibetra.root.kerneltweaker.dialog.OptionsDialog;
import com.mibetra.root.kerneltweaker.fragments.CpuFragment;
import com.mibetra.root.kerneltweaker.fragments.InfoFragment;
import com.mibetra.root.kerneltweaker.fragments.IoFragment;
import com.mibetra.root.kerneltweaker.fragments.MiscFragment;
import com.mibetra.root.kerneltweaker.fragments.PowerFragment;
import com.mibetra.root.kerneltweaker.fragments.ProfilesFragment;
import com.mibetra.root.kerneltweaker.theme.LayoutUtils;
import com.mibetra.root.kerneltweaker.theme.UiUtils;
import com.mibetra.root.kerneltweaker.SensorFlags;
import com.mibetra.root.kerneltweaker.tuning.KernelTweaks;
import com.mibetra.root.kerneltweaker.tuning.RootKernelInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Listens for preference changes to keep the voltage labels current, and for page changes from the
 * tab strip; setUpMainLayout registers both.
 */
public class MainActivity extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Null until setUpMainLayout runs; many methods treat a non-null value as the sign that the
	 * main layout is up.
	 */
	private TabPagerAdapter tabAdapter;

	/**
	 * Created in setUpMainLayout; onOptionsItemSelected passes each item to it first, so the home
	 * button opens the drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private ViewPager pager;
	/**
	 * Filled by the startup task or from the saved bundle; onPageSelected and the drawer toggle
	 * index it by page to set the action bar title.
	 */
	private String[] tabTitles;
	/**
	 * Index of the page treated as visible; onPageSelected reads it as the page being left before
	 * overwriting it with the new one.
	 */
	private int currentPage;

	/**
	 * Mirrors the darkTheme preference; read at startup and flipped by the theme menu item.
	 */
	private boolean darkTheme = false;
	/**
	 * Holds the latest applyProfile task so onPause can cancel it, which interrupts the task's
	 * sleep.
	 */
	private AsyncTask<Void, Void, Void> statusTask;

	/**
	 * Root view: the splash layout is its first child and setUpMainLayout adds the main layout
	 * after it, so showNext moves from one to the other.
	 */
	private ViewAnimator contentAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources resources = getResources();

		// Set up initial action bar type
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(resources.getDrawable(R.drawable.btn_rect_bg));
			actionBar.setElevation(0f);
		}
		// Empty title while the splash shows; setUpMainLayout later sets the app name.
		setTitle("");

		// Set up the main layout
		contentAnimator = new ViewAnimator(this);
		setContentView(contentAnimator);

		// Re-initialize if recreating activity
		if (savedInstanceState != null && savedInstanceState.getBoolean("recreate")) {
			// Recreate path: the bundle carries kernel data saved by onSaveInstanceState, so the
			// root check and kernel read are skipped and the main layout is built right away.
			RootKernelInfo.restoreState(savedInstanceState);
			darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.darkTheme), false);
			setUpMainLayout(savedInstanceState);
		} else {
			// Fresh start only: the slide animations are set here, so the swap from splash to main
			// layout is animated only on this path.
			Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
			Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
			contentAnimator.setOutAnimation(slideOut);
			contentAnimator.setInAnimation(slideIn);
			contentAnimator.addView(getLayoutInflater().inflate(R.layout.activity_main_entry, null, false));
			if (LayoutUtils.preLollipop) {
				CardView cardView = (CardView) findViewById(R.id.cardSplash);
				LayoutUtils.adjustCardMargins(cardView);
			}


			final TextView statusView = (TextView) findViewById(R.id.tvStatus);
			statusView.setText(getString(R.string.entry_asking));

			if (LayoutUtils.preLollipop) {
				View progLollipop = findViewById(R.id.progBarEntry);
				ViewGroup parent = (ViewGroup) findViewById(R.id.parent);
				LayoutUtils.replaceWithProgressWheel(progLollipop, parent);
			}

			// Check settings to see if dark theme on
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			darkTheme = preferences.getBoolean(getString(R.string.darkTheme), false);
			if (darkTheme) {
				findViewById(android.R.id.content).setBackgroundColor(resources.getColor(R.color.darkBg));
				statusView.setTextColor(Color.WHITE);
			}

			// Check for root and busybox
			final MainActivity activity = this;
			// Runs the blocking su check and kernel reads off the UI thread; progress values are
			// status strings, and the result is {read succeeded, busybox present}.
			new AsyncTask<Void, String, Boolean[]>() {
				@Override
				protected Boolean[] doInBackground(Void... voids) {
					// Check if user has SU and Busybox
					boolean hasRoot = hasSuRoot();

					// Status text goes through publishProgress because views may only be touched
					// on the UI thread.
					publishProgress(getString(R.string.entry_reading));
					boolean success = false;
					// Any exception from the kernel read becomes a false first result instead of
					// ending the task; onPostExecute then shows the startup error dialog.
					try {
						RootKernelInfo.initialize(hasRoot);
						success = true;
					} catch (Exception exc) {
						// Reported through the result
					}
					// The second argument only makes the array length two, which onProgressUpdate
					// takes as the signal to hide the progress bar and fade out the status text.
					publishProgress(getString(R.string.entry_starting), "hide");

					SensorFlags.getColorPresets(activity);
					KernelTweaks.applyVoltageLimits(activity);
					// Tab titles are read here, before onPostExecute can build the layout whose
					// page changes index them.
					tabTitles = getResources().getStringArray(R.array.actionTitles);

					UiUtils.resetObscurityState(activity);

					return (new Boolean[] {success, RootKernelInfo.hasBusybox()});
				}

				@Override
				protected void onProgressUpdate(String... progress) {
					if (progress != null) {
						// See if should hide progress bar
						if (progress.length == 2) {
							findViewById(R.id.progBarEntry).setVisibility(View.INVISIBLE);
							// Fades the last status message from fully visible to invisible over
							// 750 ms, then hides the view so it stays gone after the animation
							// ends.
							Animation animation = new AlphaAnimation(1, 0);
							animation.setDuration(750);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									statusView.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							statusView.setText(progress[0]);
							statusView.startAnimation(animation);
						} else {
							statusView.setText(progress[0]);
						}
					}
				}

				@Override
				protected void onPostExecute(Boolean results[]) {
					// Unboxing relies on doInBackground returning both entries, which it does on
					// every path.
					boolean success = results[0];
					boolean hasbusybox = results[1];

					findViewById(R.id.progBarEntry).setVisibility(View.INVISIBLE);

					if (!success) {
						statusView.setText("Read failed.");
						// Show dialog that app failed to start along with email support
						showStartupError();
					} else {
						// Order of outcomes: a failed read shows the error dialog; root with
						// busybox starts the main layout; root without busybox goes to the busybox
						// prompt; no root lets the user choose between exiting and starting
						// without root.
						if (RootKernelInfo.hasRoot) {
							if (!hasbusybox) {
								showBusyboxPrompt(savedInstanceState);
								statusView.setText("Busybox missing.");
							} else {
								// Start the main layout
								setUpMainLayout(savedInstanceState);
							}
						} else {
							// User denied root
							statusView.setText(getString(R.string.entry_denied));

							// Prompt what user might want to do
							showRootDenied(statusView);
						}
					}
				}
			}.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Kill any hung processes
		RootKernelInfo.reset();
		ScriptBuilder.killProcs();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Acts only once the pager exists; on a fresh start setUpMainLayout handles the same
		// extra. Page 4 is the MiscFragment tab, and the extra is removed so later resumes do not
		// jump there again.
		if (pager != null && getIntent().getBooleanExtra("action-adb", false)) {
			pager.setCurrentItem(4);
			clearAdbExtra();
		}

		// Check current activity
		if (tabAdapter != null) {
			// Fragments might be moving to resume; call same way as if changed
			onPageSelected(currentPage);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Copies the flag onto the activity's current intent rather than replacing that intent;
		// onResume, which the platform calls after onNewIntent, then switches the page.
		if (intent.getBooleanExtra("action-adb", false)) {
			getIntent().putExtra("action-adb", true);
		}
	}

	private void clearAdbExtra() {
		getIntent().removeExtra("action-adb");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Special situation of having to pause current fragment if
		// activity is pausing (similar to a page change)
		if (tabAdapter != null) {
			// onPageSelected(-1) runs only the leaving half: it clears the nav row and hides the
			// current fragment, because -1 matches no entering branch.
			int page = currentPage;
			onPageSelected(-1);
			currentPage = page; // Activity will be resumed later at this page, so allow currentPage to stay
		}

		// Cancelling with interruption breaks the profile task out of its sleep, and its
		// InterruptedException handler then hides the status panel.
		if (statusTask != null) {
			try {
				statusTask.cancel(true);
			} catch (Exception exc) {
				// Silent, ignore
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State is saved only once the main layout is up; without the recreate flag onCreate
		// starts again from the splash.
		if (tabAdapter != null) {
			// Set flag to check if want to recreate any previous data
			outState.putBoolean("recreate", true);
			RootKernelInfo.saveState(outState);
			// Fragments are stored under the keys fragment0 to fragment5, which
			// restoreFragmentState reads back; the mTitles array is read back in setUpMainLayout.
			tabAdapter.saveFragmentState(outState);
			outState.putStringArray("mTitles", tabTitles);
		}

	}

	/**
	 * Offers two choices after root is refused: exit, or build the main layout with no saved
	 * state; RootKernelInfo.hasRoot stays false, so the root-only drawer actions do nothing.
	 */
	private void showRootDenied(final TextView statusView) {
		Bundle noRootBundle = new Bundle();
		noRootBundle.putString("title", getString(R.string.rootDeniedTitle));
		noRootBundle.putString("message", getString(R.string.rootDeniedMsg));

		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(noRootBundle);
		dialog.setPositiveButton(getString(R.string.dialogExit), new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				finish();
			}
		});
		dialog.setNegativeButton(getString(R.string.dialogStartApp), new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				// Start the layout with no root
				setUpMainLayout(null);
				statusView.setText(getString(R.string.entry_starting));
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	private void showBusyboxPrompt(final Bundle savedInstanceState) {
		// Check if user has disabled this pop up
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Once the user has chosen Dismiss, the busyBoxDismiss flag is stored and the prompt is
		// skipped on later starts. Install opens the store listing and finishes the activity.
		if (preferences.getBoolean(getString(R.string.busyBoxDismiss), false)) {
			// Just start with missing BB
			setUpMainLayout(savedInstanceState);
		} else {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("title", "Busybox Missing");
				bundle.putString("message", getString(R.string.busyboxMsg));
				MessageDialog dialog = new MessageDialog();
				dialog.setArguments(bundle);
				dialog.setPositiveButton("Dismiss", new ValueApplier() {
					@Override
					public void apply(int position, String value) {
						// Save preference so this is not popped up again
						preferences.edit().putBoolean(getString(R.string.busyBoxDismiss), true).apply();
						setUpMainLayout(savedInstanceState);
					}
				});
				dialog.setNegativeButton("Install", new ValueApplier() {
					@Override
					public void apply(int position, String value) {
						try {
							// The market scheme is tried first; if no activity handles it, the
							// same listing opens as a web page.
							MainActivity.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + "stericson.busybox")));
						} catch (ActivityNotFoundException anfe) {
							MainActivity.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + "stericson.busybox")));
						}
						finish();
					}
				});
				dialog.show(getSupportFragmentManager(), null);
			} catch (NullPointerException e) {
				// Ignore
			}
		}
	}

	/**
	 * Reached only when the kernel read threw; its single button opens an email draft to support
	 * and finishes the activity, so no path leads into the main layout.
	 */
	private void showStartupError() {
		Bundle noReadBundle = new Bundle();
		noReadBundle.putString("title", "Unable to Start");
		noReadBundle.putString("message", getString(R.string.debugStr));
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(noReadBundle);
		dialog.setPositiveButton("Email", new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "support@mail.example", null));
				i.putExtra(Intent.EXTRA_SUBJECT, "Kernel toolkit startup crash");
				i.putExtra(Intent.EXTRA_TEXT, "I received a startup crash!");
				startActivity(i);
				finish();
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Builds the drawer-and-tabs layout, copies current preference values into the drawer labels,
	 * and sets up the pager, tabs and nav rows. Called from the recreate path of onCreate, from
	 * the startup task and from the root-denied and busybox dialogs.
	 */
	private void setUpMainLayout(Bundle savedInstanceState) {
		// Add fancy content to layout and animate
		contentAnimator.addView(getLayoutInflater().inflate(R.layout.activity_main, null, false));
		// showNext is posted so the switch runs after the new child is attached, using whatever
		// animations onCreate set.
		contentAnimator.post(new Runnable() {
			@Override
			public void run() {
				contentAnimator.showNext();
			}
		});

		if (LayoutUtils.preLollipop) {
			// Adjust card sizes
			CardView cardTabs = (CardView) findViewById(R.id.cardTabs);
			LayoutUtils.adjustCardMargins(cardTabs);
			CardView cardNav = (CardView) findViewById(R.id.cardNav);
			LayoutUtils.adjustCardMargins(cardNav);
		}

		// Set up drawer info
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on, onSharedPreferenceChanged keeps the voltage labels in step with later
		// edits to the voltage keys.
		preferences.registerOnSharedPreferenceChangeListener(this);
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);

		// Set up drawer toggle
		drawerToggle = new TitleDrawerToggle(this, drawer, R.string.open, R.string.close);
		drawer.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		// Set up action bar type
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(0f);
		}
		setTitle(getString(R.string.app_name));

		// Set apply on boot summary
		updateBootSummary();

		// Set appropriate toast label
		String labelHide = getString(R.string.labelHide);
		String labelShow = getString(R.string.labelShow);
		TextView tvToastToggle = (TextView) findViewById(R.id.tvToasts);
		// Until the user toggles them, toasts and help default to boolean resources.
		boolean showToasts = preferences.getBoolean(getString(R.string.toasts), getResources().getBoolean(R.bool.toasts));
		tvToastToggle.setText(showToasts ? labelShow : labelHide);

		// Set appropriate help buttons label
		TextView tvHelpToggle = (TextView) findViewById(R.id.tvHelp);
		final boolean showHelp = preferences.getBoolean(getString(R.string.helpBtns), getResources().getBoolean(R.bool.help));
		tvHelpToggle.setText(showHelp ? labelShow : labelHide);

		// Set colors of widget items
		try {
			// An exception anywhere in this block, including from readCpuInfo, hides both widget
			// color rows; the unlock row is hidden only when the block gets that far.
			UiUtils.readCpuInfo(this);

			findViewById(R.id.layoutUnlock).setVisibility(View.GONE);

			findViewById(R.id.viewWidgetBGColor).setBackgroundColor(preferences.getInt(getString(R.string.widgetBGColor),
					getResources().getColor(R.color.widgetBGColor)));
			findViewById(R.id.viewWidgetTextColor).setBackgroundColor(preferences.getInt(getString(R.string.widgetTextColor),
					getResources().getColor(R.color.widgetTextColor)));
		} catch (Exception exc) {
			findViewById(R.id.layoutWidgetBGColor).setVisibility(View.GONE);
			findViewById(R.id.layoutWidgetTextColor).setVisibility(View.GONE);
		}

		// Set up locale
		ViewGroup forceLayout = (ViewGroup) findViewById(R.id.layoutForceEnglish);
		boolean engSelected = preferences.getBoolean(getString(R.string.forceEnglish), false);
		// The force-English row is hidden only on an English device that has not forced English;
		// otherwise it shows On or Off so the user can switch back.
		if (LayoutUtils.isLocale(this, "en") && !engSelected) {
			forceLayout.setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.tvForceEng)).setText(engSelected ? "On" : "Off");
		}

		// Set up poll rate
		int pollRate = getPollRateMs();
		((TextView) findViewById(R.id.tvPollRate)).setText(pollRate + " " + getString(R.string.labelMs));

		// Set unused states label
		boolean hideStates = preferences.getBoolean(getString(R.string.hide_unused_states),
				getResources().getBoolean(R.bool.hideStates));
		((TextView) findViewById(R.id.tvUnusedStates)).setText(hideStates ? labelHide : labelShow);

		// Set up power views
		if (KernelTweaks.hasVoltageTables()) {
			// The unit comes from the table's minimum. Above 99999 it is treated as microvolts: a
			// minimum of 700000 gets the uV label and the uV step default. Otherwise it is
			// millivolts, so 700 gets mV.
			boolean isUv = Voltage.minValue > 99999;
			String unit = isUv ? getString(R.string.labelUv) : getString(R.string.labelMv);
			((TextView) findViewById(R.id.tvMinVoltage)).setText(Voltage.minValue + " " + unit);
			((TextView) findViewById(R.id.tvMaxVoltage)).setText(Voltage.maxValue + " " + unit);
			Resources resources = getResources();
			int step = preferences.getInt(getString(R.string.voltageStep),
					isUv ? resources.getInteger(R.integer.voltageStepUv) : resources.getInteger(R.integer.voltageStep));
			((TextView) findViewById(R.id.tvVoltageStep)).setText(step + " " + unit);
		} else {
			// Without voltage tables, every power row, its header and its divider are removed from
			// the drawer.
			int[] hiddenIds = new int[] {R.id.layoutCalibrate, R.id.layoutMinVoltage, R.id.layoutMaxVoltage, R.id.layoutVoltageStep,
					R.id.tvDrawerPowerHeader, R.id.divPower};

			for (int id : hiddenIds) {
				findViewById(id).setVisibility(View.GONE);
			}
		}

		// Set adapter for the viewpager
		tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		// FragmentPagerAdapter reattaches existing fragments without calling getItem, so the array
		// is refilled from the bundle here; otherwise getFragmentAt would return null for those
		// tabs.
		if (savedInstanceState != null && savedInstanceState.getBoolean("recreate")) {
			tabAdapter.restoreFragmentState(savedInstanceState);
			tabTitles = savedInstanceState.getStringArray("mTitles");
		}
		pager = (ViewPager) findViewById(R.id.viewPager);
		// With six pages, an offscreen limit of five keeps each tab's fragment alive once it is
		// created, and the fixed-index calls into tabAdapter depend on that.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(tabAdapter);

		// Apply theme if enabled
		if (darkTheme) {
			// Deferred to a later pass of the UI thread, so applyTheme runs after the pager has
			// had a chance to create the fragments and their views.
			drawer.post(new Runnable() {
				@Override
				public void run() {
					applyTheme();
				}
			});
		}

		// Set up tabs
		final SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.layoutTabs);
		tabs.setOnPageChangeListener(this);
		tabs.setCustomTabView(R.layout.tab, R.id.tvTabTitle);
		tabs.setSelectedIndicatorColors(Color.WHITE);
		tabs.setViewPager(pager);

		// Set up Navigation Drawer
		ViewGroup navLayout = (ViewGroup) findViewById(R.id.layoutNav);
		// Nav row i opens pager page i, so the order of children in layoutNav must match the tab
		// order.
		for (int i = 0; i < navLayout.getChildCount(); i++) {
			final int page = i;
			navLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
					drawer.closeDrawers();
				}
			});
		}

		// Rebuilds the menu; onCreateOptionsMenu inflates it only once tabAdapter is set.
		invalidateOptionsMenu();

		// Set to page 0 at first
		currentPage = 0;

		// Elevate the status view where elevation is supported
		if (!LayoutUtils.preLollipop) {
			findViewById(R.id.layoutSettingsStatus).setElevation(LayoutUtils.dpToPixels(this, 5));
		}

		// Fresh-start counterpart of the check in onResume; the page switch is posted so it runs
		// after the current setup pass.
		if (getIntent().getBooleanExtra("action-adb", false)) {
			pager.post(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(4);
				}
			});
			clearAdbExtra();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		// The menu stays empty before the main layout exists, so the theme toggle is offered only
		// on the tab screen.
		if (tabAdapter != null) {
			menuInflater.inflate(R.menu.menu_main, menu);
			MenuItem item = menu.findItem(R.id.menuTheme);
			item.setIcon(darkTheme ? R.drawable.ic_moon2 : R.drawable.ic_sun);
		}
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The drawer toggle sees the item first and handles the home button; any other item goes
		// to the theme check and then to the default handling.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.menuTheme) {
				// The new value is saved before applyTheme so the next launch reads it in
				// onCreate, and invalidateOptionsMenu swaps the sun or moon icon.
				darkTheme = !darkTheme;
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(getString(R.string.darkTheme), darkTheme).apply();
				applyTheme();
				invalidateOptionsMenu();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/*
	 * Theme all views
	 */
	private void applyTheme() {
		Resources resources = getResources();
		int color = darkTheme ? resources.getColor(R.color.darkBg) : resources.getColor(R.color.lightBg);
		findViewById(android.R.id.content).setBackgroundColor(color);

		// One ThemeColors gathers excluded and background ids from every applier in turn, so ids
		// registered by an earlier tab also apply to later walks.
		final ThemeColors colors = new ThemeColors(this);

		// Apply theme for each fragment and its children
		Fragment fragment;
		ThemeApplier applier;
		// For each tab, applyThemeToViews runs first so the fragment can register ids in the
		// shared ThemeColors, then the recursive walk restyles that fragment's view tree using
		// those ids.
		for (int i = 0; i < 6; i++) {
			fragment = tabAdapter.getFragmentAt(i);
			applier = (ThemeApplier) fragment; // They have to implement ThemeApplier for this to work
			applier.applyThemeToViews(darkTheme, colors);
			applyThemeRecursive(applier, (ViewGroup) fragment.getView(), colors);
		}

		// Apply theme for drawer views and their children
		View drawerView = findViewById(R.id.drawer_left);
		drawerView.setBackgroundColor(color);

		// Drawer styling: headers and nav rows are excluded from the walk, and the two dividers
		// are marked as background views.
		final ThemeApplier navApplier = new ThemeApplier() {
			@Override
			public void applyThemeToViews(boolean darkTheme, ThemeColors colors) {
				ArrayList<Integer> headers = new ArrayList<>();
				Collections.addAll(headers, new Integer[] {R.id.tvDrawerGeneralHeader, R.id.tvDrawerHomeHeader,
						R.id.tvDrawerPowerHeader, R.id.navInfo, R.id.navCpu, R.id.navIO, R.id.navPower,
						R.id.navMisc, R.id.navBackup});
				colors.addExcludedIds(headers);

				int[] divs = new int[] {R.id.divInfo, R.id.divPower};
				for (int div : divs) {
					colors.addBackgroundId(div);
				}
			}

			@Override
			public void applyThemeToView(boolean darkTheme, View drawerView, ThemeColors colors) {
				// Set text color
				if (drawerView instanceof TextView) {
					TextView textView = (TextView) drawerView;
					int currentColor = textView.getCurrentTextColor();
					// Text that is white or the primary text color counts as primary and flips
					// between those two; any other text switches between darkTextColor and
					// lightTextColor.
					if (textView.getCurrentTextColor() == colors.primaryTextColor || currentColor == Color.WHITE) {
						textView.setTextColor(darkTheme ? Color.WHITE : colors.primaryTextColor);
					} else {
						textView.setTextColor(darkTheme ? colors.darkTextColor : colors.lightTextColor);
					}
				} else {
					// Check if child is in top group or is the details group
					if (colors.isBackgroundView(drawerView.getId())) {
						drawerView.setBackgroundColor(darkTheme ? colors.darkBackgroundColor :
								colors.lightBackgroundColor);
					}
				}
			}
		};
		navApplier.applyThemeToViews(darkTheme, colors);

		// Invoke theme on all children
		applyThemeRecursive(navApplier, (ViewGroup) drawerView, colors);

		// Set drawable differently on this unlock button for theme
		ImageView unlockImg = (ImageView) findViewById(R.id.imgUnlock);
		// The unlock icon is swapped for the white or black version to contrast with the new
		// background.
		int resource = darkTheme ? R.drawable.ic_lock_open_white_48dp : R.drawable.ic_lock_open_black_48dp;
		unlockImg.setImageDrawable(getResources().getDrawable(resource));

		ProfileWidgetProvider.refreshWidgets(this);
	}

	/*
	 * Recursive method to invoke theme on all children
	 */
	public void applyThemeRecursive(final ThemeApplier applier, ViewGroup parent, final ThemeColors colors) {
		// A null parent, such as a fragment whose view does not exist yet, ends the walk without
		// error.
		if (parent != null) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = parent.getChildAt(i);

				// Check if excluded
				if (child == null || colors.isExcluded(child.getId())) {
					// Move on
				} else {
					// A NestedListView still waiting for its data is skipped for now and themed by
					// the runnable once it inflates, because its rows do not exist yet.
					if (child instanceof NestedListView) {
						final NestedListView listView = (NestedListView) child;
						if (listView.needsDeferredInflate()) {
							// Add a delayed operation to set the background when data is finally in it
							listView.setPostInflateOperation(new Runnable() {
								@Override
								public void run() {
									applyThemeRecursive(applier, (ViewGroup) child, colors);
								}
							});
							continue;
						}
					}

					// Excluded views are skipped along with their subtrees; ViewGroups are
					// recursed into and never passed to applyThemeToView, which only sees leaf
					// views.
					if (child instanceof ViewGroup) {
						applyThemeRecursive(applier, (ViewGroup) child, colors); // Recurse
					} else {
						applier.applyThemeToView(darkTheme, child, colors); // Apply text change to this component
					}
				}
			}
		}
	}

	/**
	 * Does nothing without root; when the dialog is dismissed, the drawer summary is rebuilt from
	 * the saved boot preferences.
	 */
	public void drawerApplyOnBootClick(View view) {
		// Show the dialog to select values and intervals to apply on boot
		if (RootKernelInfo.hasRoot) {
			new ActionDialog() {
				@Override
				public void onDismiss(DialogInterface d) {
					super.onDismiss(d);

					// Update value
					updateBootSummary();
				}
			}.show(getSupportFragmentManager(), null);
		}
	}

	/*
	 * Updates the apply on boot summary
	 */
	private void updateBootSummary() {
		// Example: with apply on boot enabled, CPU and IO selected and no delay, the builder gets
		// "CPU, IO, " and then loses the last separator, giving "CPU, IO". If all four sections
		// are selected, they collapse into the single "all" label.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		StringBuilder builder = new StringBuilder();

		try {
			if (preferences.getBoolean(getString(R.string.set_on_boot), false)) {
				boolean cpu = preferences.getBoolean(getString(R.string.boot_cpu), false);
				boolean io = preferences.getBoolean(getString(R.string.boot_io), false);
				boolean power = preferences.getBoolean(getString(R.string.boot_power), false);
				boolean misc = preferences.getBoolean(getString(R.string.boot_misc), false);
				if (cpu && io && power && misc) {
					builder.append(getString(R.string.labelBootAll)).append(", ");
				} else {
					if (cpu) {
						builder.append(getString(R.string.tabCpu)).append(", ");
					}
					if (io) {
						builder.append(getString(R.string.tabIO)).append(", ");
					}
					if (power) {
						builder.append(getString(R.string.tabPower)).append(", ");
					}
					if (misc) {
						builder.append("Misc").append(", ");
					}
				}

				// A positive delay is appended after the trailing separator, so the text reads
				// sections first and then the delay; with no delay, the last two characters are
				// deleted instead.
				int delay = preferences.getInt(getString(R.string.boot_delay), 0);
				if (delay > 0) {
					builder.append(delay).append(getString(R.string.labelSecondAbbr))
							.append(" ").append(getString(R.string.labelDelay));
				} else if (builder.length() > 0) {
					// Remove last ", "
					builder.delete(builder.length() - 2, builder.length());
				}
			} else {
				builder.append(getString(R.string.labelDisabled));
			}
		} catch (Exception exc) {
			// After a failure the builder may be partly filled, and whatever it holds is still
			// shown; an empty builder leaves the label's previous text in place.
			Log.e("kerneltoolkit-debug", "Crash prevented while generating apply on boot summary");
			exc.printStackTrace();
		}

		// Get a string for current status
		if (builder.length() > 0) {
			((TextView) findViewById(R.id.tvApplyOnBoot)).setText(builder.toString());
		}
	}

	/**
	 * Support dialog: email goes through UiUtils, and the other button opens the support thread in
	 * a browser.
	 */
	public void drawerSupportClick(View view) {
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.supportTitle));
		args.putString("message", getString(R.string.msgSupport));
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		final Context context = this;
		dialog.setPositiveButton(getString(R.string.dialogEmail), new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				UiUtils.sendFeedbackEmail(context);
			}
		});
		dialog.setNegativeButton(getString(R.string.dialogVisitThread), new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				// Launch browser with post intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://forum.example/support-thread"));
				startActivity(intent);
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	public void drawerUnlockClick(View view) {
		UiUtils.showUpgradeDialog(this, getSupportFragmentManager());
	}

	/**
	 * Seek dialog from the resource minimum to 3000 ms in 100 ms steps, with typed input turned
	 * off. The listener checks the range again, so a value outside it, or one that is not a
	 * number, changes nothing.
	 */
	public void drawerPollRateClick(View view) {
		int min = getResources().getInteger(R.integer.minUpdateDelay);

		Bundle bundle = new Bundle();
		bundle.putInt("id_value", getPollRateMs());
		bundle.putInt("id_min", min);
		bundle.putInt("id_max", 3000);
		bundle.putInt("id_step", 100);
		bundle.putInt("id_view_id", R.id.layoutPollRate);
		bundle.putString("id_units", getString(R.string.labelMs));
		bundle.putString("id_title", getString(R.string.pollTitle));
		bundle.putBoolean("id_no_input", true);
		InputSeekDialog dialog = new InputSeekDialog();
		dialog.setArguments(bundle);
		dialog.setValueListener(new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				try {
					int poll = Integer.parseInt(value);

					if (poll >= min && poll <= 3000) {
						// Set poll rate in text view
						((TextView) findViewById(R.id.tvPollRate)).setText(poll + " " + getString(R.string.labelMs));

						// Save value in shared preference
						savePollRate(poll);

						// Let tab know the poll rate changed
						((InfoFragment) tabAdapter.getFragmentAt(0)).setUpdateDelay(poll);
					}
				} catch (NumberFormatException exc) {
					// Ignore
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Resets the info tab's statistics, then refreshes the drawer's timer offset label.
	 */
	public void drawerClearTimerOffsetClick(View view) {
		((InfoFragment) tabAdapter.getFragmentAt(0)).resetStats();

		// Update timer
		updateTimerOffset();
	}

	/**
	 * Same flow as the help toggle below: read the value with its resource default, flip it,
	 * update the label, save it, then notify each created tab that implements ToggleListener.
	 */
	public void drawerToastsToggleClick(View view) {
		// Get current state
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Toggle toasts
		final String prefToast = getString(R.string.toasts);
		boolean toastsEnabled = preferences.getBoolean(prefToast, getResources().getBoolean(R.bool.toasts));
		toastsEnabled = !toastsEnabled;
		((TextView) findViewById(R.id.tvToasts))
				.setText(toastsEnabled ? getString(R.string.labelShow) : getString(R.string.labelHide));
		preferences.edit().putBoolean(prefToast, toastsEnabled).apply();

		// Inform all fragments of new state
		Fragment fragment;
		for (int i = 0; i < 6; i++) {
			fragment = tabAdapter.getFragmentAt(i);
			if (fragment instanceof ToggleListener) {
				((ToggleListener) fragment).onToastsToggled(toastsEnabled);
			}
		}
	}

	public void drawerHelpToggleClick(View view) {
		// Get current state
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Toggle help buttons
		final String prefHelp = getString(R.string.helpBtns);
		boolean showHelp = preferences.getBoolean(prefHelp, getResources().getBoolean(R.bool.help));
		showHelp = !showHelp;
		((TextView) findViewById(R.id.tvHelp))
				.setText(showHelp ? getString(R.string.labelShow) : getString(R.string.labelHide));
		preferences.edit().putBoolean(prefHelp, showHelp).apply();

		// Inform all fragments of new state
		Fragment fragment;
		for (int i = 0; i < 6; i++) {
			fragment = tabAdapter.getFragmentAt(i);
			if (fragment instanceof ToggleListener) {
				((ToggleListener) fragment).onHelpToggled(showHelp, null);
			}
		}
	}

	/**
	 * Options come from parallel resource arrays of colors and labels. The choice arrives as a
	 * decimal string and is shown, saved and pushed to the widgets only when it differs from the
	 * stored color.
	 */
	public void drawerWidgetBGColorClick(View view) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int currentColor = preferences.getInt(getString(R.string.widgetBGColor),
				getResources().getColor(R.color.widgetBGColor));

		Bundle args = new Bundle();
		args.putString("id_title", "Widget Background");
		args.putInt("id_text_color", Color.BLACK);
		args.putIntArray("id_array", getResources().getIntArray(R.array.widgetBGColors));
		args.putStringArray("id_label_array", getResources().getStringArray(R.array.widgetBGLabels));
		OptionsDialog dialog = new OptionsDialog();
		dialog.setArguments(args);
		final Context context = this;
		dialog.setValueListener(new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				int color = Integer.parseInt(value);
				if (color != currentColor) {
					findViewById(R.id.viewWidgetBGColor).setBackgroundColor(color);
					preferences.edit().putInt(getString(R.string.widgetBGColor), color).apply();
					ProfileWidgetProvider.refreshWidgets(context);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Same flow as the background picker, limited to white and black.
	 */
	public void drawerWidgetTextColorClick(View view) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final int currentColor = preferences.getInt(getString(R.string.widgetTextColor),
				getResources().getColor(R.color.widgetTextColor));

		Bundle args = new Bundle();
		args.putString("id_title", "Widget Text Color");
		args.putIntArray("id_array", new int[] {Color.WHITE, Color.BLACK});
		args.putStringArray("id_label_array", getResources().getStringArray(R.array.widgetTextColorLabels));
		OptionsDialog dialog = new OptionsDialog();
		dialog.setArguments(args);
		final Context context = this;
		dialog.setValueListener(new ValueApplier() {
			@Override
			public void apply(int position, String value) {
				int color = Integer.parseInt(value);
				if (color != currentColor) {
					findViewById(R.id.viewWidgetTextColor).setBackgroundColor(color);
					preferences.edit().putInt(getString(R.string.widgetTextColor), color).apply();
					ProfileWidgetProvider.refreshWidgets(context);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Turning on saves the device language as its first two letters in lower case (de_DE becomes
	 * de) and switches to en. Turning off restores that saved language; if none was saved, the
	 * method returns with nothing changed.
	 */
	public void drawerForceEnglishToggleClick(View view) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean engSelected = preferences.getBoolean(getString(R.string.forceEnglish), false);

		String deviceLocale;
		// Make sure there's a locale backed up already
		if (engSelected) {
			deviceLocale = preferences.getString(getString(R.string.defaultLocale), null);
			if (deviceLocale == null) {
				return;
			}
		} else {
			deviceLocale = getResources().getConfiguration().locale.toString();
			if (deviceLocale.length() > 2) {
				deviceLocale = deviceLocale.substring(0, 2);
			}
			deviceLocale = deviceLocale.toLowerCase();
			preferences.edit().putString(getString(R.string.defaultLocale), deviceLocale).apply();
			deviceLocale = "en";
		}

		engSelected = !engSelected;
		((TextView) findViewById(R.id.tvForceEng)).setText(engSelected ? "On" : "Off");

		// Set the locale
		LayoutUtils.setLocale(this, deviceLocale);

		// Save value
		preferences.edit().putBoolean(getString(R.string.forceEnglish), engSelected).apply();
	}

	/**
	 * Flips the hide-unused-states preference and passes the new value straight to the info tab.
	 */
	public void drawerUnusedStatesToggleClick(View view) {
		// Get current mode and save
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String prefHideStates = getString(R.string.hide_unused_states);
		boolean hideStates = preferences.getBoolean(prefHideStates,
				getResources().getBoolean(R.bool.hideStates));
		hideStates = !hideStates;
		((TextView) findViewById(R.id.tvUnusedStates))
				.setText(hideStates ? getString(R.string.labelHide) : getString(R.string.labelShow));
		preferences.edit().putBoolean(prefHideStates, hideStates).apply();

		// Let info fragment know that preference changed
		((InfoFragment) tabAdapter.getFragmentAt(0)).setHideUnusedStates(hideStates);
	}

	/**
	 * With the time reset preference off, the label shows the not-set text. Otherwise the info
	 * tab's elapsed text is joined with the ago label: before it for most locales, after it for
	 * cs.
	 */
	private void updateTimerOffset() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Update timer
		boolean sessionEnabled = preferences.getBoolean(getString(R.string.timeReset), false);
		TextView timerOffsetView = (TextView) findViewById(R.id.tvTimerOffset);
		if (sessionEnabled) {
			String offset = ((InfoFragment) tabAdapter.getFragmentAt(0)).getElapsedText();
			String agoEnglish = getString(R.string.labelAgo);
			if (LayoutUtils.isLocale(this, "cs")) {
				agoEnglish = agoEnglish + " " + offset;
			} else {
				agoEnglish = offset + " " + agoEnglish;
			}
			timerOffsetView.setText(agoEnglish);
		} else {
			timerOffsetView.setText(getString(R.string.labelRefNotSet));
		}
	}

	/**
	 * Drawer power rows delegate to the power tab at index 3; calibrate runs even without root,
	 * while the other three need it.
	 */
	public void drawerCalibrateClick(View view) {
		((PowerFragment) tabAdapter.getFragmentAt(3)).showCalibrateDialog();
	}

	public void drawerVoltageStepClick(View view) {
		if (RootKernelInfo.hasRoot) {
			((PowerFragment) tabAdapter.getFragmentAt(3)).showVoltageStepDialog();
		}
	}

	public void drawerMinVoltageClick(View view) {
		if (RootKernelInfo.hasRoot) {
			((PowerFragment) tabAdapter.getFragmentAt(3)).showMinVoltageDialog();
		}
	}

	public void drawerMaxVoltageClick(View view) {
		if (RootKernelInfo.hasRoot) {
			((PowerFragment) tabAdapter.getFragmentAt(3)).showMaxVoltageDialog();
		}
	}

	/**
	 * Poll rate in ms; uses the updateDelay resource until the user sets a value.
	 */
	private int getPollRateMs() {
		return (PreferenceManager.getDefaultSharedPreferences(this)).getInt(getString(R.string.update_delay),
				getResources().getInteger(R.integer.updateDelay));
	}

	private void savePollRate(int delay) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.update_delay), delay).apply();
	}

	/*
	 * Method for checking if user has root
	 */
	private boolean hasSuRoot() {
		// Starts su, tells it to exit and waits; root counts as granted only when su exits with
		// code 0. This blocks until su returns, which is why it runs on the startup task. An I/O
		// error, such as a missing su binary, or an interrupt gives false.
		boolean hasRoot = false;
		try {
			Process proc = Runtime.getRuntime().exec("su");
			DataOutputStream dataOut = new DataOutputStream(proc.getOutputStream());
			dataOut.writeBytes("exit\n");
			dataOut.close();
			proc.waitFor();
			if (proc.exitValue() == 0) {
				hasRoot = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return hasRoot;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing
	}

	@Override
	public void onPageSelected(int position) {
		// Perform any special actions to active page
		if (tabAdapter != null) {
			// Check for reverse state FIRST
			if (currentPage >= 0 && currentPage <= 5) {
				// Each nav row is a LinearLayout whose first child is the selection indicator and
				// whose second child is the label. The old row is reset before the new one is
				// highlighted, so selecting the same page leaves it highlighted.
				ViewGroup group = (ViewGroup) findViewById(R.id.layoutNav);
				LinearLayout layout = (LinearLayout) group.getChildAt(currentPage);

				// Hide indicator
				layout.getChildAt(0).setVisibility(View.INVISIBLE);

				// Reset text color
				((TextView) layout.getChildAt(1)).setTextColor(getResources().getColor(R.color.tab_link_text));

				// Make background of selected transparent
				layout.setBackground(null);
			}

			// The -1 passed from onPause skips this block and the entering calls below, leaving
			// only the leaving side.
			if (position >= 0 && position <= 5) {
				ViewGroup group = (ViewGroup) findViewById(R.id.layoutNav);
				LinearLayout layout = (LinearLayout) group.getChildAt(position);

				// Show indicator
				layout.getChildAt(0).setVisibility(View.VISIBLE);

				// Highlight text
				((TextView) layout.getChildAt(1)).setTextColor(getResources().getColor(R.color.tab_text_sel));

				// Make background color
				layout.setBackgroundColor(getResources().getColor(R.color.nav_sel_bg));
			}

			// Check for reverse FIRST
			if (currentPage == 0) {
				((InfoFragment) tabAdapter.getFragmentAt(0)).stopUpdates();
			} else if (currentPage == 1) {
				((CpuFragment) tabAdapter.getFragmentAt(1)).onHidden();
			} else if (currentPage == 2) {
				((IoFragment) tabAdapter.getFragmentAt(2)).onHidden();
			} else if (currentPage == 3) {
				((PowerFragment) tabAdapter.getFragmentAt(3)).onHidden();
			} else if (currentPage == 4) {
				((MiscFragment) tabAdapter.getFragmentAt(4)).onHidden();
			}

			// Set title
			if (position >= 0 && tabTitles != null && position < tabTitles.length) {
				// The leaving page's calls run before the entering page's. Page 5, the profiles
				// tab, has no hide or show call on either side; only its title changes.
				setTitle(tabTitles[position]);
			}

			// Check for when entering a fragment LAST
			if (position == 0) {
				((InfoFragment) tabAdapter.getFragmentAt(0)).startUpdates();
			} else if (position == 1) {
				((CpuFragment) tabAdapter.getFragmentAt(1)).onShown();
			} else if (position == 2) {
				((IoFragment) tabAdapter.getFragmentAt(2)).onShown();
			} else if (position == 3) {
				((PowerFragment) tabAdapter.getFragmentAt(3)).refreshVoltages();
			} else if (position == 4) {
				((MiscFragment) tabAdapter.getFragmentAt(4)).onShown();
			}

			// Set current page
			currentPage = position;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}

	/*
	 * Update labels if min, max voltage or voltage step preferences change
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Runs for every preference key, but only the three voltage keys change a label, using the
		// same microvolt or millivolt rule as setUpMainLayout. Fallbacks are the voltage table
		// limits or the step resource for the unit.
		boolean isUv = Voltage.minValue > 99999;
		String unit = isUv ? getString(R.string.labelUv) : getString(R.string.labelMv);
		if (key.equals(getString(R.string.minVoltage))) {
			int minMv = preferences.getInt(key, Voltage.minValue);
			((TextView) findViewById(R.id.tvMinVoltage)).setText(minMv + " " + unit);
		} else if (key.equals(getString(R.string.maxVoltage))) {
			int maxMv = preferences.getInt(key, Voltage.maxValue);
			((TextView) findViewById(R.id.tvMaxVoltage)).setText(maxMv + " " + unit);
		} else if (key.equals(getString(R.string.voltageStep))) {
			int mvStep = preferences.getInt(key, getResources().getInteger(isUv ? R.integer.voltageStepUv : R.integer.voltageStep));
			((TextView) findViewById(R.id.tvVoltageStep)).setText(mvStep + " " + unit);
		}
	}

	/**
	 * Implemented by tabs that react to the toast and help toggles; tabs without it are skipped.
	 */
	public interface ToggleListener {
		void onToastsToggled(boolean toastsEnabled);
		void onHelpToggled(boolean helpEnabled, View root);
	}

	/**
	 * applyThemeToViews registers ids in ThemeColors before the walk; applyThemeToView then
	 * restyles each leaf view the walk reaches.
	 */
	public interface ThemeApplier {
		void applyThemeToViews(boolean darkTheme, ThemeColors colors);
		void applyThemeToView(boolean darkTheme, View view, ThemeColors colors);
	}

	/**
	 * Six fixed tabs; getItem records each fragment it creates so other code can reach tabs by
	 * index.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Tab strip titles come from the tabTitles array; the action bar uses the separate
		 * actionTitles array held by the activity.
		 */
		private String[] titles = MainActivity.this.getResources().getStringArray(R.array.tabTitles);
		/**
		 * getFragmentAt returns null for an index whose fragment has not been created or restored.
		 */
		private Fragment[] fragments = new Fragment[6];

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (titles[position]);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case 0:
					fragment = new InfoFragment();
					break;
				case 1:
					fragment = new CpuFragment();
					break;
				case 2:
					fragment = new IoFragment();
					break;
				case 3:
					fragment = new PowerFragment();
					break;
				case 4:
					fragment = new MiscFragment();
					break;
				default:
					// Any index other than 0 to 4 gives the profiles tab; getCount limits that to
					// index 5.
					fragment = new ProfilesFragment();
			}

			// Retained so the instance survives a configuration change instead of being recreated.
			fragment.setRetainInstance(true);

			fragments[position] = fragment;

			return (fragment);
		}

		@Override
		public int getCount() {
			// Fixed count. The activity's loops use the same literal 6 and the nav checks use 0 to
			// 5, so adding a tab means changing all of them.
			return(6);
		}

		public Fragment getFragmentAt(int position) {
			return (fragments[position]);
		}

		public void saveFragmentState(Bundle outState) {
			FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
			for (int i = 0; i < 6; i++) {
				// Null entries are skipped, so only created tabs get a key, while
				// restoreFragmentState reads all six keys.
				Fragment fragment = tabAdapter.getFragmentAt(i);
				if (fragment != null) {
					fragmentManager.putFragment(outState, "fragment" + i, fragment);
				}
			}
		}

		public void restoreFragmentState(Bundle savedInstanceState) {
			// Get fragment instances
			if (fragments == null) {
				fragments = new Fragment[6];
			}

			FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
			for (int i = 0; i < 6; i++) {
				fragments[i] = fragmentManager.getFragment(savedInstanceState, "fragment" + i);
			}
		}
	}

	/**
	 * Tabs that implement this are refreshed by applyProfile after the kernel data is re-read.
	 */
	public interface Refreshable {
		void refresh();
	}

	/**
	 * Tracks slide direction. The first growing offset after a close counts as opening, and the
	 * first shrinking offset after an open counts as closing; the two flags stop either from
	 * firing again on every slide event.
	 */
	private class TitleDrawerToggle extends ActionBarDrawerToggle {

		private boolean openNotified = false;
		private boolean closeNotified = false;
		/**
		 * Starts at -1, so the very first slide event at any offset of 0 or more counts as
		 * opening.
		 */
		private float lastSlideOffset = -1f;

		public TitleDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);

			if (slideOffset < lastSlideOffset && !closeNotified) {
				// Set the title for the open page
				MainActivity.this.setTitle(tabTitles[pager.getCurrentItem()]);
				closeNotified = true;
				openNotified = false;
			}

			if (slideOffset > lastSlideOffset && !openNotified) {
				// Opening refreshes the timer offset label first, so the drawer shows a current
				// value.
				updateTimerOffset();
				MainActivity.this.setTitle(MainActivity.this.getString(R.string.titleDrawer));
				openNotified = true;
				closeNotified = false;
			}

			lastSlideOffset = slideOffset;
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			// Call super
			super.onDrawerOpened(drawerView);
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			// Call super
			super.onDrawerClosed(drawerView);
		}
	}

	/**
	 * Shows a status panel and re-reads kernel data on a pool thread, then reports the named
	 * profile as applied. It holds that message for 3 seconds, then refreshes Refreshable tabs,
	 * slides the panel away and runs the callback, which may be null.
	 */
	public void applyProfile(final String name, final Runnable callback) {
		// Only the context used for the animations is held weakly; the task's view lookups still
		// go through the activity.
		final WeakReference<Context> activityRef = new WeakReference<Context>(this);
		statusTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				View status = findViewById(R.id.layoutSettingsStatus);
				status.setVisibility(View.VISIBLE);

				// Pull up status view
				status.startAnimation(AnimationUtils.loadAnimation(activityRef.get(), R.anim.slide_up));
				((TextView) status.findViewById(R.id.tvStatus)).setText("Applying profile...");
				status.findViewById(R.id.progBarStatus).setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Clears and rebuilds the cached kernel data, passing on the root state found at
				// startup.
				RootKernelInfo.reset();
				RootKernelInfo.initialize(RootKernelInfo.hasRoot);

				// The empty progress call moves the panel to its applied state on the UI thread
				// before the wait.
				publishProgress();

				try {
					// When onPause cancels the task, this sleep is interrupted and the panel is
					// hidden at once from the UI thread. The platform skips onPostExecute for a
					// cancelled task, so tabs are not refreshed and the callback does not run.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// Interrupted: hide the status view right away
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View status = findViewById(R.id.layoutSettingsStatus);
							status.clearAnimation();
							status.setVisibility(View.GONE);
							// The interrupt path still reports the profile as applied, because the
							// re-read has already finished by then.
							Toast.makeText(status.getContext(), "Profile " + name + " applied", Toast.LENGTH_SHORT).show();
						}
					});
				}

				return (null);
			}

			@Override
			protected void onProgressUpdate(Void... params) {
				// Indicate that profile is applied
				View status = findViewById(R.id.layoutSettingsStatus);
				((TextView) status.findViewById(R.id.tvStatus)).setText("Profile " + name + " applied");
				status.findViewById(R.id.progBarStatus).setVisibility(View.INVISIBLE);
			}

			@Override
			protected void onPostExecute(Void nothing) {
				// Each created tab that implements Refreshable reloads its values from the fresh
				// kernel data.
				for (int i = 0; i < 6; i++) {
					Fragment fragment = tabAdapter.getFragmentAt(i);
					if (fragment instanceof Refreshable) {
						((Refreshable) fragment).refresh();
					}
				}

				Context context = activityRef.get();

				// Hide the status layout
				final View status = findViewById(R.id.layoutSettingsStatus);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						status.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// Do nothing
					}
				});
				status.startAnimation(anim);

				if (callback != null) {
					callback.run();
				}
			}
		};
		// Runs on the thread pool, so it is not queued behind other tasks on the default serial
		// executor.
		statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Asks the profiles tab at index 5 to reload its backups.
	 */
	public void refreshPowerTab() {
		((ProfilesFragment) tabAdapter.getFragmentAt(5)).refreshBackups();
	}
}
