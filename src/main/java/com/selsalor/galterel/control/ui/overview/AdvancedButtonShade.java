/*
 * Shows a shading control screen for either one device or a whole room, and sends scene calls
 * through DssService when buttons are tapped or the phone is tilted sideways. onCreate reads the
 * room, device and labels from the intent extras, puts one touch listener on the four step buttons
 * and builds an orientation listener. onResume enables that listener, registers on the event bus
 * and asks for a data refresh; onPause undoes the listener, bus and consumption steps. The
 * isTouching and isTilting flags keep the two inputs apart: while a finger is down, tilt is
 * ignored, and while tilted, the step buttons send nothing.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionHelper;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.eventbus.Subscribe;

public class AdvancedButtonShade extends ConnectivityMonitoringFragmentActivity {

	/**
	 * Callers must put these extras on the starting intent; onCreate reads all five through
	 * getIntent().getExtras().
	 */
	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	public static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	public static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	public static final String EXTRA_IS_DEVICE = "com.galterel.isDevice";
	public static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";

	private static final int REQEUST_CODE_BASE_ADVANCE_BUTTON_SHADE = 400;
	/**
	 * 400 + 4000 = 4400, used when the menu button opens ConfigurationScreen for a result.
	 */
	public static final int REQUEST_CODE_CONFIGURATION_SCREEN = REQEUST_CODE_BASE_ADVANCE_BUTTON_SHADE + 4000;

	/**
	 * roomId, isDevice and deviceId are set once in onCreate and reused by every scene call,
	 * including those from the orientation listener.
	 */
	private int roomId;

	private boolean isDevice;

	private String deviceId;

	private OrientationEventListener myOrientationEventListener;

	/**
	 * True from the first tilt-triggered scene until the phone is level again and the closing
	 * scene has been sent; meanwhile the touch listener leaves isTouching alone and the four step
	 * handlers send nothing.
	 */
	private boolean isTilting = false;

	/**
	 * True between ACTION_DOWN and ACTION_UP on a step button; while true, onOrientationChanged
	 * does nothing at all.
	 */
	private boolean isTouching = false;

	private final ConsumptionHelper consumption = new ConsumptionHelper(this, R.id.ConsumptionTextView, R.id.ConsumptionColor);

	private FavoritesBarFragment favoritesBarFragment;

	private View minButton, maxButton;

	/**
	 * Delivered only between the register call in onResume and the unregister call in onPause.
	 */
	@Subscribe
	public void onEvent(SceneActivatedEvent event) {
		favoritesBarFragment.updateFavoriteList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause, so tilt readings only arrive while the screen is
		// in the foreground.
		myOrientationEventListener.enable();
		favoritesBarFragment.updateFavoriteList();
		App.eventBus.register(this);
		consumption.onResume();
		// Device mode refreshes room data, while room mode refreshes activities.
		if (isDevice) {
			DssService.updateRooms(getApplicationContext());
		} else {
			DssService.updateActivties(getApplicationContext());
		}

		GAHelper.sendScreenViewEvent("Overview Advanced Shade");
	}

	@Override
	protected void onPause() {
		super.onPause();
		consumption.onPause();
		App.eventBus.unregister(this);
		myOrientationEventListener.disable();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.overview_control_button_shade);

		// This lookup works only because setContentView has already inflated the layout that holds
		// the fragment.
		favoritesBarFragment = (FavoritesBarFragment) (getSupportFragmentManager().findFragmentById(R.id.FavoritesBar));

		String currentName = this.getIntent().getExtras().getString(EXTRA_CURRENT_NAME);
		String typeName = this.getIntent().getExtras().getString(EXTRA_TYPE_NAME);
		// A missing isDevice flag means room mode; a missing room id reads as 0, the Bundle.getInt
		// default.
		isDevice = this.getIntent().getExtras().getBoolean(EXTRA_IS_DEVICE, false);
		roomId = this.getIntent().getExtras().getInt(EXTRA_ROOM_ID);
		deviceId = this.getIntent().getExtras().getString(EXTRA_DEVICE_ID);

		TextView tv = (TextView) findViewById(R.id.currentTextView);
		tv.setText(currentName);
		tv = (TextView) findViewById(R.id.TitleTextView);
		tv.setText(typeName);

		// Returning false leaves the event unconsumed, so the button's own press and click
		// handling still runs after the flags are updated.
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				if (!isTilting) {
					if (action == MotionEvent.ACTION_DOWN) {
						isTouching = true;
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						isTouching = false;
					}
				}
				return false;
			}
		};

		minButton = findViewById(R.id.fullDownButton);
		maxButton = findViewById(R.id.fullUpButton);
		minButton.setOnTouchListener(listener);
		maxButton.setOnTouchListener(listener);
		findViewById(R.id.singleDownButton).setOnTouchListener(listener);
		findViewById(R.id.singleUpButton).setOnTouchListener(listener);

		// OrientationEventListener reports degrees from 0 to 359, or ORIENTATION_UNKNOWN (-1) when
		// the phone lies flat. tiltLeft and tiltRight remember which side has already sent its
		// scene, and stop records that a closing scene is still owed.
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			boolean tiltLeft = false;
			boolean tiltRight = false;
			boolean stop = false;

			@Override
			public void onOrientationChanged(int orientation) {
				if (!isTouching) {

					// The room and device are looked up on every reading, even in room mode, where
					// the device is never used.
					DsRoom room = RoomsStore.get_room_by_id(roomId);
					DsDevice device = room.get_device_by_id(deviceId);

					// Example: a reading of 280 sends scene 13, the same scene as
					// fullDownButtonClick, and shows the min button pressed; later readings such
					// as 270 or 300 are skipped because tiltLeft is already set. A jump to 90
					// switches straight to the right branch without sending scene 15 in between.
					if (orientation > 250 && orientation < 320 /* Neigung nach links */) {
						if (!tiltLeft) {
							isTilting = true;
							if (isDevice) {
								DssService.callSceneOnDevice(getApplicationContext(), device, 13L);
							} else {
								DssService.callActivity(getApplicationContext(), roomId, 2, 13L, false);
							}
							tiltLeft = true;
							tiltRight = false;
							stop = true;
							minButton.setPressed(true);
							maxButton.setPressed(false);
						}
					} else if (orientation > 40 && orientation < 120 /* Neigung nach rechts */) {
						if (!tiltRight) {
							isTilting = true;
							if (isDevice) {
								DssService.callSceneOnDevice(getApplicationContext(), device, 14L);
							} else {
								DssService.callActivity(getApplicationContext(), roomId, 2, 14L, false);
							}
							tiltLeft = false;
							tiltRight = true;
							stop = true;
							minButton.setPressed(false);
							maxButton.setPressed(true);
						}
					}

					// True for any reading outside both bands, such as 0, 200 or -1. Because stop
					// is set only by a tilt branch, level readings send nothing until a tilt has
					// happened; after one, scene 15 is sent (the same scene as stopClick), every
					// flag is cleared and both buttons are released.
					if (((orientation <= 250 || orientation >= 320) && (orientation <= 40 || orientation >= 120)) && stop) {
						if (isDevice) {
							DssService.callSceneOnDevice(getApplicationContext(), device, 15L);
						} else {
							DssService
								.callActivity(getApplicationContext(), roomId, 2, 15L, false);
						}
						tiltLeft = false;
						tiltRight = false;
						stop = false;
						isTilting = false;
						minButton.setPressed(false);
						maxButton.setPressed(false);
					}
				}
			}
		};

		// Fills in the consumption display once at creation; onResume and onPause then start and
		// stop its updates.
		consumption.update();

		initMenuButton();
	}

	private void initMenuButton() {
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same push-up transition that onBackPressed uses.
				startActivityForResult(new Intent(AdvancedButtonShade.this, ConfigurationScreen.class),
					REQUEST_CODE_CONFIGURATION_SCREEN);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		recreate();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	public void goBackClick(View view) {
		this.onBackPressed();
	}

	/**
	 * Unlike the four step buttons, stop is sent even while a tilt is active.
	 */
	public void stopClick(View view) {
		doCallScene(15L, 2);
	}

	/**
	 * The step handlers are skipped while tilting, so a tap cannot override the scene that the
	 * tilt has sent.
	 */
	public void singleUpButtonClick(View view) {
		if (!isTilting) {
			doCallScene(12L, 2);
		}
	}

	public void fullUpButtonClick(View view) {
		if (!isTilting) {
			doCallScene(14L, 2);
		}
	}

	public void singleDownButtonClick(View view) {
		if (!isTilting) {
			doCallScene(11L, 2);
		}
	}

	public void fullDownButtonClick(View view) {
		if (!isTilting) {
			doCallScene(13L, 2);
		}
	}

	/**
	 * Sends sceneId to the single device when isDevice is set, and otherwise to groupNumber of the
	 * room; every caller passes group 2. The device is looked up again from RoomsStore on each
	 * call.
	 */
	private void doCallScene(long sceneId, int groupNumber) {
		if (isDevice) {
			DsRoom room = RoomsStore.get_room_by_id(roomId);
			DsDevice device = room.get_device_by_id(deviceId);
			DssService.callSceneOnDevice(getApplicationContext(), device, sceneId);
		} else {
			DssService.callActivity(getApplicationContext(), roomId, groupNumber, sceneId, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK for request code 0 or 1 is passed up to this screen's caller and the screen
		// closes; any other result is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
