/*
 * Shows one control button for either a single device or a room's activity group, chosen by the
 * intent extras read in onCreate. The centre button or a shake toggles the device or calls the
 * stored scene. The plus and minus buttons send dim steps while held, and tilting the phone sends
 * the same steps while the device is on. Event bus events call markButton, which refreshes the
 * button state and turns the tilt listener on or off. For devices, consumption and metering values
 * are loaded by async tasks that are kept as view tags so a newer refresh can cancel them.
 */
package com.selsalor.galterel.control.ui.overview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionHelper;
import com.selsalor.galterel.control.ui.helper.ConsumptionViewUpdater;
import com.selsalor.galterel.control.ui.helper.MeteringViewUpdater;
import com.selsalor.galterel.control.ui.helper.ShakeEventListener;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

public class AdvancedActivityButton extends ConnectivityMonitoringFragmentActivity {

	public static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	public static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	public static final String EXTRA_IS_DEVICE = "com.galterel.isDevice";
	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	public static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
	public static final String EXTRA_SCENE_ID = "com.galterel.sceneId";
	public static final String EXTRA_GROUP_NUMBER = "com.galterel.groupNumber";

	private static final int REQEUST_CODE_BASE_ADVANCE_BUTTON = 300;
	/**
	 * Request code used when the menu button opens the configuration screen; onActivityResult
	 * reacts only to codes 0 and 1, so this result does not close the screen.
	 */
	public static final int REQUEST_CODE_CONFIGURATION_SCREEN = 4300;

	private String deviceId;
	private int roomId;
	private long sceneId;
	private boolean isDevice;
	private int groupNumber;
	/**
	 * Set by markButton from the cached on state of the device.
	 */
	private boolean buttonIsActive;
	private ShakeEventListener mSensorListener;
	private SensorManager mSensorManager;
	private OrientationEventListener myOrientationEventListener;
	private View minusButton;
	private View plusButton;
	/**
	 * True while the phone is held in a dim range; it makes RepeatListener ignore touches and
	 * tells the tilt handler whether a step is the first one.
	 */
	private boolean isTilting = false;
	/**
	 * True between a touch down and up on plus or minus; the tilt handler does nothing while it is
	 * set.
	 */
	private boolean isTouching = false;
	private View toggleBackground;
	private ImageButton toggleButton;
	private FavoritesBarFragment favoritesBarFragment;

	/**
	 * Bound to the consumption text and colour views; it is paused and resumed with the activity
	 * and updated once in onCreate.
	 */
	private final ConsumptionHelper consumption = new ConsumptionHelper(this,
			R.id.ConsumptionTextView, R.id.ConsumptionColor);

	@Subscribe
	public void onEvent(final SceneActivatedEvent event) {
		// Besides the button state, the favourites bar is reloaded, since scene activation is the
		// only event here that touches it.
		markButton();
		favoritesBarFragment.updateFavoriteList();
	}

	@Subscribe
	public void onEvent(final ActivitiesChangedEvent event) {
		markButton();
	}

	@Subscribe
	public void onEvent(final RoomsChangedEvent event) {
		markButton();
	}

	@Subscribe
	public void onEvent(final DeviceStateChangedEvent event) {
		markButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again because onPause removes the shake listener.
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		favoritesBarFragment.updateFavoriteList();

		// Registration is paired with unregister in onPause, so these subscribers only run while
		// the screen is in the foreground.
		App.eventBus.register(this);
		consumption.onResume();

		// Device buttons ask for fresh room data and activity buttons for fresh activity data; the
		// subscribers above refresh the button when change events arrive.
		if (isDevice) {
			DssService.updateRooms(getApplicationContext());
		} else {
			DssService.updateActivties(getApplicationContext());
		}

		GAHelper.sendScreenViewEvent("Overview Advanced");
	}

