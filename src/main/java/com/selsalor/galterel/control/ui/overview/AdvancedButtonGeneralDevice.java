/*
 * Gives full control of one general device: on, off, and stepwise decrease and increase, plus its
 * live consumption and metering readings. Increase and decrease come from two sources that exclude
 * each other. Holding the plus or minus button repeats scene 12 or 11 every 500 ms, while tilting
 * the phone sends the same scenes from the orientation listener. The shared flags isTouching and
 * isTilting keep one source from acting while the other is active. Every action flashes one corner
 * of the control background through pulseCorner. The orientation listener, the event bus and the
 * consumption helper are started in onResume and stopped in onPause.
 */
package com.selsalor.galterel.control.ui.overview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.selsalor.galterel.control.ui.helper.ConsumptionViewUpdater;
import com.selsalor.galterel.control.ui.helper.MeteringViewUpdater;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

public class AdvancedButtonGeneralDevice extends ConnectivityMonitoringFragmentActivity {
	public static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	public static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	private static final int REQEUST_CODE_BASE_ADVANCE_BUTTON_SHADE = 400;
	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	private OrientationEventListener myOrientationEventListener;
	public static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";

	private int roomId;
	private String deviceId;

	/**
	 * Set by the orientation listener while the phone is tilted past a threshold; while true,
	 * touch handling and the on/off buttons do nothing.
	 */
	private boolean isTilting = false;
	/**
	 * Set by touch handlers on ACTION_DOWN and cleared on ACTION_UP; while true, the orientation
	 * listener ignores tilt.
	 */
	private boolean isTouching = false;

    public static final int REQUEST_CODE_CONFIGURATION_SCREEN = 4400;
    private FavoritesBarFragment favoritesBarFragment;

	private final ConsumptionHelper consumption = new ConsumptionHelper(this, R.id.ConsumptionTextView, R.id.ConsumptionColor);

