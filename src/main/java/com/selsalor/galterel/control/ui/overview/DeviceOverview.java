/*
 * Lists the devices of one room on swipeable pages, one page per device group found in the room,
 * together with a page indicator, a favourites bar and a consumption display. onCreate gathers the
 * group numbers of the room's devices into a set and hands it to DeviceOverviewPagerAdapter.
 * Events received on the bus between onResume and onPause make that adapter redraw. The visible
 * page index is tracked through the indicator and returned to the caller on back. Results from
 * screens started here or by DeviceOverviewAdapter decide whether this screen closes too.
 */
package com.selsalor.galterel.control.ui.overview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionHelper;
import com.selsalor.galterel.control.ui.helper.TiltDetector;
import com.selsalor.galterel.control.ui.settings.ConfigurationScreen;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.viewpagerindicator.IconPageIndicator;

import java.util.List;
import java.util.Set;

public class DeviceOverview extends ConnectivityMonitoringFragmentActivity {

	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";
	public static final String EXTRA_GROUP_NUMBER = "com.galterel.groupNumber";

	private static final int REQEUST_CODE_BASE_DEVICES = 200;
	/**
	 * 200 + 4000 = 4200. It is package-visible because DeviceOverviewAdapter starts every detail
	 * screen with it, so their results arrive in onActivityResult here. The configuration request
	 * code below is 4201.
	 */
	static final int REQEUST_CODE_ADVANCE_BUTTON = REQEUST_CODE_BASE_DEVICES + 4000;
	private static final int REQUEST_CODE_CONFIGURATION_SCREEN = REQEUST_CODE_ADVANCE_BUTTON + 1;

	/**
	 * Initialised and enabled in onCreate, then resumed and paused with the activity.
	 */
	private final TiltDetector tiltDetector = new TiltDetector();

	/**
	 * Starts from EXTRA_GROUP_NUMBER, follows page changes reported by the indicator, and is sent
	 * back by goBackClick.
	 */
	private int currentPage = 0;

	private int roomId;

	private TextView roomNameTv;

	private FavoritesBarFragment favoritesBarFragment;

	private DeviceOverviewPagerAdapter adapter;

	private ViewPager viewPager;

	private IconPageIndicator indicator;

	private final ConsumptionHelper consumption = new ConsumptionHelper(this, R.id.ConsumptionTextView, R.id.ConsumptionColor);

	@Subscribe
	public void onEvent(SceneActivatedEvent event) {
		favoritesBarFragment.updateFavoriteList();
		markActiveDevices();

	}

	@Subscribe
	public void onEvent(DeviceStateChangedEvent event) {
		markActiveDevices();
	}

	/**
	 * A room change redraws the pages and also requests fresh activities.
	 */
	@Subscribe
	public void onEvent(RoomsChangedEvent event) {
		markActiveDevices();
		DssService.updateActivties(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		tiltDetector.onResume();
		favoritesBarFragment.updateFavoriteList();
		App.eventBus.register(this);
		consumption.onResume();
		DssService.updateRooms(this);
		// The room name is read again on every resume instead of once in onCreate, so a name
		// changed elsewhere shows on return.
		if (RoomsStore.get_room_by_id(roomId) != null) {
			roomNameTv.setText(RoomsStore.get_room_by_id(roomId).get_name());
		}

		GAHelper.sendScreenViewEvent("Overview Devices");
	}

	@Override
	protected void onPause() {
		super.onPause();
		consumption.onPause();
		App.eventBus.unregister(this);

		tiltDetector.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_devices);
		favoritesBarFragment = (FavoritesBarFragment) (getSupportFragmentManager().findFragmentById(R.id.FavoritesBar));
		tiltDetector.init(this);
		tiltDetector.enable();

		roomId = this.getIntent().getExtras().getInt(EXTRA_ROOM_ID);
		// Stays empty when the room is unknown, which leaves the group set empty as well.
		List<DsDevice> devices = Lists.newArrayList();
		if (RoomsStore.get_room_by_id(roomId) != null) {
			devices = RoomsStore.get_room_by_id(roomId).get_devices();
		}

		// Because this is a set, each group appears once. Example: two devices in group 1 and one
		// in group 2 give {1, 2}, plus 9999 if any device passes either of the two checks below.
		Set<Integer> avaiableGroups = Sets.newHashSet();
		for (DsDevice device : devices) {
			avaiableGroups.add(device.get_groupNumber());
			if (device.isVdcDeviceWithFilledActionList()) {
				avaiableGroups.add(9999);
			}
			if (device.isJockerWithSupportedOutputModeDevice()) {
				avaiableGroups.add(9999);
			}
		}

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		indicator = (IconPageIndicator) findViewById(R.id.indicator);

		adapter = new DeviceOverviewPagerAdapter(this, avaiableGroups, roomId);
		viewPager.setAdapter(adapter);
		indicator.setViewPager(viewPager);
		// The listener is set on the indicator, which is bound to the pager, so currentPage stays
		// in step with the visible page.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				indicator.notifyDataSetChanged();
			}
		});
		roomNameTv = (TextView) findViewById(R.id.currentRoomTextView);

		// The extra is used directly as a page index for setCurrentItem, defaulting to page 0.
		currentPage = getIntent().getIntExtra(EXTRA_GROUP_NUMBER, 0);

		viewPager.setCurrentItem(currentPage);
		indicator.notifyDataSetChanged();

		consumption.update();

		initMenuButton();
	}

	private void initMenuButton() {
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DeviceOverview.this, ConfigurationScreen.class),
					REQUEST_CODE_CONFIGURATION_SCREEN);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.overview_devices);
	}

	/**
	 * Returns the visible page index under EXTRA_GROUP_NUMBER with RESULT_OK, so the caller can
	 * reopen the same page.
	 */
	public void goBackClick(View view) {
		Intent myIntent = new Intent();
		myIntent.putExtra(EXTRA_GROUP_NUMBER, currentPage);
		setResult(RESULT_OK, myIntent);
		finish();
	}

	/**
	 * An OK result from a detail screen or from configuration closes this screen with OK, passing
	 * the close up the chain. SERVERS_CHANGED from configuration is passed up in the same way, and
	 * any other result leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQEUST_CODE_ADVANCE_BUTTON:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case REQUEST_CODE_CONFIGURATION_SCREEN:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == ConfigurationScreen.SERVERS_CHANGED) {
				setResult(ConfigurationScreen.SERVERS_CHANGED);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Notifying the pager adapter is the only step taken here to redraw the device states.
	 */
	private void markActiveDevices() {
		adapter.notifyDataSetChanged();
	}
}
