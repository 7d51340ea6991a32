/*
 * Shows and edits one device of one room: its name, room, meter, output mode, id, live value,
 * consumption, meter reading, and the cloud tags for max power and socket type. onCreate reads the
 * room and device ids from the intent, and reloadFields fills every row from RoomsStore, starts
 * background view updaters and requests the device's tags. Service results come back as event-bus
 * events, which arrive only while the activity is resumed, because it registers in onResume and
 * unregisters in onPause. Edits either call services directly (rename, blink, max power) or start
 * child activities whose results onActivityResult applies. A barcode scan opens an
 * illuminant-check dialog kept in the dialog field, which later events update, and hasChanged
 * reports any modification to the caller through RESULT_OK on back.
 */
package com.selsalor.galterel.control.ui.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.MetersCache;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dimwizard.cloud_1_1.DimWizardService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.data.helper.Mappings;
import com.selsalor.galterel.control.data.materialmaster.cloud_1_0.MaterialMasterService;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.TaggingService;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.json.TaggingMappings;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.domain.SocketType;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsMeter;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsTag;
import com.selsalor.galterel.control.events.CheckIlluminantResultEvent;
import com.selsalor.galterel.control.events.DeviceBlinkEvent;
import com.selsalor.galterel.control.events.DeviceRenamedEvent;
import com.selsalor.galterel.control.events.GetAllTagsReceivedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SetTagMaxPowerEvent;
import com.selsalor.galterel.control.events.TransferingDimmingCurveFinishedEvent;
import com.selsalor.galterel.control.ui.ConnectivityMonitoringFragmentActivity;
import com.selsalor.galterel.control.ui.helper.ConsumptionViewUpdater;
import com.selsalor.galterel.control.ui.helper.DeviceStateViewUpdater;
import com.selsalor.galterel.control.ui.helper.DimmingViewUpdater;
import com.selsalor.galterel.control.ui.helper.MeteringViewUpdater;
import com.selsalor.galterel.control.ui.helper.ShadeViewUpdater;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceSettingsDetails extends ConnectivityMonitoringFragmentActivity {
	/**
	 * Intent extra keys this activity reads in onCreate; the room key is also read back from the
	 * room-assignment result.
	 */
	public static final String EXTRA_DEVICE_ID = "com.galterel.deviceNumber";
	public static final String EXTRA_ROOM_ID = "com.galterel.roomId";

	private static final String TAG = DeviceSettingsDetails.class.getSimpleName();

	private String deviceId;
	/**
	 * Set by a successful rename, max-power change, room move, output-mode change or socket-type
	 * change; read only in onBackPressed.
	 */
	private boolean hasChanged = false;
	/**
	 * Current name, used to prefill the rename dialog and in its log line.
	 */
	private String deviceName;
	/**
	 * Replaced after a room reassignment, so getDevice and later store lookups use the new room.
	 */
	private int roomId;

	/**
	 * Parsed from the MAX_POWER tag and used to prefill the max-power dialog; null when the tag is
	 * missing or not an integer.
	 */
	private Integer maxPower;
	/**
	 * Socket type resolved from the SOCKET_TYPE tag, passed to the socket-type editor; null when
	 * the tag is missing or unknown.
	 */
	private SocketType socketType;
	
	/**
	 * Tags keyed by propertyShortName, rebuilt from each tag fetch; updateFooter also inserts link
	 * tags for vdc devices, and the footer buttons and link clicks read from here.
	 */
	private final Map<String, DsTag> tags = Maps.newHashMap();
	
	/**
	 * Most recent illuminant-check dialog; the check and dimming-curve events update whatever
	 * dialog this holds.
	 */
	private AlertDialog dialog;

	/**
	 * Request codes that onActivityResult uses to route each child activity's result.
	 */
	private final static int REQUEST_ROOM_ASSIGNMENT = 5410;
	private final static int REQUEST_CHANGE_OUTPUT_MODE = 5420;
    private static final int REQUEST_CHANGE_SOCKET_TYPE = 5430;
    private static final int REQUEST_CHECK_ILLUMINANT = 5440;
	private static final int REQUEST_TRANSFER_DIMMING_CURVE = 5450;

	@Subscribe
	public void onEvent(DeviceRenamedEvent event) {
		// On success both the screen and the in-memory RoomsStore copy get the new name, so
		// screens that read the store later see it without reloading.
		if (event.isSuccess()) {
			hasChanged = true;
			String newDeviceName = event.getNewDeviceName();
			updateDeviceName(newDeviceName);
			RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId).set_name(newDeviceName);

			Toast.makeText(getApplicationContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe
	public void onEvent(DeviceBlinkEvent event) {
		if (event.isSuccess()) {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_device_details_blink_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_device_details_blink_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe
	public void onEvent(SetTagMaxPowerEvent event) {
		if (event.isSuccess()) {
			// The store holds no tag values, so updateTags re-fetches all tags and the resulting
			// GetAllTagsReceivedEvent redraws the max-power row with the saved value.
			hasChanged = true;

			final DsDevice device = RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId);
			updateTags(device);

			Toast.makeText(
					getApplicationContext(),
					getString(R.string.settings_device_details_change_max_power_success),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.settings_device_details_change_max_power_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe
	public void onEvent(final TransferingDimmingCurveFinishedEvent event) {
	    // Without a dialog from startCheckIlluminantDialog the event is ignored.
	    if (dialog != null) {
	        // The event is delivered on whatever thread posts it, so the dialog views are only
	        // touched inside runOnUiThread.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	                final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
	                TextView messageView = (TextView) dialog.findViewById(R.id.ean_message);
	                View progress = dialog.findViewById(R.id.check_result_progress);
	                ImageView indicator = (ImageView) dialog.findViewById(R.id.check_result_indicator);

	                if (event.isSuccess()) {
	                    dialog.setTitle(R.string.settings_device_details_transfer_dimming_curve_success_title);
	                    messageView.setText(R.string.settings_device_details_transfer_dimming_curve_success_message);
	                    indicator.setImageResource(R.drawable.check_ok);
	                } else {
	                    // Error code 26 keeps the failure title and icon but shows the in-progress
	                    // message instead of the generic failure text.
	                    if (event.getErrorCode() == 26) {
	                        dialog.setTitle(R.string.settings_device_details_transfer_dimming_curve_failed_title);
	                        messageView.setText(R.string.settings_device_details_transfer_in_progress_message);
	                        indicator.setImageResource(R.drawable.check_fail);
	                    } else {
	                        dialog.setTitle(R.string.settings_device_details_transfer_dimming_curve_failed_title);
	                        messageView.setText(R.string.settings_device_details_transfer_dimming_curve_failed_message);
	                        indicator.setImageResource(R.drawable.check_fail);
	                    }
	                }
	                progress.setVisibility(View.INVISIBLE);
	                indicator.setVisibility(View.VISIBLE);

	                // The positive button stops meaning scan again and only closes the dialog; the
	                // neutral transfer button is hidden and cancelling is allowed again, since the
	                // neutral click had blocked it.
	                positiveButton.setText(android.R.string.ok);
	                positiveButton.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        dialog.dismiss();
	                    }
	                });
	                neutralButton.setVisibility(Button.GONE);
	                dialog.setCancelable(true);
	            }
	        });
	    }
	}
	
	@Subscribe
	public void onEvent(GetAllTagsReceivedEvent event) {
		// Tags must be stored first, because the max-power, socket-type and footer updates all
		// read the tags map.
		setTags(event.getDsTags());
		updateMaxPower(event.getDevice());
		updateSocketType(event.getDevice());
		updateFooter(event.getDevice());
	}

	@Subscribe
	public void onEvent(RoomsChangedEvent event) {
		// Only vdc devices with actions re-read their states when rooms change; if the room is
		// gone nothing happens.
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room != null) {
			DsDevice device = room.get_device_by_id(deviceId);
			if (device.isVdcDeviceWithActions()) {
				TextView deviceValueLabel = ((TextView)findViewById(R.id.deviceValueLabel));
				TextView deviceValue = (TextView) findViewById(R.id.deviceValue);
				TextView vdcStateValue = (TextView) findViewById(R.id.vdcStateValue);
				View progress = findViewById(R.id.deviceValueProgress);
				View deviceValueNextButton = findViewById(R.id.deviceValueNextButton);
				// For these devices the plain value view stays hidden and the states go into
				// vdcStateValue, as in updateDeviceValue.
				deviceValue.setVisibility(View.GONE);
				readVdcDeviceStates(device, deviceValueLabel, vdcStateValue, progress, deviceValueNextButton);
			}
		}
	}

	private boolean isDsDevice(DsDevice device) {
		// True for any device without a dsuid, and for a device with a dsuid only when it also has
		// a non-empty dsid; a dsuid-only device with an empty dsid gives false.
		return !device.get_hasDsuid() || !Strings.isNullOrEmpty(device.get_dsid());
	}

	private boolean isLightDevice(DsDevice device) {
		// Group number 1 is what this screen treats as a light; the light-only rows and the
		// four-button footer depend on it.
		return device.get_groupNumber() == 1;
	}

	private boolean isNotDisabled(DsDevice device) {
		return device.get_outputMode() != OutputMode.DISABLED;
	}

	private  boolean isDimmable(DsDevice device) {
		return device.get_outputMode() == OutputMode.DIMMABLE;
	}

	private boolean hasOutputModes(DsDevice device) {
		final List<OutputMode> modes = device.getAvailableOutputModes();
		return modes != null && !modes.isEmpty();
	}

	/**
	 * Looks the device up in the room given by the current roomId, so it follows a room
	 * reassignment.
	 */
	private DsDevice getDevice() {
		return RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId);
	}

	private boolean isCloudLogin() {
		return Connection.getActiveConnectionData().isCloudLogin();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_device_details);

        roomId = getIntent().getExtras().getInt(EXTRA_ROOM_ID);
        deviceId = getIntent().getExtras().getString(EXTRA_DEVICE_ID);

        // Rows are shown or hidden first so that updateEntryBackgrounds stripes only the rows that
        // end up visible.
        reloadFields();
		updateEntryBackgrounds();
		// The tags map is still empty here, so tag-dependent footer buttons start disabled until
		// GetAllTagsReceivedEvent calls updateFooter again.
		updateFooter(getDevice());
		addRefreshButton();
	}

	private void addRefreshButton() {
		// Adds an icon to the title bar that cancels the running value updaters and re-runs
		// reloadFields, which also restarts the tag fetch and the value updaters.
		final ImageView refreshButton = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		refreshButton.setLayoutParams(params);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelValueLoading();
				reloadFields();
			}
		});
		refreshButton.setImageResource(R.drawable.orange_ribbon_refresh);

		((LinearLayout) findViewById(R.id.title)).addView(refreshButton);
	}


	/**
	 * Hides all footer variants, then shows exactly one: four buttons for non-vdc lights with
	 * output modes, three for vdc devices with actions, and two otherwise.
	 */
	private void updateFooter(DsDevice device) {
		boolean isCloudLogin = isCloudLogin();

		findViewById(R.id.footer_divider).setVisibility(View.GONE);
		findViewById(R.id.footer_with_two_buttons).setVisibility(View.GONE);
		findViewById(R.id.footer_with_three_buttons).setVisibility(View.GONE);
		findViewById(R.id.footer_with_four_buttons).setVisibility(View.GONE);

		// In the four-button footer, buttons 1 and 2 need their link tag and a cloud login, button
		// 3 also needs an enabled output with both MAX_POWER and SOCKET_TYPE tags, and button 4
		// needs a dimmable output with both tags.
		if (isLightDevice(device) && isDsDevice(device) && hasOutputModes(device) && !device.isVdcDeviceWithActions()) {
			findViewById(R.id.footer_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_with_four_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.four_button_footer_button_1).setEnabled(hasTag("INFO_PAGE_URL") && isCloudLogin);
			findViewById(R.id.four_button_footer_button_2).setEnabled(hasTag("SERVICE_PAGE_URL") && isCloudLogin);
			findViewById(R.id.four_button_footer_button_3).setEnabled(isNotDisabled(device) && hasTag("MAX_POWER") && hasTag("SOCKET_TYPE") && isCloudLogin);
			findViewById(R.id.four_button_footer_button_4).setEnabled(isDimmable(device) && hasTag("MAX_POWER") && hasTag("SOCKET_TYPE") && isCloudLogin);
		} else if (device.isVdcDeviceWithActions()) {
			findViewById(R.id.footer_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_with_three_buttons).setVisibility(View.VISIBLE);
			// A link carried by the device itself is stored as a tag and enables the button
			// without a cloud login; otherwise the tag must come from the cloud fetch, which
			// requires a login. Example: infolink set and not logged in gives an enabled button 1.
			boolean cloudLoginIsNeccessary = true;
			if (!Strings.isNullOrEmpty(device.get_infolink())) {
				cloudLoginIsNeccessary = false;
				tags.put("INFO_PAGE_URL", new DsTag().withValue(device.get_infolink()));
			}
			findViewById(R.id.three_button_footer_button_1).setEnabled(hasTag("INFO_PAGE_URL") && (!cloudLoginIsNeccessary || isCloudLogin));
			// The flag is reset so the service link is judged on its own and not on the info
			// link's result.
			cloudLoginIsNeccessary = true;
			if (!Strings.isNullOrEmpty(device.get_serviceLink())) {
				cloudLoginIsNeccessary = false;
				tags.put("SERVICE_PAGE_URL",  new DsTag().withValue(device.get_serviceLink()));
			}
			findViewById(R.id.three_button_footer_button_2).setEnabled(hasTag("SERVICE_PAGE_URL") && (!cloudLoginIsNeccessary || isCloudLogin));
			// Button 3 depends only on the config link being non-null; even an empty string
			// enables it.
			if(device.get_configLink() != null) {
				findViewById(R.id.three_button_footer_button_3).setEnabled(true);
			} else {
				findViewById(R.id.three_button_footer_button_3).setEnabled(false);
			}
		} else {
			findViewById(R.id.footer_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_with_two_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.two_button_footer_button_1).setEnabled(hasTag("INFO_PAGE_URL") && isCloudLogin);
			findViewById(R.id.two_button_footer_button_2).setEnabled(hasTag("SERVICE_PAGE_URL") && isCloudLogin);
		}
	}
	
	
	/**
	 * When the room no longer exists in the store, no row is updated.
	 */
	private void reloadFields() {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room != null) {
			DsDevice device = room.get_device_by_id(deviceId);
			
			
			updateMeterName(device);
			updateDeviceName(device.get_name());
			updateRoomName(room);
			updateOuputMode(device);
			updateDeviceId(device);
			// These two redraw from the current tags map; updateTags then puts spinners over them
			// and requests fresh tags.
			updateMaxPower(device);
			updateSocketType(device);
			updateTags(device);
			updateDeviceValue(device);
			updateConsumption(device);
			updateMeterReading(device);
			updateBlinkDeviceButton(device);
		}
	}

	/**
	 * The blink button is hidden for vdc devices with actions and shown for all others.
	 */
	private void updateBlinkDeviceButton(DsDevice device) {
		final View deviceBlinkButton = findViewById(R.id.deviceBlinkButton);
		if (device.isVdcDeviceWithActions()) {
			deviceBlinkButton.setVisibility(View.GONE);
		} else {
			deviceBlinkButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateTags(DsDevice device) {
		final View socketTypeLayout 	= findViewById(R.id.socketTypeLayout);
		final View socketTypeProgress 	= findViewById(R.id.socketTypeProgress);
		final TextView socketTypeTv 	= (TextView) findViewById(R.id.socketType);

		final View maxPowerLayout 		= findViewById(R.id.maxPowerLayout);
		final View maxPowerProgress 	= findViewById(R.id.maxPowerProgress);
		final TextView maxPowerTv 		= (TextView) findViewById(R.id.maxPower);
		
		// Lights with an enabled output, a ds id and a cloud login show the two tag rows disabled
		// with spinners until the tags arrive; other devices hide both rows.
		if (isLightDevice(device) && isDsDevice(device) && isCloudLogin() && isNotDisabled(device) && !device.isVdcDeviceWithActions()) {
			socketTypeLayout.setVisibility(View.VISIBLE);
			socketTypeLayout.setEnabled(false);
			socketTypeProgress.setVisibility(View.VISIBLE);
			socketTypeTv.setVisibility(View.INVISIBLE);

			maxPowerLayout.setVisibility(View.VISIBLE);
			maxPowerLayout.setEnabled(false);
			maxPowerProgress.setVisibility(View.VISIBLE);
			maxPowerTv.setVisibility(View.INVISIBLE);
		} else {
			socketTypeLayout.setVisibility(View.GONE);
			maxPowerLayout.setVisibility(View.GONE);
		}

		// The fetch runs in every case, because the footer and link buttons also use the tags. Its
		// result arrives as GetAllTagsReceivedEvent.
		TaggingService.getAllTags(device);
	}

	private void updateSocketType(DsDevice device) {
		final View socketTypeLayout = findViewById(R.id.socketTypeLayout);
		// The row is hidden first and shown again below only when all conditions hold.
		socketTypeLayout.setVisibility(View.GONE);

		// Unlike updateTags, this check does not test isNotDisabled, so socketType is still
		// resolved for a disabled output; only the row's visibility depends on it.
		if (isLightDevice(device) && isDsDevice(device) && isCloudLogin() && !device.isVdcDeviceWithActions()) {
			final TextView socketTypeTv 	= (TextView) findViewById(R.id.socketType);
			final View socketTypeProgress 	= findViewById(R.id.socketTypeProgress);

			socketTypeTv.setVisibility(View.VISIBLE);
			socketTypeProgress.setVisibility(View.GONE);
			socketTypeLayout.setEnabled(isCloudLogin());

			// OEM devices keep the value but lose the edit button; changeSocketTypeClick refuses
			// them as well.
			if (getDevice().isOemDevice()) {
				findViewById(R.id.socketTypeEditButton).setVisibility(View.GONE);
			}
			
			DsTag tag = getTag("SOCKET_TYPE");
			
			if (tag != null) {
				String value = tag.valueShortName;
				// Maps the tag's short name back to a SocketType; a value missing from
				// SOCKET_TYPES leaves socketType null and shows a dash.
				socketType = Mappings.findKey(TaggingMappings.SOCKET_TYPES, value);
				
				if (socketType == null) {
					socketTypeTv.setText(R.string.dash);
				} else {
					socketTypeTv.setText(value);
				}
			} else {
				socketType = null;
				socketTypeTv.setText(R.string.dash);
			}
			
			if (isNotDisabled(device)) {
				socketTypeLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateMaxPower(DsDevice device) {
		final View maxPowerLayout 		= findViewById(R.id.maxPowerLayout);
		// The row is hidden first and shown again below only when all conditions hold.
		maxPowerLayout.setVisibility(View.GONE);

		if (isLightDevice(device) && isDsDevice(device) && isCloudLogin() && !device.isVdcDeviceWithActions()) {
			final TextView maxPowerTv 		= (TextView) findViewById(R.id.maxPower);
			final View maxPowerProgress 	= findViewById(R.id.maxPowerProgress);

			maxPowerTv.setVisibility(View.VISIBLE);
			maxPowerProgress.setVisibility(View.GONE);
			maxPowerLayout.setEnabled(isCloudLogin());
			
			if (getDevice().isOemDevice()) {
				findViewById(R.id.maxPowerEditButton).setVisibility(View.GONE);
			}

			DsTag tag = getTag("MAX_POWER");
			if (tag != null) {
				// Ints.tryParse returns null for text that is not an integer. Example: "60" shows
				// 60 in the watts pattern; "0" shows a dash but keeps maxPower at 0, which then
				// prefills the edit dialog.
				maxPower = Ints.tryParse(tag.value);
				
				if (maxPower != null && maxPower > 0) {
					maxPowerTv.setText(getString(R.string.watts_pattern, "" + maxPower));
				} else {
					maxPowerTv.setText(getString(R.string.watts_pattern, getString(R.string.dash)));
				}
			} else {
				maxPower = null;
				maxPowerTv.setText(getString(R.string.watts_pattern, getString(R.string.dash)));
			}
			
			if (isNotDisabled(device)) {
				maxPowerLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateMeterReading(DsDevice device) {
		// The holder keeps the running task and is stored as the view's tag, so cancelValueLoading
		// can find and cancel it by view id.
		@SuppressWarnings("rawtypes")
		Holder<Integer> holder = new Holder();

		final TextView view = (TextView) findViewById(R.id.meterReading);
		final View progress = findViewById(R.id.meterReadingProgress);
		final View container = findViewById(R.id.meterReadingLayout);

		if (device.isVdcDeviceWithActions()) {
			container.setVisibility(View.GONE);
		} else {
			// If the layout has no meter-reading view, nothing is started or recorded.
			if (view != null) {
				container.setVisibility(View.VISIBLE);

				holder.initializer = new MeteringViewUpdater(this, device, view, progress);
				holder.initializer.execute();

				view.setTag(holder);
				// The id goes into a static list shared by all instances, which cancelValueLoading
				// walks on back.
				Holder.itemsToCancel.add(R.id.meterReading);
			}
		}
	}

	private void updateConsumption(DsDevice device) {
		@SuppressWarnings("rawtypes")
		Holder<Integer> holder = new Holder();

		final TextView view = (TextView) findViewById(R.id.consumption);
		final View progress = findViewById(R.id.consumptionProgress);
		final View container = findViewById(R.id.consumptionLayout);

		if (device.isVdcDeviceWithActions()) {
			container.setVisibility(View.GONE);
		} else {
			if (view != null) {
				container.setVisibility(View.VISIBLE);

				// Same pattern as the meter reading: the task fills the consumption view and hides
				// its progress when done.
				holder.initializer = new ConsumptionViewUpdater(this, device, view, progress);
				holder.initializer.execute();

				view.setTag(holder);
				Holder.itemsToCancel.add(R.id.consumption);
			}
		}
	}

	/**
	 * Picks how the current value is loaded: vdc devices with actions read their states, group 2
	 * uses the shade updater, and all other groups use the dimming updater.
	 */
	private void updateDeviceValue(DsDevice device) {
		final TextView deviceValueLabel = ((TextView)findViewById(R.id.deviceValueLabel));
		final TextView deviceValue = (TextView) findViewById(R.id.deviceValue);
		final TextView vdcStateValue = (TextView) findViewById(R.id.vdcStateValue);
		final View progress = findViewById(R.id.deviceValueProgress);
		final View deviceValueNextButton = findViewById(R.id.deviceValueNextButton);

		deviceValueLabel.setText(R.string.device_value);

		if (deviceValue != null) {
			if (device.isVdcDeviceWithActions()) {
				deviceValue.setVisibility(View.GONE);
				readVdcDeviceStates(device, deviceValueLabel, vdcStateValue, progress, deviceValueNextButton);
			} else if (device.get_groupNumber() == 2) { //shading group
				Holder<Integer> holder = new Holder();
				holder.initializer = new ShadeViewUpdater(this, device, deviceValue, progress);
				holder.initializer.execute();
				deviceValue.setTag(holder);
			} else {
				Holder<Integer> holder = new Holder();
				holder.initializer = new DimmingViewUpdater(this, device, deviceValue, progress);
				holder.initializer.execute();
				deviceValue.setTag(holder);
			}

			// In the vdc branch the holder sits on vdcStateValue rather than deviceValue, so this
			// id finds no holder there and cancelValueLoading skips it.
			Holder.itemsToCancel.add(R.id.deviceValue);
		}
	}

	private void readVdcDeviceStates(DsDevice device, TextView deviceValueLabel, TextView deviceValue, View progress, View deviceValueNextButton) {
		// The updater receives the whole value row plus its label, value, progress and next-button
		// views; the holder is stored on the value view it fills.
		final  Holder<Map<String,String>> holder = new Holder();
		holder.initializer = new DeviceStateViewUpdater(this, device, findViewById(R.id.deviceValueLayout), deviceValueLabel, deviceValue, progress, deviceValueNextButton);
		holder.initializer.execute();
		deviceValue.setTag(holder);
	}

	private void updateRoomName(DsRoom room) {
		final TextView roomTv = (TextView) findViewById(R.id.roomName);
		roomTv.setText(room.get_name());
	}

	private void updateOuputMode(DsDevice device) {
		// The row is shown only for group 1 devices with output modes that are not vdc devices
		// with actions.
		if (device.get_groupNumber() == 1 && hasOutputModes(device) && !device.isVdcDeviceWithActions()) {
			findViewById(R.id.outputModeLayout).setVisibility(View.VISIBLE);
			setOutputModeLabel(device.get_outputMode());

			if (!device.canModifyOutputMode()) {
				// INVISIBLE keeps the row's layout while hiding a change button the device does
				// not allow.
				findViewById(R.id.outputModeChangeButton).setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateDeviceName(String newDeviceName) {
		// Updates the cached name, the name row and the title, which gets a fixed "4. " prefix.
		deviceName = newDeviceName;
		TextView deviceTv = (TextView) findViewById(R.id.deviceName);
		deviceTv.setText(newDeviceName);

		TextView titleTv = (TextView) findViewById(R.id.titleTextView);
		titleTv.setText("4. " + newDeviceName);
	}

	private void updateDeviceId(DsDevice device) {
		TextView deviceIdTv = (TextView) findViewById(R.id.deviceId);
		final View containter = findViewById(R.id.deviceIdLayout);
		// vdc devices with actions hide the id row; others show their display id.
		if (device.isVdcDeviceWithActions()) {
			containter.setVisibility(View.GONE);
		} else {
			containter.setVisibility(View.VISIBLE);
			deviceIdTv.setText(device.get_displayId());
		}
	}

	private void updateMeterName(DsDevice device) {
		findViewById(R.id.meterText).setVisibility(device.isVdcDeviceWithActions() ? View.GONE : View.VISIBLE);
		String meterName = getString(R.string.not_available);

		// Checks every cached meter and matches on dsid or on dsuid; if several match, the last
		// one wins, and if none match, the not-available text stays.
		for (DsMeter meter : MetersCache.get_meters(true)) {
			if (meter.get_dsid().equals(device.get_dsmId()) || meter.get_dsuid().equals(device.get_dsmUid())) {
				meterName = meter.get_name();
			}
		}

		final TextView meterNameTv = (TextView) findViewById(R.id.meterText);
		meterNameTv.setText(getString(R.string.meter) + " " + meterName);
	}

	/**
	 * Update the background colors of the container.
	 * 
	 */
	private void updateEntryBackgrounds() {
		// Rows are striped starting at child index 1, so the first child keeps its own background,
		// and only visible rows take a colour. Example: visible children 1, 3 and 4 become grey,
		// white and grey.
		boolean toggle = false;
		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.list);

		for (int i = 1; i < viewGroup.getChildCount(); i++) {
			View entry = viewGroup.getChildAt(i);
			
			if (entry != null && entry.getVisibility() == View.VISIBLE) {
				if (toggle) {
					entry.setBackgroundResource(R.drawable.conf_list_white);
				} else {
					entry.setBackgroundResource(R.drawable.conf_list_grey);
				}

				if (toggle) {
					toggle = false;
				} else {
					toggle = true;
				}
			}
		}
	}

	public void onPause() {
		super.onPause();
		// Paired with register in onResume, so no event handler runs while the activity is paused.
		App.eventBus.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Devices Details");
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is set only after a change; otherwise the caller gets the default result.
		if (hasChanged) {
			setResult(RESULT_OK);
		}

		// Background value loaders are cancelled before finishing so they stop updating views of a
		// closed screen.
		cancelValueLoading();
		finish();
	}

	private void cancelValueLoading() {
		for (int viewId : Holder.itemsToCancel) {
			View view = findViewById(viewId);
			if (view != null) {
				@SuppressWarnings("rawtypes")
				Holder holder = (Holder<?>) view.getTag();
				if (holder != null) {
					// cancel(true) also interrupts the task's thread if it is already running.
					holder.initializer.cancel(true);
				}
			}
		}
	}

	public void goBackClick(View V) {
		onBackPressed();
	}

	public void blinkDeviceClick(View V) {
		DsDevice device = getDevice();
		DssService.blinkDevice(getApplicationContext(), device);
	}

	public void assignRoomClick(View V) {
		final Intent myIntent = new Intent(this, DeviceSettingsAssignRoom.class);
		// The child activity uses its own extra keys, not the EXTRA_ constants of this class.
		myIntent.putExtra("com.galterel.deviceId", deviceId);
		myIntent.putExtra("com.galterel.roomNumber", roomId);

		startActivityForResult(myIntent, REQUEST_ROOM_ASSIGNMENT);
	}

	/**
	 * Builds a one-field dialog prefilled with the current name and the cursor at the end; the OK
	 * result arrives as DeviceRenamedEvent.
	 */
	public void changeDeviceNameClick(View V) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.edit_name);

		final LinearLayout dialogLayout = new LinearLayout(this);

		final EditText inputName = new EditText(this);
		inputName.setText(deviceName);
		inputName.setSelection(inputName.getText().length());

		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(inputName);

		alert.setView(dialogLayout);

		alert.setPositiveButton(
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						App.hideIME(inputName);

						// The new name is only trimmed before sending; an empty result is sent as
						// it is.
						String tempNewDeviceName = inputName.getText().toString().trim();
						Log.i("specificDevice", "changing device " + deviceName + " to name: " + tempNewDeviceName);

						DsDevice device = getDevice();
						DssService.changeDeviceName(getApplicationContext(), device, tempNewDeviceName);
					}
				});
		alert.setNegativeButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	public void changeOutputModeClick(View V) {
		if (getDevice().canModifyOutputMode()) {
			final Intent myIntent = new Intent(this, DeviceSettingsChangeOutputMode.class);
			myIntent.putExtra("com.galterel.deviceId", deviceId);
			myIntent.putExtra("com.galterel.roomNumber", roomId);
			startActivityForResult(myIntent, REQUEST_CHANGE_OUTPUT_MODE);
		}
	}
	
	public void changeMaxPowerClick(View v) {
		// OEM devices cannot edit max power; the click does nothing for them.
		if (!getDevice().isOemDevice()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.edit_max_power);

			final LinearLayout dialogLayout = new LinearLayout(this);

			final EditText inputName = new EditText(this);
			// A null maxPower prefills an empty field.
			inputName.setText("" + (maxPower != null ? maxPower : ""));
			inputName.setSelection(inputName.getText().length());

			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.addView(inputName);

			alert.setView(dialogLayout);

			alert.setPositiveButton(
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							App.hideIME(inputName);

							String tempNewMaxPower = inputName.getText().toString().trim();
							Log.i("specificDevice", "changing max power to: " + tempNewMaxPower);

							DsDevice device = getDevice();
							// Empty input deletes the MAX_POWER tag, passing the currently known
							// tag; any other text is sent unchanged as the new value, and a
							// successful set comes back as SetTagMaxPowerEvent.
							if (Strings.isNullOrEmpty(tempNewMaxPower)) {
								TaggingService.deleteTagMaxPower(device, getTag("MAX_POWER"));
							} else {
								TaggingService.setTagMaxPower(tempNewMaxPower, device);
							}
						}
					});
			alert.setNegativeButton(
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

			alert.show();
		}
	}

	public void changeSocketTypeClick(View v) {
		if (!getDevice().isOemDevice()) {
			final Intent intent = new Intent(this, DeviceSettingsChangeSocketType.class);

			intent.putExtra("com.galterel.deviceId", deviceId);
			intent.putExtra("com.galterel.roomNumber", roomId);
			// Both extras may be null when no socket type tag is known; the child's OK result
			// triggers a tag re-fetch.
			intent.putExtra("com.galterel.socketType", socketType);
			intent.putExtra("com.galterel.tag", getTag("SOCKET_TYPE"));

			startActivityForResult(intent, REQUEST_CHANGE_SOCKET_TYPE);
		}
	}

	public void deviceInfoClick(View v) {
		DsTag tag = getTag("INFO_PAGE_URL");
		
		// Without the tag the click does nothing; with it, the URL opens in an external viewer
		// that stays out of the back stack.
		if (tag != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag.value));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			
			GAHelper.sendTaggingButtonClicked("device_info");
		}
	}

	public void serviceInfoClick(View v) {
		DsTag tag = getTag("SERVICE_PAGE_URL");
		
		if (tag != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag.value));
	
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			
			GAHelper.sendTaggingButtonClicked("service_info");
		}
	}

	public void deviceSettingsClick(View v) {
		final boolean isCloudLogin = isCloudLogin();
		// The configuration page needs a cloud login; without one only a toast is shown.
		if (!isCloudLogin) {
			Toast.makeText(getApplication(), R.string.device_setting_warning_cloud_connection, Toast.LENGTH_SHORT).show();
		} else {
			final DsDevice device = getDevice();
			final String configLink = device.get_configLink();
			if (configLink == null) {
				Log.e(TAG, "config link is null.");
			} else {
				final String feedName = retrieveFeedName();
				// The OEM EAN is used when present and not "0"; otherwise the GTIN. Example:
				// oemEan "0" sends the device's GTIN.
				final String gtin = (device.get_oemEan() != null && !device.get_oemEan().equals("0")) ? device.get_oemEan() : device.get_gtin();
				// Language and country joined with an underscore, for example "de_CH".
				final String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

				final Uri configUri = Uri.parse(configLink).buildUpon().appendQueryParameter("dsuid", device.get_dsuid()).appendQueryParameter("gtin", gtin)
						.appendQueryParameter("lang", lang).appendQueryParameter("token", Connection.getActiveConnectionData().getVdcToken())
						.appendQueryParameter("feed", feedName).appendQueryParameter("context", "overview").appendQueryParameter("AppName", "HomeControl")
						.appendQueryParameter("deviceType", "phone").build();
				// the full uri carries the access token, so only the base link is logged
				Log.v(TAG, configLink);

				Intent intent = new Intent(Intent.ACTION_VIEW, configUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				startActivity(intent);
				GAHelper.sendTaggingButtonClicked("device_settings");
			}
		}
	}

	/**
	 * Finds the active cloud URL in debug_cloud_urls and takes the resource id at the same index
	 * in debug_cloud_names; both arrays must stay index-aligned. Example: a match at an index
	 * whose name is debug_cloud_name_beta gives "fieldtest".
	 */
	private String retrieveFeedName() {
		String cloudUrl = Connection.getActiveConnectionData().getCloudUrl();

		int resIdFallbackProduction = this.getResources().getIdentifier("cloud_name_production", "string", this.getPackageName()); // - Fallback is production.

		TypedArray cloudUrls = getResources().obtainTypedArray(R.array.debug_cloud_urls);
		int feedResId = resIdFallbackProduction;
		for (int i=0;i<cloudUrls.length();i++) {
			CharSequence urlCandidate = cloudUrls.getText(i);
			if (urlCandidate.equals(cloudUrl)) {
				TypedArray feedNames = getResources().obtainTypedArray(R.array.debug_cloud_names);
				feedResId = feedNames.getResourceId(i, resIdFallbackProduction);
				feedNames.recycle();
				break;
			}
		}
		cloudUrls.recycle();
		String feedName = "";
		// No match, or a matched name other than alpha, beta or dev, gives an empty feed name.
		if (feedResId==resIdFallbackProduction) {
			feedName = "";
		} else if (feedResId== this.getResources().getIdentifier("debug_cloud_name_alpha", "string", this.getPackageName())) {
			feedName = "test";
		} else if (feedResId== this.getResources().getIdentifier("debug_cloud_name_beta", "string", this.getPackageName())) {
			feedName = "fieldtest";
		} else if (feedResId== this.getResources().getIdentifier("debug_cloud_name_dev", "string", this.getPackageName())) {
			feedName = "dev";
		}
		return feedName;
	}

	public void illuminantCheckClick(View v) {
		startIlluminantCheck(false);
		GAHelper.sendTaggingButtonClicked("illuminant_check");
	}
	
	public void transferDimmingCurveClick(View v) {
		startIlluminantCheck(true);
		GAHelper.sendTaggingButtonClicked("transfer_dimming_curve");
	}

    /**
     * Both flows start the same product-barcode scan and differ only in prompt and request code,
     * which onActivityResult uses to choose the dialog mode.
     */
    private void startIlluminantCheck(boolean isTransferDimmingCurveDialog) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
		
		if (isTransferDimmingCurveDialog) {
			intent.putExtra("PROMPT_MESSAGE", getString(R.string.transfer_dimming_curve_explained));
			startActivityForResult(intent, REQUEST_TRANSFER_DIMMING_CURVE);
		} else {
			intent.putExtra("PROMPT_MESSAGE", getString(R.string.illuminant_check));
			startActivityForResult(intent, REQUEST_CHECK_ILLUMINANT);
		}
    }
    
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results other than RESULT_OK are ignored in every case.
		switch (requestCode) {
			case REQUEST_ROOM_ASSIGNMENT:	
				if (resultCode == RESULT_OK) {
					hasChanged = true;
					// The old room must be read before roomId is replaced, so the device can be
					// moved from the old room's list to the new one in the store.
					DsRoom oldRoom = RoomsStore.get_room_by_id(roomId);
					roomId = data.getIntExtra(EXTRA_ROOM_ID, roomId);
					DsRoom room = RoomsStore.get_room_by_id(roomId);
					updateRoomName(room);

					DsDevice device = oldRoom.get_device_by_id(deviceId);
					oldRoom.get_devices().remove(device);
					room.get_devices().add(device);
				}
				break;
			case REQUEST_CHANGE_OUTPUT_MODE:
				if (resultCode == RESULT_OK) {
					hasChanged = true;
					// Label, store and dependent rows are all updated, since footer and tag rows
					// depend on the output mode.
					OutputMode newMode = (OutputMode) data.getSerializableExtra("com.galterel.outputMode");
					setOutputModeLabel(newMode);
					
					DsDevice device = getDevice();
					device.set_outputMode(newMode);
					reloadFields();
				}
				break;
			case REQUEST_CHANGE_SOCKET_TYPE:
				if (resultCode == RESULT_OK) {
					hasChanged = true;
					// Tag values are not kept locally, so they are fetched again to show the new
					// socket type.
					updateTags(getDevice());
				}
				break;
			case REQUEST_CHECK_ILLUMINANT:	
				if (resultCode == RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");
					String format = data.getStringExtra("SCAN_RESULT_FORMAT");

					Log.d(TAG, "scanned ean: format: " + format + ", content: " + contents);
					
					
					// The scanned contents are used as the EAN for the check; the format is only
					// logged.
					startCheckIlluminantDialog(deviceId, contents, false);
					GAHelper.sendBarcodeScanned();
				}
				break;
				
			case REQUEST_TRANSFER_DIMMING_CURVE:	
				if (resultCode == RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");
					String format = data.getStringExtra("SCAN_RESULT_FORMAT");

					Log.d(TAG, "scanned ean: format: " + format + ", content: " + contents);
					
					startCheckIlluminantDialog(deviceId, contents, true);
				}
				break;
		}
	}

	private void setOutputModeLabel(OutputMode newMode) {
		TextView outputModeTv = (TextView) findViewById(R.id.outputMode);
		// A null mode leaves the label unchanged. Two specific GTINs in dimmable mode get the
		// trailing-edge label, and all four switched variants share the label of SWITCHED.
		if (newMode != null) {
			if (newMode == OutputMode.DIMMABLE && (JSONConstants.Gtins.GE_TKM300.equals(RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId).get_gtin()) || JSONConstants.Gtins.GE_KM300.equals(RoomsStore.get_room_by_id(roomId).get_device_by_id(deviceId).get_gtin()))) {
				outputModeTv.setText(R.string.output_mode_dimmed_trailing_edge);
			} else 	if (newMode == OutputMode.SWITCHED_SINGLE_POLARITY
							|| newMode == OutputMode.SWITCHED_DOUBLE_POLARITY
								|| newMode == OutputMode.SWITCH_TWO_STEP
									|| newMode == OutputMode.SWITCH_THREE_STEP) {
				outputModeTv.setText(DssMappings.OUTPUT_MODES_TO_NAME_RES.get(OutputMode.SWITCHED));
			} else {
				outputModeTv.setText(DssMappings.OUTPUT_MODES_TO_NAME_RES.get(newMode));
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void startCheckIlluminantDialog(final String deviceId, final String ean, final boolean isTransferDimmingCurveDialog) {
		final DsDevice device = getDevice();
				
		View view = LayoutInflater.from(this).inflate(R.layout.settings_device_details_scanning_ean, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_device_check_illuminant_title);
		builder.setView(view);
		builder.setCancelable(false);
		
		// Scan again restarts the scan in the same mode and closes this dialog; a new dialog
		// replaces the field when the next scan returns.
		builder.setPositiveButton(R.string.settings_device_details_button_scan_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startIlluminantCheck(isTransferDimmingCurveDialog);
				dialog.dismiss();
			}
		});
		
		builder.setNeutralButton(R.string.settings_device_details_button_transfer_dimming_curve, null); // click listener is set after show
		
		dialog = builder.create();
		
		// The dialog must be shown before getButton and findViewById return its views.
		dialog.show();
		
		final View progress = dialog.findViewById(R.id.check_result_progress);
		final View indicator = dialog.findViewById(R.id.check_result_indicator);
		final TextView message = (TextView) dialog.findViewById(R.id.ean_message);
		final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		
		progress.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.INVISIBLE);
		
		// A listener on the button view, unlike a builder listener, does not close the dialog, so
		// it stays open to show transfer progress.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling is blocked during the transfer; TransferingDimmingCurveFinishedEvent
				// re-enables it and shows the result.
				dialog.setCancelable(false);
				DimWizardService.transferDimmingCurve(device, ean);
				
				progress.setVisibility(View.VISIBLE);
				indicator.setVisibility(View.INVISIBLE);
				
				dialog.setTitle(R.string.settings_device_details_initializing_dimming_curve_transfer_title);
				message.setText(R.string.settings_device_details_initializing_dimming_curve_transfer_message);
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		message.setText(R.string.settings_device_details_searching);
		// The transfer button stays hidden until a check result allows it.
		neutralButton.setVisibility(Button.GONE);
		// The result comes back as CheckIlluminantResultEvent, carrying the transfer flag used to
		// decide on the transfer button.
		MaterialMasterService.checkIlluminant(device, ean, isTransferDimmingCurveDialog);
	}

	@Subscribe
	public void onEvent(final CheckIlluminantResultEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				final TextView message = (TextView) dialog.findViewById(R.id.ean_message);
				final View progress = dialog.findViewById(R.id.check_result_progress);
				final ImageView indicator = (ImageView) dialog.findViewById(R.id.check_result_indicator);
				
				if (event.isSuccess()) {
					// Maps the check result to title and message; an unknown value leaves the
					// searching text in place.
					if ("fits".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_ok_title);
						message.setText(R.string.settings_deivce_details_illuminant_ok_message);
					} else if ("no_fit_socket_type_no_match".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_fail_wrong_socket_title);
						message.setText(R.string.settings_deivce_details_illuminant_fail_wrong_socket_message);
					} else if ("no_fit_max_power_no_match".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_fail_wrong_power_title);
						message.setText(R.string.settings_deivce_details_illuminant_fail_wrong_power_message);
					} else if ("no_fit_socket_type_max_power".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_fail_wrong_power_title);
						message.setText(R.string.settings_deivce_details_illuminant_fail_wrong_power_message);
					} else if ("no_check_missing_device_data".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_device_not_found_title);
						message.setText(R.string.settings_deivce_details_illuminant_device_not_found_message);
					} else if ("no_check_missing_illuminant_data".equals(event.fittingCheckResult)) {
						dialog.setTitle(R.string.settings_deivce_details_illuminant_illuminant_not_found_title);
						message.setText(R.string.settings_deivce_details_illuminant_illuminant_not_found_message);
                    }
					
					// With no dimming result, the indicator image and the transfer button keep
					// their previous state.
					if (event.illuminantDimmingResult != null) {
						
						// Transfer is offered only in the transfer flow, when the illuminant fits
						// and its dimming rating is Green or Yellow.
						if (event.isTransferDimmingCurveDialog && "fits".equals(event.fittingCheckResult) && ("Green".equals(event.illuminantDimmingResult) || "Yellow".equals(event.illuminantDimmingResult))) {
							neutralButton.setVisibility(Button.VISIBLE);
						} else {
							neutralButton.setVisibility(Button.GONE);
						}
						
						if ("Green".equals(event.illuminantDimmingResult)) {
							indicator.setImageResource(R.drawable.check_ok);
						} else if ("Yellow".equals(event.illuminantDimmingResult)) {
							indicator.setImageResource(R.drawable.check_notok);
						} else if ("Red".equals(event.illuminantDimmingResult)) {
							indicator.setImageResource(R.drawable.check_fail);
						} else {
							// Any rating other than Green or Yellow shows the fail icon.
							indicator.setImageResource(R.drawable.check_fail);
						}
					}
				} else {
					dialog.setTitle(R.string.settings_deivce_details_illuminant_general_error_title);
					message.setText(R.string.settings_deivce_details_illuminant_general_error_message);
					indicator.setImageResource(R.drawable.check_fail);
				}
				progress.setVisibility(View.INVISIBLE);
				indicator.setVisibility(View.VISIBLE);
				
				// The result is final, so the dialog can be dismissed again.
				dialog.setCancelable(true);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public void deviceValueClick(View v) {
		Object tag = v.getTag();
		// Only a HashMap tag opens the states screen; a null tag, a Holder or any other tag does
		// nothing.
		if (tag != null && tag instanceof HashMap) {
			Map<String, String> states = (Map<String, String>)tag;
			startActivity(DeviceSettingsVdcDeviceStates.getCallingIntent(this, states));
		}
	}

	public void setTags(List<DsTag> newTags) {
		// Clears the map first, so tags missing from the new fetch disappear; a null list leaves
		// it empty, and for a duplicate short name the last tag wins.
		tags.clear();
		
		if (newTags != null) {
			for (DsTag tag : newTags) {
				tags.put(tag.propertyShortName, tag);
			}
		}
	}
	
	public DsTag getTag(String key) {
		return tags.get(key);
	}
	
	public boolean hasTag(String key) {
		return tags.get(key) != null;
	}
	
	/**
	 * initializer is the running loader for one view; itemsToCancel is static, so the ids are
	 * shared by every instance of this activity.
	 */
	static class Holder<V> {
		static final List<Integer> itemsToCancel = Lists.newArrayList();
		AsyncTask<Void, Void, V> initializer;
	}
}