    @Subscribe
    public void onEvent(SceneActivatedEvent ev) {
        favoritesBarFragment.updateFavoriteList();
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Enabled here and disabled in onPause, so tilt readings arrive only while the screen is
		// in front.
		myOrientationEventListener.enable();

        favoritesBarFragment.updateFavoriteList();

        App.eventBus.register(this);

		consumption.onResume();
		DssService.updateRooms(getApplicationContext());
        GAHelper.sendScreenViewEvent("Overview Advanced General Device");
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
		setContentView(R.layout.overview_control_button_general_device);

        favoritesBarFragment = (FavoritesBarFragment) getSupportFragmentManager().findFragmentById(R.id.FavoritesBar);

        Bundle param = getIntent().getExtras();

        String currentName = param.getString(EXTRA_CURRENT_NAME);
        String typeName = param.getString(EXTRA_TYPE_NAME);
        roomId = param.getInt(EXTRA_ROOM_ID);
        deviceId = param.getString(EXTRA_DEVICE_ID);

        TextView tv = (TextView) findViewById(R.id.currentTextView);
        tv.setText(currentName);

        tv = (TextView) findViewById(R.id.TitleTextView);
        tv.setText(typeName);

		// Shared by the on and off buttons. It only records whether a finger is down, so that
		// tilting is ignored during a press. It returns false so the views still handle the touch
		// and fire their click handlers.
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (!isTilting) {
					if(action == MotionEvent.ACTION_DOWN){
						isTouching = true;
					}
					else if(action == MotionEvent.ACTION_UP){
						isTouching = false;
					}
				}
				return false;
			}
		};
		offButton = findViewById(R.id.offButton);
		onButton = findViewById(R.id.onButton);
		offButton.setOnTouchListener(listener);
		onButton.setOnTouchListener(listener);
		plusButton = findViewById(R.id.plusButton);
		minusButton = findViewById(R.id.minusButton);
		// Each press calls the scene at once, then again every 500 ms until the finger lifts.
		plusButton.setOnTouchListener(new RepeatListener(500, true));
		minusButton.setOnTouchListener(new RepeatListener(500, false));

		// The listener reports orientation in degrees from 0 to 359, or -1 when the device lies
		// flat. A reading of -1 falls into the neutral branch.
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
			Handler handler = new Handler();
			// While true, further tilt readings neither call a scene nor reset the button states;
			// waitForPeriod clears it after the delay.
			boolean sleep = false;

			public void onOrientationChanged(int o) {
				if (!isTouching) {
					DsRoom room = RoomsStore.get_room_by_id(roomId);
					DsDevice dev = room.get_device_by_id(deviceId);

					// tilting one way calls scene 11 (decrease), the other way scene 12 (increase)
					if (o > 250 && o < 320 && !sleep) {
						isTilting = true;
						DssService.callSceneOnDevice(getApplicationContext(), dev, 11L);
						minusButton.setPressed(true);
						plusButton.setPressed(false);
						sleep = true;
						waitForPeriod(500);
					} else if (o > 40 && o < 120 && !sleep) {
						isTilting = true;
						DssService.callSceneOnDevice(getApplicationContext(), dev, 12L);
						plusButton.setPressed(true);
						minusButton.setPressed(false);
						sleep = true;
						waitForPeriod(500);
					} else {
						// Going back to neutral releases the pressed look and isTilting only once
						// the current 500 ms pause has ended.
						if (!sleep) {
							minusButton.setPressed(false);
							plusButton.setPressed(false);
							isTilting = false;
						}
					}
				}
			}

			public void waitForPeriod(int period) {
				handler.postDelayed(new Runnable() {
					public void run() {
						sleep = false;
					}
				}, period);
			}

		};

		// The readings start as dash placeholders until the update tasks fill them in.
		View layout = findViewById(R.id.ConsumptionValues);
		layout.setVisibility(View.VISIBLE);
		TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);
		deviceConsumption.setText(this.getString(R.string.watts_pattern, this.getString(R.string.dash)));
		TextView deviceMetering = (TextView) findViewById(R.id.device_metering);
		deviceMetering.setText(this.getString(R.string.kilowatthours_pattern, this.getString(R.string.dash)));
		consumption.update();

        initMenuButton();
    }
    private void initMenuButton() {
        View menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AdvancedButtonGeneralDevice.this, ConfigurationScreen.class), REQUEST_CODE_CONFIGURATION_SCREEN);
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
        onBackPressed();
    }

	/**
	 * Ignored while tilting, so a tilt step and an on command are never sent together.
	 */
	public void onButtonClick(View view) {
		if (!isTilting) {
			DsRoom room = RoomsStore.get_room_by_id(roomId);
			DsDevice dev = room.get_device_by_id(deviceId);

			DssService.turnOnDevice(this, roomId, dev);
			GAHelper.sendSceneCalledEvent("deviceOn");
			// 0 selects the default (upper-left) corner in pulseCorner.
			pulseCorner(0);
		}
	}

	public void offButtonClick(View view) {
		if (!isTilting) {
			DsRoom room = RoomsStore.get_room_by_id(roomId);
			DsDevice dev = room.get_device_by_id(deviceId);
			DssService.turnOffDevice(this, roomId, dev);
			GAHelper.sendSceneCalledEvent("deviceOff");
			pulseCorner(3);
		}
	}

	public void refreshClicked(View view) {
		// Only refreshes when a device id was passed in; a null or empty id does nothing.
		if (!Strings.isNullOrEmpty(deviceId)) {
			updateConsumptionValues();
			GAHelper.sendrefreshConsumptionClicked();
		}
	}

    private void clearDeviceConsumptionValue() {
        TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);
        deviceConsumption.setText(R.string.dash);
    }

	@SuppressWarnings("unchecked")
	private void updateConsumptionValues() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		final DsDevice device = room.get_device_by_id(deviceId);

		final TextView deviceConsumption = (TextView) findViewById(R.id.device_consumption);
		if (deviceConsumption.getTag() != null && deviceConsumption.getTag() instanceof AsyncTask<?, ?, ?>) {
			((AsyncTask<Void, Void, Integer>) deviceConsumption.getTag()).cancel(true);
		}

		View consumptionProgress = findViewById(R.id.device_consumption_progress);
		AsyncTask<Void, Void, Integer> consumptionViewUpdater = new ConsumptionViewUpdater(this, device, deviceConsumption, consumptionProgress);
		// we bind the task and the view which it updates
		deviceConsumption.setTag(consumptionViewUpdater);

		final TextView deviceMetering = (TextView) findViewById(R.id.device_metering);
		if (deviceMetering.getTag() != null && deviceMetering.getTag() instanceof AsyncTask<?, ?, ?>) {
			((AsyncTask<Void, Void, Integer>) deviceMetering.getTag()).cancel(true);
		}

		final View meteringProgress = findViewById(R.id.device_metering_progress);
		// Only the metering spinner is made visible here; the consumption spinner is left to
		// ConsumptionViewUpdater.
		meteringProgress.setVisibility(View.VISIBLE);
		AsyncTask<Void, Void, Integer> meteringViewUpdater = new MeteringViewUpdater(this, device, deviceMetering, meteringProgress);
		deviceMetering.setTag(meteringViewUpdater);

		// update consumption and metering values
		consumptionViewUpdater.execute();
		meteringViewUpdater.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request codes 0 and 1 pass RESULT_OK back to the caller and close this screen; the
		// configuration screen's result (4400) is ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Assigned in onCreate and used by the touch and tilt handlers to show which step is active.
	 */
	private View offButton;
	private View onButton;
	private View plusButton;
	private View minusButton;

	/**
	 * One instance per step button. The same object is both the touch listener and the Runnable it
	 * reposts to itself on handler, so removeCallbacks(this) stops exactly its own repeat loop.
	 */
	private class RepeatListener implements View.OnTouchListener, Runnable {
		Handler handler = new Handler();
		private int period;
		private boolean increment;

		public RepeatListener(int period, boolean increment) {
			this.period = period;
			this.increment = increment;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			int action = e.getAction();
			if (!isTilting) {
				if (action == MotionEvent.ACTION_DOWN) {
					isTouching = true;
					Log.i("Repeat", "ACTION_DOWN");
					doCallScene();
					// Clears any pending repeat before scheduling a new one, so a second
					// ACTION_DOWN cannot start a second loop.
					handler.removeCallbacks(this);
					handler.postDelayed(this, period);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isTouching = false;
					Log.i("Repeat", "ACTION_UP");
					handler.removeCallbacks(this);
				}
			}
			return false;
		}

		@Override
		public void run() {
			doCallScene();
			handler.postDelayed(this, period);
		}

		private void doCallScene() {
			DsRoom dssRoom = RoomsStore.get_room_by_id(roomId);
			DsDevice dev = dssRoom.get_device_by_id(deviceId);
			if (increment) {
				DssService.callSceneOnDevice(getApplicationContext(), dev, 12L);
			} else {
				DssService.callSceneOnDevice(getApplicationContext(), dev, 11L);
			}
			// Increase flashes corner 1 (upper right) and decrease corner 2 (lower right).
			pulseCorner(increment ? 1 : 2);
            // Puts a dash over the wattage after each step, so the shown value no longer reflects
            // the level before the scene call.
            clearDeviceConsumptionValue();
		}
	}

	/**
	 * Maps 1 to upper right, 2 to lower right and 3 to lower left; any other number, including 0,
	 * gives upper left. The chosen drawable is set on the next handler pass and replaced with the
	 * inactive background 800 ms later.
	 */
	private void pulseCorner(int num) {
		final View toggleBackground = findViewById(R.id.advancedButtonLayout);
		int resId = 0;
		switch (num) {
		case 1:
			resId = R.drawable.advanced_active_upper_right;
			break;
		case 2:
			resId = R.drawable.advanced_active_lower_right;
			break;
		case 3:
			resId = R.drawable.advanced_active_lower_left;
			break;
		default:
			resId = R.drawable.advanced_active_upper_left;
			break;
		}

		final int i = resId;
		final Handler h = new Handler();
		h.post(new Runnable() {
			public void run() {
				toggleBackground.setBackgroundResource(i);
				h.postDelayed(new Runnable() {
					public void run() {
						toggleBackground.setBackgroundResource(R.drawable.advanced_notactive);
					}
				}, 800);

			}
		});
	}
}
