/*
 * Maps the server's gatekeeper answer to a lock state and an access flag, then acts on them in the
 * main activity. applyConfig has to run before checkAccess, since checkAccess only reads what the
 * last config left; with no config at all, the constructor's state lets the user in and shows
 * nothing. An optional update gets a dismissable dialog, while blocking states replace the content
 * with the nested fragment, which gets the store link and the state through its arguments.
 * isFirstStart stands apart, as a one-time flag in its own preferences file.
 */
package de.galdebex.app.android.apptitan.app.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.apptitan.mobileapi.app.R;
import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.activity.MainActivity;
import de.galdebex.app.android.apptitan.app.common.FragmentAction;
import de.galdebex.app.android.apptitan.app.uielements.ApptitanButtonFlat;

import org.json.JSONObject;

/**
 * Evaluates the server's gatekeeper result and warns about or blocks outdated or locked app versions.
 */
public class Gatekeeper {
	/**
	 * This is the value checkAccess returns; applyConfig sets it false for a forced update or a
	 * lock.
	 */
	private boolean allowed;
	// 0: disabled, 1: up to date, 2: update available, 3: forced update, 4: locked, 5: beta lock
	private int lockState;
	/**
	 * Kept so that repeated checkAccess calls reuse a dialog that is still showing instead of
	 * stacking new ones.
	 */
	private AlertDialog dialog;
	private Application app;
	private String availableVersion;
	/**
	 * Null means no custom link, so both the dialog and the fragment fall back to the store page
	 * built from the package name.
	 */
	private String storeLink;

	/**
	 * Starts as disabled and allowed, so calling checkAccess before any config changes nothing.
	 */
	public Gatekeeper(Application application) {
		this.app = application;
		this.lockState = 0;
		this.allowed = true;
	}

