/*
 * Lets the user pick a colour for one device and sends it to that device as hue, saturation and
 * value. onCreate reads the room id, device id and labels from the launching Intent, seeds the
 * picker with the colour kept for the device in OutputChannelHsvColorStore, and registers the
 * activity as both colour listeners. Dragging sends throttled updates through onColorChanged, and
 * releasing sends the final colour at once through onColorSelected. Both paths look up the device
 * through RoomsStore in setOutputChannelValue. Between onResume and onPause the activity is on the
 * event bus, so scene activations refresh the favourites bar.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.OutputChannelHsvColorStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.eventbus.Subscribe;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.Arrays;
import java.util.Date;

public class AdvancedButtonColorPicker extends ConnectivityMonitoringFragmentActivity implements ColorPicker.OnColorChangedListener, ColorPicker.OnColorSelectedListener {

	public static final String EXTRA_CURRENT_NAME = "com.galterel.currentName";
	public static final String EXTRA_TYPE_NAME = "com.galterel.typeName";
	/**
	 * Read with getInt in onCreate, so a missing extra yields room id 0 rather than an error.
	 */
	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
    public static final String EXTRA_DEVICE_ID = "com.galterel.deviceId";
    public static final String EXTRA_IS_DEVICE = "com.galterel.isDevice";
	public static final String EXTRA_SCENE_ID = "com.galterel.sceneId";
	private static final int REQEUST_CODE_BASE_ADVANCE_BUTTON = 300;
    public static final int REQUEST_CODE_CONFIGURATION_SCREEN = 4300;

    private static final String TAG = AdvancedButtonColorPicker.class.getSimpleName();

	private int roomId;
	private String deviceId;

    /**
     * Time of the last sent update. It starts at construction, so colour changes within the first
     * 500 ms after the activity is created are not sent.
     */
    private Date lastOutputValueUpdate = new Date();
    /**
     * Minimum gap in milliseconds between two updates sent while dragging.
     */
    private final long INTERVAL_OUTPUT_CHANNEL_VALUE_UPDATE = 500;
    private FavoritesBarFragment favoritesBarFragment;

    /**
     * Delivered only while the activity is registered on App.eventBus, which is between onResume
     * and onPause.
     */
    @Subscribe
    public void onEvent(SceneActivatedEvent ev) {
        favoritesBarFragment.updateFavoriteList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // favoritesBarFragment is assigned in onCreate, which the lifecycle always runs before the
        // first onResume.
        favoritesBarFragment.updateFavoriteList();
        App.eventBus.register(this);
        GAHelper.sendScreenViewEvent("Overview Advanced Color Picker");
    }
    @Override
    protected void onPause() {
        super.onPause();
        App.eventBus.unregister(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overview_control_button_color_picker);

        favoritesBarFragment = (FavoritesBarFragment) getSupportFragmentManager().findFragmentById(R.id.FavoritesBar);

        // Assumes the caller always supplies extras; the keys above are the contract for launching
        // this screen.
        Bundle param = getIntent().getExtras();

        String currentName = param.getString(EXTRA_CURRENT_NAME);
        String typeName = param.getString(EXTRA_TYPE_NAME);
        roomId = param.getInt(EXTRA_ROOM_ID);
        deviceId = param.getString(EXTRA_DEVICE_ID);

        TextView tv = (TextView) findViewById(R.id.currentTextView);
        tv.setText(currentName);

        tv = (TextView) findViewById(R.id.TitleTextView);
        tv.setText(typeName);

        ColorPicker picker = (ColorPicker) findViewById(R.id.picker);
        SVBar svBar = (SVBar) findViewById(R.id.svbar);
        // Linking the SV bar makes saturation and value changes on the bar flow into the picker's
        // colour and its callbacks.
        picker.addSVBar(svBar);

        float[] hsv = OutputChannelHsvColorStore.getColor(deviceId);
        if (hsv != null) {
            Log.d(TAG, "initializing picker with hsv "+ Arrays.toString(hsv));
            // The stored HSV becomes both the reference (old) colour and the current colour, so
            // the picker opens showing the device's last known colour. When nothing is stored, the
            // picker keeps its default colour.
            picker.setOldCenterColor(Color.HSVToColor(hsv));
            picker.setColor(Color.HSVToColor(hsv));
        } else {
            Log.d(TAG, "no initial hsv values");
        }

        // Registered only after the initial setColor, so seeding the picker does not send a value
        // back to the device.
        picker.setOnColorChangedListener(this);
        picker.setOnColorSelectedListener(this);

        initMenuButton();
	}
    private void initMenuButton() {
        View menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AdvancedButtonColorPicker.this, ConfigurationScreen.class), REQUEST_CODE_CONFIGURATION_SCREEN);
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
	 * Only request codes 0 and 1 pass RESULT_OK back to the caller and close this screen; any
	 * other code, including REQUEST_CODE_CONFIGURATION_SCREEN, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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

	@Override
	public void onColorChanged(int color) {
        float[] hsv = new float[3];
        // colorToHSV fills hue in degrees 0 to 360 and saturation and value in 0 to 1.
        Color.colorToHSV(color, hsv);
        Date now = new Date();
        if ((now.getTime() - lastOutputValueUpdate.getTime()) > INTERVAL_OUTPUT_CHANNEL_VALUE_UPDATE) {
            setOutputChannelValue(hsv);
            lastOutputValueUpdate = now;
        }
	}

	@Override
	public void onColorSelected(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        setOutputChannelValue(hsv);
	}

    /**
     * Looks the room and device up in RoomsStore on every call instead of caching them, so each
     * update uses the store's current objects.
     */
    private void setOutputChannelValue(float[] hsv) {
        DsRoom room = RoomsStore.get_room_by_id(roomId);
        DsDevice dsDevice = room.get_device_by_id(deviceId);
        DssService.setDeviceOutputChannelValue(dsDevice, hsv[0], hsv[1], hsv[2]);
    }
}