	@Override
	protected void onPause() {
		super.onPause();
		consumption.onPause();

		App.eventBus.unregister(this);
		mSensorManager.unregisterListener(mSensorListener);
		// Tilt stays off after resume until markButton sees the device switched on.
		myOrientationEventListener.disable();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_control_button_activity);

		favoritesBarFragment = (FavoritesBarFragment) getSupportFragmentManager().findFragmentById(R.id.FavoritesBar);

		/*
		 * Shake Sensor Listener
		 */
		mSensorListener = new ShakeEventListener();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		// A shake toggles at most once per second: sleep is set after a toggle and cleared by a
		// handler post 1000 ms later, so shakes in between are dropped.
		mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			Handler handler = new Handler();
			boolean sleep = false;

			@Override
            public void onShake() {
				if (!sleep) {
					// The view argument is unused by toggleButtonClick, so null is passed.
					toggleButtonClick(null);
					sleep = true;
					waitForPeriod(1000);
				}
            }

			public void waitForPeriod(int period) {
				handler.postDelayed(new Runnable() {
					public void run() {
						sleep = false;
					}
				}, period);
			}
		});

		/*
		 * End - Shake Sensor Listener
		 */

		// Read the attributes passed in the intent
		final String currentName = getIntent().getExtras().getString(EXTRA_CURRENT_NAME);
		final String typeName = getIntent().getExtras().getString(EXTRA_TYPE_NAME);
		// Missing extras give isDevice false and groupNumber 1; roomId and sceneId fall back to 0.
		isDevice = getIntent().getExtras().getBoolean(EXTRA_IS_DEVICE, false);
		roomId = getIntent().getExtras().getInt(EXTRA_ROOM_ID);
		deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);
		sceneId = getIntent().getExtras().getLong(EXTRA_SCENE_ID);
		groupNumber = getIntent().getExtras().getInt(EXTRA_GROUP_NUMBER, 1);

		TextView tv = (TextView) findViewById(R.id.currentTextView);
		tv.setText(currentName);
		tv = (TextView) findViewById(R.id.TitleTextView);
		tv.setText(typeName);

		toggleButton = (ImageButton) findViewById(R.id.toggleButton);
		setToggleButtonImage(false);

		toggleBackground = findViewById(R.id.advancedButtonLayout);

		plusButton = findViewById(R.id.plusButton);
		minusButton = findViewById(R.id.minusButton);

		// Both buttons repeat every 500 ms while held; true marks the plus button as the
		// incrementing one.
		plusButton.setOnTouchListener(new RepeatListener(500, true));
		minusButton.setOnTouchListener(new RepeatListener(500, false));

		// Listener for Device Incline
		myOrientationEventListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_GAME) {
			Handler handler = new Handler();
			boolean sleep = false;

			@Override
			public void onOrientationChanged(final int orientation) {
				// Touch input on plus or minus takes priority, so tilt is ignored while a finger
				// is down.
				if (!isTouching) {
					final DsRoom room = RoomsStore.get_room_by_id(roomId);
					final DsDevice device = room.get_device_by_id(deviceId);

					// Angles are in degrees; 251 to 319 counts as tilted down and 41 to 119 as
					// tilted up, e.g. 280 dims down. Any other value, including the unknown
					// orientation, is neutral.
					if (orientation > 250 && orientation < 320 && !sleep) {
						// DirectionDown
						final boolean firstCall;
						// firstCall is true only on the first step after the phone was neutral,
						// because only the neutral branch clears isTilting.
						if (isTilting)
							firstCall = false;
						else
							firstCall = true;

						isTilting = true;

						if (isDevice) {
							// Device dimming uses scene 11 for down and 12 for up, the same values
							// the minus and plus buttons send.
							DssService.callSceneOnDevice(getApplicationContext(), device,
									11L);
						} else {
							DssService.callActivity(getApplicationContext(), room.get_id(),
									groupNumber, getSceneIdToCall(firstCall, false), false);
						}

						minusButton.setPressed(true);
						plusButton.setPressed(false);

						// At most one dim step per 500 ms while tilted; sleep also keeps the
						// neutral branch from running until the wait ends.
						sleep = true;
						waitForPeriod(500);
					} else if (orientation > 40 && orientation < 120 && !sleep) {
						// DirectionUP
						final boolean firstCall;
						if (isTilting)
							firstCall = false;
						else
							firstCall = true;

						isTilting = true;

						if (isDevice) {
							DssService.callSceneOnDevice(getApplicationContext(), device,
									12L);
						} else {
							DssService.callActivity(getApplicationContext(), room.get_id(),
									groupNumber, getSceneIdToCall(firstCall, true), false);
						}

						plusButton.setPressed(true);
						minusButton.setPressed(false);

						sleep = true;
						waitForPeriod(500);
					} else if (!sleep) {
						// Neutral
						minusButton.setPressed(false);
						plusButton.setPressed(false);

						// Clearing the flag makes the next tilt a first call again and lets
						// touches on plus and minus through.
						isTilting = false;
					}

				}
			}

			public void waitForPeriod(final int period) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sleep = false;
					}
				}, period);
			}
		};

		// Consumption fields appear only when a device id was passed; they start as dashes until a
		// refresh fills them.
		if (!Strings.isNullOrEmpty(deviceId)) {
			findViewById(R.id.ConsumptionValues).setVisibility(View.VISIBLE);

			// initialize device state field
			final TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);
			deviceConsumption.setText(getString(R.string.watts_pattern,
					getString(R.string.dash)));
			final TextView deviceMetering = (TextView) findViewById(R.id.device_metering);
			deviceMetering.setText(getString(R.string.kilowatthours_pattern, getString(R.string.dash)));
		}
		consumption.update();

		initMenuButton();
	}

	/**
	 * Group 4 gets cyan dots and every other group yellow; pressed picks the darker image.
	 */
	private void setToggleButtonImage(final boolean pressed) {
		switch (groupNumber) {
		case 4:
			if (pressed) {
				toggleButton.setImageResource(R.drawable.cyan_dot_pressed);
			} else {
				toggleButton.setImageResource(R.drawable.cyan_dot);
			}
			break;

		default:
			if (pressed) {
				toggleButton.setImageResource(R.drawable.yellow_dot_pressed);
			} else {
				toggleButton.setImageResource(R.drawable.yellow_dot);
			}
			break;
		}
	}

	/**
	 * Sets the onClickListener for the menu button.
	 */
	private void initMenuButton() {
		final View menuButton = findViewById(R.id.menuButton);

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent i = new Intent(AdvancedActivityButton.this,
						ConfigurationScreen.class);

				startActivityForResult(i, REQUEST_CODE_CONFIGURATION_SCREEN);
				// Same slide animation as when leaving this screen.
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	/*
	 * Recreates the screen when the device configuration (e.g. orientation)
	 * changes, so onCreate loads the layout and binds its views again.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		recreate();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// render the second animation
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/**
	 * Back click event will finish this activity.
	 *
	 * @param v
	 */
	public void goBackClick(final View v) {
		onBackPressed();
	}

	/**
	 * The pressed image stays until markButton resets it. Devices are switched by their cached on
	 * state, and activity buttons call the scene from the intent.
	 */
	public void toggleButtonClick(final View v) {
		setToggleButtonImage(true);

		final DsRoom dssRoom = RoomsStore.get_room_by_id(roomId);

		if (isDevice) {
			final DsDevice device = dssRoom.get_device_by_id(deviceId);
			if (device.is_on()) {
				DssService.turnOffDevice(getApplicationContext(), roomId, device);
			} else {
				DssService.turnOnDevice(getApplicationContext(), roomId, device);
			}
		} else {
			DssService.callActivity(getApplicationContext(), roomId, groupNumber, sceneId, false);
		}

		pulseButton();
		// The old reading no longer matches the new device state, so it is replaced by a dash.
		clearDeviceConsumptionValue();
	}

	/**
	 * The background turns active 100 ms after the click and returns to inactive 1500 ms later,
	 * regardless of the state markButton set.
	 */
	private void pulseButton() {

		final Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleBackground.setBackgroundResource(R.drawable.advanced_active);
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						toggleBackground.setBackgroundResource(R.drawable.advanced_notactive);
					}
				}, 1500);
			}
		}, 100);
	}

	/**
	 * Highlight on call Direction
	 *
	 * @param direction
	 */
	private void pulseHalf(final int direction) {
		// Same view as the toggleBackground field, looked up again.
		final View toggleBackground = findViewById(R.id.advancedButtonLayout);
		int cornerResId;

		switch (direction) {
		// Direction 1 is used for minus and lights the lower half; any other value lights the top
		// half. The highlight is cleared 800 ms later.
		case 1:
			cornerResId = R.drawable.advanced_active_lower;
			break;

		default:
			cornerResId = R.drawable.advanced_active_top;
			break;
		}

		final int resId = cornerResId;

		final Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				toggleBackground.setBackgroundResource(resId);
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						toggleBackground.setBackgroundResource(R.drawable.advanced_notactive);
					}
				}, 800);
			}
		});
	}

	/**
	 * Return from child.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A child that returns RESULT_OK for code 0 or 1 passes OK up and closes this screen;
		// other codes and results are ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private void markButton() {
		// Resets the pressed image left by toggleButtonClick.
		setToggleButtonImage(false);

		// Activity buttons keep their background, and tilt is never enabled for them.
		if (isDevice) {
			buttonIsActive = RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId).is_on();

			if (buttonIsActive) {
				toggleBackground.setBackgroundResource(R.drawable.advanced_active);
				// Tilt dimming works only while the device is on.
				myOrientationEventListener.enable();
			} else {
				toggleBackground.setBackgroundResource(R.drawable.advanced_notactive);
				myOrientationEventListener.disable();
				// Clears press highlights a tilt may have left.
				minusButton.setPressed(false);
				plusButton.setPressed(false);
			}
		}
	}

	// //////////////////
	// NewButton Stuff
	private class RepeatListener implements View.OnTouchListener, Runnable {
		/**
		 * Runs on the UI thread; run reposts itself every period until touch up or cancel removes
		 * it.
		 */
		Handler handler = new Handler();
		private int period;
		private boolean increment;

		public RepeatListener(final int period, final boolean increment) {
			this.period = period;
			this.increment = increment;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(final View view, final MotionEvent motionEvent) {
			final int action = motionEvent.getAction();

			// While tilting, ACTION_UP and ACTION_CANCEL are ignored too, so a touch that began
			// before the tilt keeps isTouching true and its repeat runnable keeps posting until a
			// later one.
			if (!isTilting) {
				if (action == MotionEvent.ACTION_DOWN) {
					isTouching = true;

					Log.i("Repeat", "ACTION_DOWN");
					// The first step is sent at once with firstCall true; removing pending
					// callbacks first keeps a repeated down from starting a second chain.
					doCallActivity(true);
					handler.removeCallbacks(this);
					handler.postDelayed(this, period);

				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isTouching = false;

					Log.i("Repeat", "ACTION_UP");
					handler.removeCallbacks(this);

				}
			}
			// Returning false leaves the view's own touch handling, such as its pressed state, in
			// place.
			return false;
		}

		@Override
		public void run() {
			// Repeats are never first calls, e.g. with sceneId 1 and plus the press sends 43, then
			// 10 every 500 ms.
			doCallActivity(false);
			handler.postDelayed(this, period);
		}

		private void doCallActivity(final boolean firstCall) {
			final DsRoom dssRoom = RoomsStore.get_room_by_id(roomId);
			final DsDevice device = dssRoom.get_device_by_id(deviceId);

			if (isDevice) {
				if (increment) {
					DssService.callSceneOnDevice(getApplicationContext(), device,
							12L);
				} else {
					DssService.callSceneOnDevice(getApplicationContext(), device,
							11L);
				}
			} else {
				final long sceneToCall = getSceneIdToCall(firstCall, increment);
				DssService.callActivity(getApplicationContext(), roomId, groupNumber, sceneToCall, false);
			}

			// Minus lights the lower half and plus the top half.
			pulseHalf((!increment) ? 1 : 0);
			clearDeviceConsumptionValue();
		}
	}

	/**
	 * Maps the current scene to the scene that dims up or down; the first call
	 * selects the matching area scene, later calls use the plain dim scenes.
	 */
	private long getSceneIdToCall(final boolean firstCall, final boolean increment) {
		// Scenes pair as 1 or 6, 2 or 7, 3 or 8 and 4 or 9; e.g. sceneId 7 going up first returns
		// 45, and every later step returns 10. Any other scene, such as 5, always returns 12 up or
		// 11 down.
		if (firstCall) {
			if (sceneId == 6L || sceneId == 1L) {
				return (increment) ? 43L : 42L;
			} else if (sceneId == 7L || sceneId == 2L) {
				return (increment) ? 45L : 44L;
			} else if (sceneId == 8L || sceneId == 3L) {
				return (increment) ? 47L : 46L;
			} else if (sceneId == 9L || sceneId == 4L) {
				return (increment) ? 49L : 48L;
			} else {
				return (increment) ? 12L : 11L;
			}
		} else {
			if (sceneId == 6L || sceneId == 1L || sceneId == 7L || sceneId == 2L
					|| sceneId == 8L || sceneId == 3L || sceneId == 9L || sceneId == 4L) {
				return 10L;
			} else {
				return (increment) ? 12L : 11L;
			}
		}
	}

	/**
	 * Reloads the consumption and metering values of the device.
	 */
	public void refreshClicked(final View v) {
		// Only device buttons with an id show these fields.
		if (!Strings.isNullOrEmpty(deviceId)) {
			updateConsumptionValues();
			GAHelper.sendrefreshConsumptionClicked();
		}
	}

	/**
	 * Shows a bare dash, not the watts pattern that onCreate fills in.
	 */
	private void clearDeviceConsumptionValue() {
		final TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);
		deviceConsumption.setText(R.string.dash);
	}

	private void updateConsumptionValues() {
		final DsDevice device = RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId);
		AsyncTask<Void, Void, Integer> consumptionViewUpdater;
		AsyncTask<Void, Void, Integer> meteringViewUpdater;

		final TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);

		// The tag holds the task of an earlier refresh; it is cancelled so its late result cannot
		// overwrite the new one.
		if (deviceConsumption.getTag() != null
				&& deviceConsumption.getTag() instanceof AsyncTask) {
				((AsyncTask<Void, Void, Integer>) deviceConsumption.getTag()).cancel(true);
		}

		final View consumptionProgress = findViewById(R.id.device_consumption_progress);
		consumptionViewUpdater = new ConsumptionViewUpdater(this, device, deviceConsumption, consumptionProgress);

		deviceConsumption.setTag(consumptionViewUpdater);

		final TextView deviceMetering = (TextView) findViewById(R.id.device_metering);

		if (deviceMetering.getTag() != null
				&& deviceMetering.getTag() instanceof AsyncTask) {
			((AsyncTask<Void, Void, Integer>) deviceMetering.getTag()).cancel(true);
		}

		final View meteringProgress = findViewById(R.id.device_metering_progress);
		// The metering spinner is shown before its task starts.
		meteringProgress.setVisibility(View.VISIBLE);
		meteringViewUpdater = new MeteringViewUpdater(this, device, deviceMetering, meteringProgress);

		deviceMetering.setTag(meteringViewUpdater);

		// Both tasks start only after their tags are set, so a refresh that follows can find and
		// cancel them.
		consumptionViewUpdater.execute();
		meteringViewUpdater.execute();
	}
}