	/**
	 * Builds a new dialog only when none exists or the last one was dismissed; the positive button
	 * opens the store target and the negative one just closes the dialog.
	 */
	private void showUpdateDialog(MainActivity activity) {
		if (this.dialog == null || !this.dialog.isShowing()) {
			this.dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.gatekeeper_dialog_updatehint_title)
					.setMessage(R.string.gatekeeper_dialog_updatehint_message)
					.setNegativeButton(R.string.gatekeeper_dialog_updatehint_negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.gatekeeper_dialog_updatehint_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName());
							if (storeLink != null) {
								uri = Uri.parse(storeLink);
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// The intent is started from the Application context, not from an
							// activity, so it needs a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							app.startActivity(intent);
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * apply gatekeeper configurations
	 */
	public void applyConfig(JSONObject config) {
		try {
			String version = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing key yields an empty string here, and a missing "result" below counts as
		// disabled.
		this.availableVersion = config.optString("available_version");
		// Without "store_link" storeLink is null, so the update keeps the default store page.
		this.storeLink = config.optString("store_link", null);
		String result = config.optString("result", "disabled");
		if (result.equals("disabled")) {
			this.lockState = 0;
			this.allowed = true;
		} else if (result.equals("uptodate")) {
			this.lockState = 1;
			this.allowed = true;
		} else if (result.equals("outdated")) {
			// For example, "outdated" with force_update true gives state 3 and no access; without
			// the flag it gives state 2 and access stays granted.
			if (config.optBoolean("force_update", false)) {
				this.lockState = 3;
				this.allowed = false;
			} else {
				this.lockState = 2;
				this.allowed = true;
			}
		} else if (result.equals("locked")) {
			this.lockState = 4;
			this.allowed = false;
		}
		// any other result leaves the current state untouched
	}

	/**
	 * True only on the first start of the app on this device.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("gatekeeper", Context.MODE_PRIVATE);
		// Defaults to true, so the very first read on a fresh preferences file reports a first
		// start.
		boolean firstStart = preferences.getBoolean("first_start", true);
		if (firstStart) {
			// Storing false right away makes every later call return false; apply writes in the
			// background, but the in-memory value changes at once.
			preferences.edit().putBoolean("first_start", false).apply();
		}
		return firstStart;
	}

	/**
	 * acts on the state from the last applied config and tells whether the user may access the app.
	 */
	public boolean checkAccess(MainActivity activity) {
		// States 0 and 1, and any value not listed, fall through without showing anything.
		switch (this.lockState) {
			case 4:
				activity.showFragment(GatekeeperFragment.newInstance(this.storeLink, this.lockState), FragmentAction.REPLACE);
				Log.d("Gatekeeper", "Thou shall not pass! >.<");
				break;
			case 3:
				activity.showFragment(GatekeeperFragment.newInstance(this.storeLink, this.lockState), FragmentAction.REPLACE);
				Log.d("Gatekeeper", "Thou shall update! '-.-");
				break;
			case 2:
				this.showUpdateDialog(activity);
				Log.d("Gatekeeper", "Update yo app, pls :*");
				break;
			case 5:
				// The beta lock blocks only when access is already denied; otherwise it shows a
				// short hint and lets the user in.
				if (!allowed) {
					activity.showFragment(GatekeeperFragment.newInstance(this.storeLink, this.lockState), FragmentAction.REPLACE);
				} else {
					Toast.makeText(activity, R.string.gatekeeper_fragment_beta_hint, Toast.LENGTH_SHORT).show();
				}
				Log.d("Gatekeeper", "Your journey is over! :P");
				break;
			default:
				break;
		}
		// The result depends on the flag alone, whatever UI was shown above.
		return this.allowed;
	}

	/**
	 * type and url go into the Bundle built in newInstance and are read back in onCreate under
	 * the same keys.
	 */
	public static class GatekeeperFragment extends android.support.v4.app.Fragment {
		/**
		 * Holds the lock state passed in from Gatekeeper; 3, 4 and 5 each reveal one container.
		 */
		private int type;
		private String url;

		public GatekeeperFragment() {
		}

		/**
		 * Values go through the arguments Bundle, which the framework keeps when it recreates the
		 * fragment, unlike plain fields.
		 */
		public static GatekeeperFragment newInstance(String url, int type) {
			GatekeeperFragment fragment = new GatekeeperFragment();
			Bundle args = new Bundle();
			args.putInt("type", type);
			args.putString("url", url);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View contentView = inflater.inflate(R.layout.fragment_gatekeeper, container, false);

			LinearLayout updateContainer = contentView.findViewById(R.id.gatekeeper_forceupdate_container);
			LinearLayout lockdownContainer = contentView.findViewById(R.id.gatekeeper_lockdown_container);
			LinearLayout betalockContainer = contentView.findViewById(R.id.gatekeeper_betalock_container);
			// All three sections start hidden, and the switch below reveals at most one of them.
			updateContainer.setVisibility(View.GONE);
			lockdownContainer.setVisibility(View.GONE);
			betalockContainer.setVisibility(View.GONE);

			// The tab bar is hidden, so the blocking screen cannot be left through it.
			TitanApp.getInstance().getBottomNavHandler().setBarVisibility(View.GONE);
			TitanApp.getInstance().setBackStackThreshold(8);

			switch (type) {
				case 5:
					betalockContainer.setVisibility(View.VISIBLE);
					break;
				case 4:
					lockdownContainer.setVisibility(View.VISIBLE);
					break;
				case 3:
					// Only the forced-update section gets a button, and it opens the same store
					// target as the update dialog.
					updateContainer.setVisibility(View.VISIBLE);
					ApptitanButtonFlat updateButton = contentView.findViewById(R.id.gatekeeper_forceupdate_updatebutton);
					updateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + GatekeeperFragment.this.getActivity().getPackageName());
							if (GatekeeperFragment.this.url != null) {
								uri = Uri.parse(GatekeeperFragment.this.url);
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							GatekeeperFragment.this.getActivity().startActivity(intent);
						}
					});
					break;
				default:
					break;
			}
			return contentView;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// onCreate runs before onCreateView, so type and url are already set when the layout
			// section is chosen.
			super.onCreate(savedInstanceState);

			// When getArguments() yields null, type stays 0 and url stays null, and the view then shows no
			// container.
			if (this.getArguments() != null) {
				type = this.getArguments().getInt("type");
				url = this.getArguments().getString("url");
			}
		}
	}
}
