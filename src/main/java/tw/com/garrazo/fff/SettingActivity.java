/*
 * Builds a settings screen whose rows read and write the app's default SharedPreferences: a seek
 * bar for slideshow seconds, on/off dialogs for HD-first and auto-play video, a three-way
 * photo-quality dialog, a logout row, a version label and an email contact row. onCreate loads the
 * layout and fetches the preferences, then calls initView, which must come after because the seek
 * bar and labels read saved values at setup. Each change is committed at once and logged as a
 * Google Analytics event. The analytics session starts in onCreate and is dispatched and stopped
 * in onDestroy.
 */
package tw.com.garrazo.fff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SettingActivity extends Activity {
	/**
	 * Facebook client built with the app id when the activity is constructed; the logout row calls
	 * its logout on a worker thread.
	 */
	private Facebook mFacebook = new Facebook(Consts.APP_ID);

	/**
	 * Main-thread handler created in onCreate; on MSG_WHAT_LOGOUT_SUCCESSFULLY it opens
	 * LoginActivity and finishes this screen.
	 */
	private Handler handler;
	static final private int MSG_WHAT_LOGOUT_SUCCESSFULLY = 1;
	static final private int MSG_WHAT_FAIL = 2;
	/**
	 * Slideshow seconds, HD-first, photo quality and auto-play flags all live here and are written
	 * with commit, so each change is persisted before its listener returns.
	 */
	private SharedPreferences settings;

	private GoogleAnalyticsTracker tracker;
	private ImageButton settingUpBtn;
	private RelativeLayout logoutBtn;
	private SeekBar seekbar;
	private TextView transLength;
	private RelativeLayout autoPlayVideoBtn;
	private TextView autoPlayVideoLabel;
	private RelativeLayout photoQualityBtn;
	private TextView photoQualityLabel;
	private RelativeLayout isHdFirstBtn;
	private TextView isHdFirstLabel;
	/**
	 * Holds whichever of the three settings dialogs was created last; each row's click replaces
	 * it.
	 */
	private Dialog dialog;
	private RelativeLayout contactUsBtn;
	private TextView version;
	/**
	 * Slideshow length in seconds, always the seek bar progress plus 2, kept in step by the seek
	 * bar callbacks.
	 */
	private int slideshowTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android only accepts the no-title window feature below if it is requested before
		// setContentView, so these steps keep this order.
		super.onCreate(savedInstanceState);
		// 去除標題列
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 載入UI
		setContentView(R.layout.settings);
		// Called with the Facebook client after the layout is set and before any row can reach
		// mFacebook.
		Utility.restore(mFacebook, this);
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// initView reads settings, so the preferences must be fetched first.
		initView();

		// 登出成功後回到登入畫面
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent;
				// Only the logout-success code is handled; MSG_WHAT_FAIL and unknown codes fall
				// through with no action.
				switch (msg.what) {
				case MSG_WHAT_LOGOUT_SUCCESSFULLY:
					intent = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			}
		};
		// Google Analytics ID輸入到這邊
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts the analytics session that every trackEvent call in this screen reports to;
		// onDestroy ends it.
		tracker.startNewSession("YOUR_GA_TRACKING_ID", this);
		tracker.trackPageView(getClass().getName());
	}

	/**
	 * initialize buttons
	 */
	private void initView() {
		/**
		 * seek bar
		 */
		seekbar = (SeekBar) findViewById(R.id.setting_seekbar);
		// Progress 0..18 maps to 2..20 seconds through the +2 offset used throughout: a stored 5
		// becomes progress 3, and progress 18 saves 20.
		seekbar.setMax(18);
		// Progress is set before the listener is attached, so this initial value neither saves
		// anything nor touches transLength, which is still unassigned here.
		seekbar.setProgress(settings.getInt(Consts.KEY_SLIDESHOW_SECONDS, Consts.DEFAULT_SLIDESHOW_SECONDS) - 2);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saving only when the finger lifts writes one value per drag instead of one per
				// step; the event value is the new seconds count.
				slideshowTime = seekbar.getProgress() + 2;
				settings.edit().putInt(Consts.KEY_SLIDESHOW_SECONDS, slideshowTime)
						.commit();
				tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
						Tracker.ACTION_ON_SLIDE, "Change slideshow duration",
						slideshowTime);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Runs on every step, including mid-drag, so the label follows the thumb before
				// anything is saved.
				slideshowTime = seekbar.getProgress() + 2;
				transLength.setText(slideshowTime
						+ getResources().getString(R.string.seconds));
			}
		});

		transLength = (TextView) findViewById(R.id.transition_length);
		// Shows the starting length, since the change listener did not fire for the initial
		// setProgress.
		slideshowTime = seekbar.getProgress() + 2;
		transLength.setText(slideshowTime
				+ getResources().getString(R.string.seconds));

		/**
		 * back button
		 */
		settingUpBtn = (ImageButton) findViewById(R.id.setting_upBtn);
		settingUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish only schedules teardown, so the event below is still recorded in the
				// session before onDestroy dispatches it.
				finish();
				tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
						Tracker.ACTION_ON_CLICK, "Finish by exit btn", 0);
			}
		});

		/**
		 * log out button
		 */
		logoutBtn = (RelativeLayout) findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole logout runs on a new thread: account data is reset, LoginActivity is
				// started, this screen finishes, the event is logged and then the Facebook session
				// is logged out; if any step throws, the account data is reset once more.
				new Thread(new Runnable() {
					public void run() {
						try {
							Utility.resetAccountData(SettingActivity.this);
							Intent intent = new Intent(
									SettingActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
							tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
									Tracker.ACTION_ON_CLICK, "Facebook logout",
									0);
							mFacebook.logout(SettingActivity.this).equals("true");
						} catch (Exception e) {
							e.printStackTrace();
							Utility.resetAccountData(SettingActivity.this);
						}
					}
				}).start();
			}
		});

		/**
		 * Is HD label
		 */
		isHdFirstLabel = (TextView) findViewById(R.id.isHdFirstLabel);
		// HD-first defaults to off when never saved.
		if (settings.getBoolean(Consts.IS_HD_FIRST, false)) {
			isHdFirstLabel.setText(R.string.on);
		} else {
			isHdFirstLabel.setText(R.string.off);
		}

		/**
		 * Is HD button
		 */
		isHdFirstBtn = (RelativeLayout) findViewById(R.id.isHdFirstBtn);
		isHdFirstBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				// Reuses the auto-play on/off layout, so its two radio buttons here mean HD first
				// on and off.
				View view = LayoutInflater.from(SettingActivity.this).inflate(
						R.layout.auto_play_video_setting, null);
				builder.setTitle(R.string.setHdVideo);
				builder.setView(view);
				boolean isHdFirst = settings.getBoolean(Consts.IS_HD_FIRST, false);
				final RadioButton autoPlayVideoOnBtn = (RadioButton) view
						.findViewById(R.id.autoPlayVideoOnBtn);
				final RadioButton autoPlayVideoOffBtn = (RadioButton) view
						.findViewById(R.id.autoPlayVideoOffBtn);
				// Initial checks are set before listeners are attached, so opening the dialog
				// writes nothing to preferences.
				if (isHdFirst) {
					autoPlayVideoOnBtn.setChecked(true);
					autoPlayVideoOffBtn.setChecked(false);
					isHdFirstLabel.setText(R.string.on);
				} else {
					autoPlayVideoOnBtn.setChecked(false);
					autoPlayVideoOffBtn.setChecked(true);
					isHdFirstLabel.setText(R.string.off);
				}

				// The two listeners keep the pair opposite; a CompoundButton only calls back when
				// its state changes, so mirroring stops after one bounce. Choosing Off while On is
				// checked runs Off's listener with true, which unchecks On; On's listener then
				// runs with false, stores false and logs value 1, and Off's listener finishes by
				// storing false again and logging 0.
				OnCheckedChangeListener onCheckHdListener = new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						autoPlayVideoOnBtn.setChecked(isChecked);
						autoPlayVideoOffBtn.setChecked(!isChecked);
						if (isChecked)
							isHdFirstLabel.setText(R.string.on);
						else
							isHdFirstLabel.setText(R.string.off);
						// The saved flag is always read from the On button, whichever button
						// fired.
						settings.edit()
								.putBoolean(Consts.IS_HD_FIRST,
										autoPlayVideoOnBtn.isChecked())
										.commit();
						tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
								Tracker.ACTION_ON_CLICK, "Play HD video", 1);
					}
				};

				autoPlayVideoOnBtn
				.setOnCheckedChangeListener(onCheckHdListener);
				autoPlayVideoOffBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						autoPlayVideoOnBtn
						.setChecked(!isChecked);
						autoPlayVideoOffBtn
						.setChecked(isChecked);
						if (isChecked)
							isHdFirstLabel.setText(R.string.off);
						else
							isHdFirstLabel.setText(R.string.on);
						settings.edit()
								.putBoolean(
										Consts.IS_HD_FIRST,
										autoPlayVideoOnBtn
										.isChecked()).commit();
						tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
								Tracker.ACTION_ON_CLICK, "Play HD video", 0);
					}
				});

				// OK only closes the dialog; choices are already committed by the radio listeners.
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				dialog = builder.create();
				dialog.show();
			}
		});

		/**
		 * Photo quality button
		 */
		photoQualityLabel = (TextView) findViewById(R.id.photoQualityLabel);
		// 0 is low, 1 medium, 2 high, default 0; any other stored value leaves the label with its
		// layout text.
		int photoQuality = settings.getInt(Consts.PHOTO_QUALITY, 0);

		switch (photoQuality) {
		case 0:
			photoQualityLabel.setText(R.string.low);
			break;
		case 1:
			photoQualityLabel.setText(R.string.medium);
			break;
		case 2:
			photoQualityLabel.setText(R.string.high);
			break;
		}
		photoQualityBtn = (RelativeLayout) findViewById(R.id.photoQualityBtn);
		photoQualityBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				View view = LayoutInflater.from(SettingActivity.this).inflate(
						R.layout.photo_quality_setting, null);
				builder.setTitle(R.string.setPhotoQuality);
				builder.setView(view);
				int quality = settings.getInt(Consts.PHOTO_QUALITY, 0);
				final RadioButton photoQualityLowBtn = (RadioButton) view
						.findViewById(R.id.photoQualityLowBtn);
				final RadioButton photoQualityMediumBtn = (RadioButton) view
						.findViewById(R.id.photoQualityMediumBtn);
				final RadioButton photoQualityHighBtn = (RadioButton) view
						.findViewById(R.id.photoQualityHighBtn);

				// Checks are set before listeners attach, so opening this dialog saves nothing.
				switch (quality) {
				case 0:
					photoQualityLowBtn.setChecked(true);
					photoQualityMediumBtn.setChecked(false);
					photoQualityHighBtn.setChecked(false);
					photoQualityLabel.setText(R.string.low);
					break;
				case 1:
					photoQualityLowBtn.setChecked(false);
					photoQualityMediumBtn.setChecked(true);
					photoQualityHighBtn.setChecked(false);
					photoQualityLabel.setText(R.string.medium);
					break;
				case 2:
					photoQualityLowBtn.setChecked(false);
					photoQualityMediumBtn.setChecked(false);
					photoQualityHighBtn.setChecked(true);
					photoQualityLabel.setText(R.string.high);
					break;
				}

				photoQualityLowBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						// Each quality listener acts only when its own button becomes checked;
						// unchecking the other two fires their listeners with false, which this
						// guard ignores, so one choice writes one value and one event. Picking
						// High, for example, stores 2 and logs 2.
						if (photoQualityLowBtn.isChecked()) {
							photoQualityMediumBtn
							.setChecked(false);
							photoQualityHighBtn
							.setChecked(false);
							photoQualityLabel
							.setText(R.string.low);
							settings.edit()
							.putInt(Consts.PHOTO_QUALITY, 0)
							.commit();
							tracker.trackEvent(
									Tracker.CATEGORY_SETTINGS,
									Tracker.ACTION_ON_CLICK,
									"Photo quality", 0);
						}
					}
				});

				photoQualityMediumBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						if (photoQualityMediumBtn.isChecked()) {
							photoQualityLowBtn
							.setChecked(false);
							photoQualityHighBtn
							.setChecked(false);
							photoQualityLabel
							.setText(R.string.medium);
							settings.edit()
							.putInt(Consts.PHOTO_QUALITY, 1)
							.commit();
							tracker.trackEvent(
									Tracker.CATEGORY_SETTINGS,
									Tracker.ACTION_ON_CLICK,
									"Photo quality", 1);
						}
					}
				});

				photoQualityHighBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						if (photoQualityHighBtn.isChecked()) {
							photoQualityLowBtn
							.setChecked(false);
							photoQualityMediumBtn
							.setChecked(false);
							photoQualityLabel
							.setText(R.string.high);
							settings.edit()
							.putInt(Consts.PHOTO_QUALITY, 2)
							.commit();
							tracker.trackEvent(
									Tracker.CATEGORY_SETTINGS,
									Tracker.ACTION_ON_CLICK,
									"Photo quality", 2);
						}
					}
				});

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				dialog = builder.create();
				dialog.show();
			}
		});

		/**
		 * Auto play video button
		 */
		autoPlayVideoLabel = (TextView) findViewById(R.id.autoPlayVideoLabel);
		// Auto-play defaults to on when never saved, unlike HD-first.
		if (settings.getBoolean(Consts.KEY_IS_AUTO_PLAY_VIDEO, true)) {
			autoPlayVideoLabel.setText(R.string.on);
		} else {
			autoPlayVideoLabel.setText(R.string.off);
		}
		autoPlayVideoBtn = (RelativeLayout) findViewById(R.id.autoPlayVideoBtn);
		autoPlayVideoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				View view = LayoutInflater.from(SettingActivity.this).inflate(
						R.layout.auto_play_video_setting, null);
				builder.setTitle(R.string.autoPlayVideo);
				builder.setView(view);
				boolean isAutoPlayVideo = settings.getBoolean(
						Consts.KEY_IS_AUTO_PLAY_VIDEO, true);
				final RadioButton autoPlayVideoOnBtn = (RadioButton) view
						.findViewById(R.id.autoPlayVideoOnBtn);
				final RadioButton autoPlayVideoOffBtn = (RadioButton) view
						.findViewById(R.id.autoPlayVideoOffBtn);
				if (isAutoPlayVideo) {
					autoPlayVideoOnBtn.setChecked(true);
					autoPlayVideoOffBtn.setChecked(false);
					autoPlayVideoLabel.setText(R.string.on);
				} else {
					autoPlayVideoOnBtn.setChecked(false);
					autoPlayVideoOffBtn.setChecked(true);
					autoPlayVideoLabel.setText(R.string.off);
				}

				// Same mirrored pair as the HD dialog but storing KEY_IS_AUTO_PLAY_VIDEO; one
				// switch fires both listeners, so the flag is committed twice and two events,
				// valued 1 and 0, are logged.
				autoPlayVideoOnBtn
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						autoPlayVideoOnBtn.setChecked(isChecked);
						autoPlayVideoOffBtn.setChecked(!isChecked);
						if (isChecked)
							autoPlayVideoLabel.setText(R.string.on);
						else
							autoPlayVideoLabel.setText(R.string.off);
						settings.edit()
								.putBoolean(
										Consts.KEY_IS_AUTO_PLAY_VIDEO,
										autoPlayVideoOnBtn
												.isChecked()).commit();
						tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
								Tracker.ACTION_ON_CLICK, "Auto play video", 1);
					}
				});
				autoPlayVideoOffBtn
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								autoPlayVideoOnBtn.setChecked(!isChecked);
								autoPlayVideoOffBtn.setChecked(isChecked);
								if (isChecked)
									autoPlayVideoLabel.setText(R.string.off);
								else
									autoPlayVideoLabel.setText(R.string.on);
								settings.edit()
										.putBoolean(
												Consts.KEY_IS_AUTO_PLAY_VIDEO,
												autoPlayVideoOnBtn
														.isChecked()).commit();
								tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
										Tracker.ACTION_ON_CLICK,
										"Auto play video", 0);
							}
						});

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Replaces the shared dialog field with this dialog.
				dialog = builder.create();
				dialog.show();
			}
		});

		// check version

		version = (TextView) findViewById(R.id.version);
		try {
			// Shows the installed versionName; if the lookup fails the label keeps its layout
			// text.
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version.setText(pinfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		/**
		 * Contact us
		 */
		contactUsBtn = (RelativeLayout) findViewById(R.id.contactUsBtn);
		contactUsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a plain-text send intent with a fixed recipient and a subject made of the
				// app label, a space and versionName; a failed lookup just leaves out the subject.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "contact@company.example" });
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getPackageManager().getApplicationLabel(
									pinfo.applicationInfo)
									+ " " + pinfo.versionName);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				// startActivity throws when no app can handle the send intent; the catch keeps the
				// screen alive, and the event is logged only after a successful start.
				try {
					startActivity(emailIntent);
					tracker.trackEvent(Tracker.CATEGORY_SETTINGS,
							Tracker.ACTION_ON_CLICK, "Contact us", 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends queued events before ending the session opened in onCreate.
		tracker.dispatch();
		tracker.stopSession();
	}
}
