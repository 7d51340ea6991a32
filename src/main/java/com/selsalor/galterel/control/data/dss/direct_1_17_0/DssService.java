/*
 * Wraps the server's /json API, plus one cloud article-data lookup, in static methods that send a
 * CommandBuilder request and fold the reply into shared stores (RoomsStore, MetersCache,
 * ConsumptionCache, UserDefinedActionsCache, OutputChannelHsvColorStore) and into events sent
 * through DsServiceHelper.signal. Most public methods call a private overload with retry true. In
 * that overload a non-succeeded reply refreshes the session synchronously and repeats the call
 * once with retry false, and a second failure signals the event with ERROR_SERVER. The ...Sync
 * getters block on sendCommandAuthenticated and return -1, zeros or an empty map when no value
 * arrives. updateRooms stores the parsed rooms first, then starts three follow-up queries that
 * read those rooms, tracking every request under one correlation id.
 */
package com.selsalor.galterel.control.data.dss.direct_1_17_0;

import android.content.Context;
import android.util.Log;

import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.ConsumptionCache;
import com.selsalor.galterel.control.data.config.app.MetersCache;
import com.selsalor.galterel.control.data.config.app.OutputChannelHsvColorStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.config.app.UserDefinedActionsCache;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.connection.exception.NeedsSessionRefreshException;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.DssMappings;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.json.JSONConstants;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.data.helper.Mappings;
import com.selsalor.galterel.control.domain.BusMemberType;
import com.selsalor.galterel.control.domain.Capability;
import com.selsalor.galterel.control.domain.LoginResult;
import com.selsalor.galterel.control.domain.OutputMode;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsMeter;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;
import com.selsalor.galterel.control.dto.DsVdcAction;
import com.selsalor.galterel.control.dto.VdcStateDescription;
import com.selsalor.galterel.control.events.ActivitiesChangedEvent;
import com.selsalor.galterel.control.events.AllMetersConsumptionsChangedEvent;
import com.selsalor.galterel.control.events.ConsumptionChangedEvent;
import com.selsalor.galterel.control.events.DeviceBlinkEvent;
import com.selsalor.galterel.control.events.DeviceReasignedEvent;
import com.selsalor.galterel.control.events.DeviceRenamedEvent;
import com.selsalor.galterel.control.events.DeviceStateChangedEvent;
import com.selsalor.galterel.control.events.DeviceValueChangedEvent;
import com.selsalor.galterel.control.events.GotUserDefinedActionsEvent;
import com.selsalor.galterel.control.events.MeterChangedEvent;
import com.selsalor.galterel.control.events.MeterRenamedEvent;
import com.selsalor.galterel.control.events.OutputModeChangedEvent;
import com.selsalor.galterel.control.events.RoomRenamedEvent;
import com.selsalor.galterel.control.events.RoomsChangedEvent;
import com.selsalor.galterel.control.events.SceneActivatedEvent;
import com.selsalor.galterel.control.events.SceneRenamedEvent;
import com.selsalor.galterel.control.events.SceneSavedEvent;
import com.selsalor.galterel.control.events.SpecificMeterChangedEvent;
import com.selsalor.galterel.control.ui.helper.SceneHelper;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields besides TAG and only static methods, so every piece of state a call changes lives
 * in the shared stores or in the DsDevice, DsRoom and DsMeter objects passed in or found there.
 */
public class DssService {

	private static final String TAG = DssService.class.getSimpleName();

	public static void callActivity(Context context, int roomId, int groupNumber, long sceneId, boolean force) {
		callActivity(context, roomId, groupNumber, sceneId, force, true);
	}

	/**
	 * Both request types share one callback, so the local last-called-scene bookkeeping and the
	 * SceneActivatedEvent follow either of them. retry is false only on the single repeat after a
	 * session refresh, which stops the recursion at depth two.
	 */
	private static void callActivity(final Context context, final int roomId, final int groupNumber, final long sceneId, final boolean force, final boolean retry) {
		CommandBuilder callSceneCommand;

		// Ids from 1024 upwards go out as a named event carrying only the id, with no room, group
		// or force in the request; smaller ids call the scene on the zone. Example: sceneId 1030
		// builds /json/event/raise, while sceneId 5 in room 3, group 1 builds /json/zone/callScene
		// with id 3, groupID 1, sceneNumber 5.
		if (sceneId >= 1024) {
			callSceneCommand = new CommandBuilder("/json/event/raise")
					.addParameter("name", "highlevelevent")
					.addParameter("parameter=id", sceneId);
		}
		else {
			callSceneCommand = new CommandBuilder("/json/zone/callScene")
					.addParameter("id", roomId)
					.addParameter("groupID", groupNumber)
					.addParameter("sceneNumber", sceneId)
					.addParameter("force", force);
		}

		Connection.getConnectionService().sendAndParseDirectPostCommand(callSceneCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					// The local copy is updated only after the server confirms. If the store holds
					// no rooms, nothing is recorded, but the event is still signalled.
					List<DsRoom> rooms = RoomsStore.get_roomsSorted(false);
					if (rooms != null) {
						// Scene ids 11 and 12 are never stored as the last called scene. Any other
						// id is recorded for groupNumber on every stored room whose id equals
						// roomId. Example: sceneId 5, roomId 3, group 1 sets room 3's group 1
						// entry to 5, while sceneId 11 leaves it as it was.
						if (sceneId != 11 && sceneId != 12) {
							for (DsRoom room : rooms) {
								if (room.get_id() == roomId) {
									room.set_lastCalledScene(groupNumber, sceneId);
								}
							}
						}

						// entire apartment - special treatment for scene 72
						if (roomId == 0 && sceneId == 72) {
							// Unlike the branch above, this writes groups 1, 2 and 3 of every
							// stored room, whichever group the call named.
							for (DsRoom room : rooms) {
								room.set_lastCalledScene(1, sceneId);
								room.set_lastCalledScene(2, sceneId);
								room.set_lastCalledScene(3, sceneId);
							}
						}
					}
					// Signalled after the room objects are updated, so a listener that reads
					// RoomsStore finds the new last-called scene.
					DsServiceHelper.signal(new SceneActivatedEvent());
					Log.i(TAG, "Scene number " + sceneId + ", groupID " + groupNumber + " called on " +
							"roomId " + roomId + " forced: " + force);
				}
				else {
					// The session refresh runs synchronously inside the reply callback, and the
					// call is repeated with retry false only when the refresh returns
					// LOGIN_RESULT_OK. Trace: the first reply fails, the refresh succeeds, the
					// repeat fails again, and the repeat (now with retry false) signals
					// ERROR_SERVER. Listeners therefore get one event, not two.
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						callActivity(context, roomId, groupNumber, sceneId, force, false);
					}
					else {
						Log.e(TAG, "Could not refresh Session token");
						// ERROR_SERVER is the value every method here signals when a non-succeeded
						// reply cannot be retried after a session refresh.
						DsServiceHelper.signal(new SceneActivatedEvent(JSONCallbackBase.ERROR_SERVER));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				// Transport failures are never retried; the connection layer's error code is
				// handed to listeners as is.
				DsServiceHelper.signal(new SceneActivatedEvent(errorCode));
				Log.e(TAG, "Scene number " + sceneId + " on roomId " + roomId + " not called, " +
						"connection problem: " + errorMessage);
			}
		});
	}

	public static void turnOnDevice(Context context, final int roomId, final DsDevice device) {
		turnOnDevice(context, roomId, device, true);
	}

	/**
	 * The device is identified by dSUID when it has one, else by dSID, through addDeviceIdParam.
	 */
	private static void turnOnDevice(final Context context, final int roomId, final DsDevice device, final boolean retry) {
		CommandBuilder turnOnCommand = new CommandBuilder("/json/device/turnOn");
		addDeviceIdParam(turnOnCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(turnOnCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					// The cached device is marked on only after success. It is looked up again by
					// roomId and id, so a device not found there is left alone while the event is
					// still signalled.
					setDeviceState(roomId, device.get_id(), true);
					DsServiceHelper.signal(new DeviceStateChangedEvent());
					Log.i(TAG, "Device " + device.get_id() + " turned on");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						// The same DsDevice is passed to the repeat, so the request is rebuilt
						// from its current ids.
						turnOnDevice(context, roomId, device, false);
					}
					else {
						DsServiceHelper.signal(new DeviceStateChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Device " + device.get_id() + " not turned on: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceStateChangedEvent(errorCode));
				Log.e(TAG, "Device " + device.get_id() + " not turned on, connection problem: " + errorMessage);
			}
		});
	}

	public static void blinkDevice(Context context, DsDevice device) {
		blinkDevice(context, device, true);
	}

	/**
	 * Changes no local state; the only outcome visible to the app is a DeviceBlinkEvent, with an
	 * error code on failure.
	 */
	private static void blinkDevice(final Context context, final DsDevice device, final boolean retry) {
		CommandBuilder blinkCommand = new CommandBuilder("/json/device/blink");
		addDeviceIdParam(blinkCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(blinkCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new DeviceBlinkEvent());
					Log.i(TAG, "Device " + device.get_id() + " blinked");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						blinkDevice(context, device, false);
					}
					else {
						DsServiceHelper.signal(new DeviceBlinkEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Device " + device.get_id() + " not blinked: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceBlinkEvent(errorCode));
				Log.e(TAG, "Device " + device.get_id() + " not blinked, connection problem: " + errorMessage);
			}
		});
	}

	// fire-and-forget
	public static void callSceneOnDevice(Context context, final DsDevice device, long sceneId) {
		callSceneOnDevice(context, device, sceneId, true);
	}

	/**
	 * No event is signalled on any path. Success is silent, a failed reply after the one retry is
	 * dropped without a log entry, and a transport failure is ignored.
	 */
	private static void callSceneOnDevice(final Context context, final DsDevice device, final long sceneId, final boolean retry) {
		CommandBuilder callSceneCommand = new CommandBuilder("/json/device/callScene").addParameter("sceneNumber", sceneId);
		addDeviceIdParam(callSceneCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(callSceneCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (!JSONCallbackBase.checkSucceededDirect(root)) {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						callSceneOnDevice(context, device, sceneId, false);
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				// no action
			}
		});

		// Logged right after the request is handed to the connection service, whatever the reply
		// turns out to be, so this line does not confirm that the scene ran.
		Log.i(TAG, "called scene " + sceneId + " on deviceId " + device.get_id());
	}

	public static void undoScene(Context context, int roomId, int groupNumber, long sceneId) {
		undoScene(context, roomId, groupNumber, sceneId, true);
	}

	/**
	 * Undoes the scene on the zone and group. The local last-called scene is cleared only when it
	 * still equals the undone scene.
	 */
	private static void undoScene(final Context context, final int roomId, final int groupNumber, final long sceneId, final boolean retry) {
		CommandBuilder undoCommand = new CommandBuilder("/json/zone/undoScene")
				.addParameter("id", roomId)
				.addParameter("groupID", groupNumber)
				.addParameter("sceneNumber", sceneId);

		Connection.getConnectionService().sendAndParseDirectPostCommand(undoCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					// Runs before the event so listeners see the cleared value;
					// setLastCalledSceneToUndefined decides whether anything is actually reset.
					setLastCalledSceneToUndefined(roomId, groupNumber, sceneId);
					DsServiceHelper.signal(new SceneActivatedEvent());
					Log.i(TAG, "Scene " + sceneId + " undone successfully");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						undoScene(context, roomId, groupNumber, sceneId, false);
					}
					else {
						DsServiceHelper.signal(new SceneActivatedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Scene " + sceneId + " not undone: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new SceneActivatedEvent());
				Log.e(TAG, "Scene " + sceneId + " not undone: " + errorMessage);
			}
		});
	}

	public static void turnOffDevice(Context context, final int roomId, final DsDevice device) {
		turnOffDevice(context, roomId, device, true);
	}

	/**
	 * Mirror of turnOnDevice, with the cached state set to false on success.
	 */
	private static void turnOffDevice(final Context context, final int roomId, final DsDevice device, final boolean retry) {
		CommandBuilder turnOffCommand = new CommandBuilder("/json/device/turnOff");
		addDeviceIdParam(turnOffCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(turnOffCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					setDeviceState(roomId, device.get_id(), false);
					DsServiceHelper.signal(new DeviceStateChangedEvent());
					Log.i(TAG, "Device " + device.get_id() + " turned off");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						turnOffDevice(context, roomId, device, false);
					}
					else {
						DsServiceHelper.signal(new DeviceStateChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Device " + device.get_id() + " not turned off: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceStateChangedEvent(errorCode));
				Log.e(TAG, "Device " + device.get_id() + " not turned off, connection problem: " + errorMessage);
			}
		});
	}

	/**
	 * Blocks the caller until the reply arrives and returns the value of sensor index 2, or -1
	 * when none could be read.
	 */
	public static int getDeviceConsumptionValueSync(DsDevice device) {
		return getSensorValueSync(device, 2, true);
	}

	/**
	 * Same as the consumption reader, but for sensor index 4.
	 */
	public static int getDeviceMeteringValueSync(DsDevice device) {
		return getSensorValueSync(device, 4, true);
	}

	/**
	 * Shared blocking reader that sends /json/device/getSensorValue and takes "sensorValue" from
	 * the result object.
	 */
	private static int getSensorValueSync(DsDevice device, int sensorIndex, boolean retry) {
		// -1 is the answer for every unusable outcome: an IOException, a failed reply without a
		// successful repeat, or a result without a "sensorValue" key.
		int result = -1;
		CommandBuilder getSensorValueCommand = new CommandBuilder("/json/device/getSensorValue").addParameter("sensorIndex", sensorIndex);
		addDeviceIdParam(getSensorValueCommand, device);

		// Starts empty so that the parsing below still runs after a caught exception, and the
		// success check then decides the result.
		String responseString = "";
		try {
			responseString = Connection.getConnectionService().sendCommandAuthenticated(getSensorValueCommand, null, true, false);
		}
		catch (IOException e) {
			Log.e(TAG, "Didn't get sensor value", e);
		}
		catch (NeedsSessionRefreshException e) {
			// The connection layer reports an expired session as NeedsSessionRefreshException.
			// When retry is allowed, the session is refreshed once and the call repeated with
			// retry false.
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getSensorValueSync(device, sensorIndex, false);
			}
			else {
				Log.e(TAG, "Didn't get sensor value", e.getCause());
			}
		}
		JSONObject root = DsServiceHelper.createJSONObject(responseString);

		// A reply counts only when checkSucceededDirect accepts it; otherwise a session refresh
		// and one repeat are tried while retry is true.
		if (JSONCallbackBase.checkSucceededDirect(root)) {
			result = DsServiceHelper.getInt(JSONCallbackBase.getResultDirect(root), "sensorValue", -1);
		}
		else {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getSensorValueSync(device, sensorIndex, false);
			}
		}

		return result;
	}

	/**
	 * Devices in group 2 are read at output offset 2 and all others at offset 0;
	 * setDeviceOutputValue picks its offset by the same rule. Example: a group 2 device reads
	 * offset 2, a group 1 device offset 0.
	 */
	public static int getDeviceOuputValueSync(DsDevice device) {
		int outputOffset = 0;
		if (device.get_groupNumber() == 2) {
			outputOffset = 2;
		}

		return getDeviceOuputValueSync(device, outputOffset, true);
	}

	/**
	 * Asks for the "angle" output type rather than an offset and passes retry false, so an expired
	 * session yields -1 without a refresh.
	 */
	public static int getShadeAngleSync(DsDevice device) {
		CommandBuilder getOutputValueCommand = new CommandBuilder("/json/device/getOutputValue").addParameter("type", "angle");
		addDeviceIdParam(getOutputValueCommand, device);
		return getDeviceOutputValueSync(getOutputValueCommand, false);
	}

	/**
	 * Builds the offset-based getOutputValue request, with the device id parameter added after the
	 * offset.
	 */
	private static int getDeviceOuputValueSync(DsDevice device, int outputOffset, boolean retry) {
		CommandBuilder getOutputValueCommand = new CommandBuilder("/json/device/getOutputValue").addParameter("offset", outputOffset);
		addDeviceIdParam(getOutputValueCommand, device);
		return getDeviceOutputValueSync(getOutputValueCommand, retry);
	}

	/**
	 * Same read as getShadeAngleSync but for the "currentOutputMode" type, also without a refresh.
	 * It returns the raw numeric mode, or -1, not an OutputMode.
	 */
	public static int getCurrentOutputModeSync(DsDevice device) {
		CommandBuilder getOutputValueCommand = new CommandBuilder("/json/device/getOutputValue").addParameter("type", "currentOutputMode");
		addDeviceIdParam(getOutputValueCommand, device);
		return getDeviceOutputValueSync(getOutputValueCommand, false);
	}

	/**
	 * Executes any prebuilt getOutputValue command and reads "value" from the result, giving -1
	 * when the key is absent or the request fails. The same CommandBuilder is resent on the
	 * repeat.
	 */
	private static int getDeviceOutputValueSync(CommandBuilder command, boolean retry) {
		int result = -1;
		String responseString = "";
		try {
			responseString = Connection.getConnectionService().sendCommandAuthenticated(command, null, true, false);
		}
		catch (IOException e) {
			Log.e(TAG, "Didn't get device output value", e);
		}
		catch (NeedsSessionRefreshException e) {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceOutputValueSync(command, false);
			}
			else {
				Log.e(TAG, "Didn't get device output value",e.getCause());
			}
		}
		JSONObject root = DsServiceHelper.createJSONObject(responseString);

		if (JSONCallbackBase.checkSucceededDirect(root)) {
			result = DsServiceHelper.getInt(JSONCallbackBase.getResultDirect(root), "value", -1);
		}
		else {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceOutputValueSync(command, false);
			}
		}

		return result;
	}

	/**
	 * Delegates sending, retry and events to changeDeviceValue; nothing in the local device is
	 * changed.
	 */
	public static void setDeviceOutputValue(DsDevice device, int value) {
		CommandBuilder setValueCommand = new CommandBuilder("/json/device/setOutputValue");
		// Group 1 devices get /json/device/setValue with just the value. Every other group uses
		// /json/device/setOutputValue with an offset: 2 for group 2, 0 otherwise. Example: a group
		// 2 device with value 128 sends setOutputValue value=128 offset=2.
		if (device.get_groupNumber() == 1) {
			setValueCommand = new CommandBuilder("/json/device/setValue").addParameter("value", value);
		}
		else {
			int outputOffset = 0;
			if (device.get_groupNumber() == 2) {
				outputOffset = 2;
			}
			setValueCommand = new CommandBuilder("/json/device/setOutputValue").addParameter("value", value).addParameter("offset", outputOffset);
		}
		addDeviceIdParam(setValueCommand, device);

		changeDeviceValue(setValueCommand, true);
	}

	/**
	 * Sets the slat angle of jalousie devices with product ids 3292 and 3302.
	 *
	 * @param device the jalousie device
	 * @param value the shade angle of the jalousie slats
	 */
	public static void setShadeAngle(DsDevice device, int value) {
		// Devices of other types are ignored without any event or log, so a caller waiting for
		// DeviceValueChangedEvent gets none.
		if (hasShadeAngle(device)) {
			// The slat angle is written at output offset 4, apart from the offsets 0 and 2 used
			// for the main output value.
			CommandBuilder setValueCommand = new CommandBuilder("/json/device/setOutputValue")
					.addParameter("value", value)
					.addParameter("offset", 4);
			addDeviceIdParam(setValueCommand, device);
			changeDeviceValue(setValueCommand, true);
		}
	}

	/**
	 * Compares the device type, which extractRooms fills from the structure's productID, against
	 * the two JSONConstants jalousie types.
	 */
	private static boolean hasShadeAngle(DsDevice device) {
		return 	   (device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_KL220)
				|| (device.get_type() == JSONConstants.DeviceTypes.JALOUSIE_GR_HKL230);
	}

	/**
	 * Shared sender for value writes. The repeat after a refresh resends the very same
	 * CommandBuilder, so the request is not rebuilt.
	 */
	private static void changeDeviceValue(final CommandBuilder request, final boolean retry) {
		Connection.getConnectionService().sendAndParseDirectPostCommand(request, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new DeviceValueChangedEvent());
					Log.i(TAG, "device value changed");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						changeDeviceValue(request, false);
					}
					else {
						DsServiceHelper.signal(new DeviceValueChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Couldn't set device value");
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceValueChangedEvent(errorCode));
				Log.e(TAG, "Couldn't set device value, connection problem: " + errorMessage);
			}
		});
	}

	public static void saveScene(final int roomId, final long sceneId, final int groupNumber) {
		saveScene(roomId, sceneId, groupNumber, true);
	}

	/**
	 * Argument order here is room, scene, group, unlike callActivity and undoScene, which take
	 * room, group, scene.
	 */
	private static void saveScene(final int roomId, final long sceneId, final int groupNumber, final boolean retry) {
		// Room 0 and group 0 are refused before any request. An error is logged with a fresh
		// IllegalArgumentException only for its stack trace; nothing is thrown and no
		// SceneSavedEvent is signalled.
		if (roomId == 0) {
			Log.e(TAG, "Tried to save scene in room 0. That's not allowed: " +  roomId + ", " + sceneId + ", " + groupNumber + ", " + retry, new IllegalArgumentException());
		}
		else if (groupNumber == 0) {
			Log.e(TAG, "Tried to save scene in group 0. That's not allowed: " +  roomId + ", " + sceneId + ", " + groupNumber + ", " + retry, new IllegalArgumentException());
		}
		else {
			CommandBuilder saveSceneCommand = new CommandBuilder("/json/zone/saveScene")
					.addParameter("id", roomId)
					.addParameter("sceneNumber", sceneId)
					.addParameter("groupID", groupNumber);

			Connection.getConnectionService().sendAndParseDirectPostCommand(saveSceneCommand, new JSONCallback() {
				@Override
				public Void onResult(JSONObject root) {
					if (JSONCallbackBase.checkSucceededDirect(root)) {
						DsServiceHelper.signal(new SceneSavedEvent());
						Log.i(TAG, "Scene saved");
					}
					else {
						if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
							Log.d(TAG, "Session token refreshed, retrying call");
							saveScene(roomId, sceneId, groupNumber, false);
						}
						else {
							DsServiceHelper.signal(new SceneSavedEvent(JSONCallbackBase.ERROR_SERVER));
							Log.e(TAG, "Could not save scene");
						}
					}

					return null;
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					DsServiceHelper.signal(new SceneSavedEvent(errorCode));
					Log.e(TAG, "Could not save scene, connection problem: " + errorMessage);
				}
			});
		}
	}

	public static void setDeviceOutputMode(DsDevice device, OutputMode newMode) {
		setDeviceOutputMode(device, newMode, true);
	}

	private static void setDeviceOutputMode(final DsDevice device, final OutputMode newMode, final boolean retry) {

		// Maps the OutputMode to the server's numeric mode id through DssMappings.OUTPUT_MODES; a
		// mode without a mapping is sent as 0.
		final Integer newModeId = Mappings.findValue(DssMappings.OUTPUT_MODES, newMode, 0);

		CommandBuilder setOutputModeCommand = new CommandBuilder("/json/device/setOutputMode").addParameter("modeID", newModeId);
		addDeviceIdParam(setOutputModeCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(setOutputModeCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					// The local DsDevice keeps its old output mode here; listeners learn the new
					// one only from the event.
					DsServiceHelper.signal(new OutputModeChangedEvent(newMode));
					Log.i(TAG, "Device " + device.get_id() + " set to mode " + String.valueOf(newModeId));
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						setDeviceOutputMode(device, newMode, false);
					}
					else {
						// Failure events carry the device's current, unchanged mode rather than
						// the requested one.
						DsServiceHelper.signal(new OutputModeChangedEvent(JSONCallbackBase.ERROR_SERVER, device.get_outputMode()));
						Log.e(TAG, "Device " + device.get_id() + " set to new mode: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new OutputModeChangedEvent(errorCode, device.get_outputMode()));
				Log.e(TAG, "Device " + device.get_id() + " set to new mode, connection problem: " + errorMessage);
			}
		});
	}

	public static void changeRoomName(Context context, int roomId, String newName) {
		changeRoomName(context, roomId, newName, true);
	}

	private static void changeRoomName(final Context context, final int roomId, final String newName, final boolean retry) {
		// Only the request gets the encoded name; the event and log use newName as given. The
		// repeat passes the raw name, so the name is encoded once per attempt, not twice.
		String cleanRoomname = EncodingHelper.getEncodedString(newName);
		CommandBuilder changeRoomNameCommand = new CommandBuilder("/json/zone/setName")
				.addParameter("id", roomId)
				.addParameter("newName", cleanRoomname);

		Connection.getConnectionService().sendAndParseDirectPostCommand(changeRoomNameCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new RoomRenamedEvent());
					Log.i(TAG, "Room " + roomId + " got new name: " + newName);
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						changeRoomName(context, roomId, newName, false);
					}
					else {
						DsServiceHelper.signal(new RoomRenamedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Room " + roomId + " didn't get renamed: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new RoomRenamedEvent(errorCode));
				Log.e(TAG, "Room " + roomId + " didn't get renamed, connection problems: " + errorMessage);
			}
		});
	}

	public static void changeActivityName(final Context context, final int roomId, final int groupNumber, final long sceneId, final String newName) {
		changeActivityName(context, roomId, groupNumber, sceneId, newName, true);
	}

	private static void changeActivityName(final Context context, final int roomId, final int groupNumber, final long sceneId, final String newName, final boolean retry) {
		// Same name handling as changeRoomName. The DsScene objects in RoomsStore are not renamed
		// here; only the SceneRenamedEvent carries the new name.
		String cleanActivityName = EncodingHelper.getEncodedString(newName);
		CommandBuilder changeSceneNameCommand = new CommandBuilder("/json/zone/sceneSetName")
				.addParameter("id", roomId)
				.addParameter("sceneNumber", sceneId)
				.addParameter("groupID", groupNumber)
				.addParameter("newName", cleanActivityName);

		Connection.getConnectionService().sendAndParseDirectPostCommand(changeSceneNameCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new SceneRenamedEvent(newName));
					Log.i(TAG, "Activity got new name: " + newName);
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						changeActivityName(context, roomId, groupNumber, sceneId, newName, false);
					}
					else {
						DsServiceHelper.signal(new SceneRenamedEvent(JSONCallbackBase.ERROR_SERVER, newName));
						Log.e(TAG, "Activity didn't get renamed: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new SceneRenamedEvent(errorCode, newName));
				Log.e(TAG, "Room " + roomId + " didn't get renamed, connection problems: " + errorMessage);
			}
		});
	}

	public static void changeDeviceName(final Context context, final DsDevice device, final String newName) {
		changeDeviceName(context, device, newName, true);
	}

	/**
	 * Device names follow the same rule (encoded for the request, raw for the event), and the
	 * stored DsDevice name is left as it was.
	 */
	private static void changeDeviceName(final Context context, final DsDevice device, final String newName, final boolean retry) {
		String cleanDeviceName = EncodingHelper.getEncodedString(newName);
		CommandBuilder changeDeviceNameCommand = new CommandBuilder("/json/device/setName")
				.addParameter("newName", cleanDeviceName);
		addDeviceIdParam(changeDeviceNameCommand, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(changeDeviceNameCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new DeviceRenamedEvent(newName));
					Log.i(TAG, "Device got new name: " + newName);
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						changeDeviceName(context, device, newName, false);
					}
					else {
						DsServiceHelper.signal(new DeviceRenamedEvent(JSONCallbackBase.ERROR_SERVER, newName));
						Log.e(TAG, "Device didn't get renamed: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceRenamedEvent(errorCode, newName));
				Log.e(TAG, "Device didn't get renamed, connection problems: " + errorMessage);
			}
		});
	}

	public static void changeMeterName(final Context context, final DsMeter meter, final String newName) {
		changeMeterName(context, meter, newName, true);
	}

	/**
	 * Meters are addressed by dSUID when present, else by dSID under the key "id" (see
	 * addMeterIdParam).
	 */
	private static void changeMeterName(final Context context, final DsMeter meter, final String newName, final boolean retry) {
		String cleanMeterName = EncodingHelper.getEncodedString(newName);
		CommandBuilder changeMeterNameCommand = new CommandBuilder("/json/circuit/setName")
				.addParameter("newName", cleanMeterName);
		addMeterIdParam(changeMeterNameCommand, meter);

		Connection.getConnectionService().sendAndParseDirectPostCommand(changeMeterNameCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					DsServiceHelper.signal(new MeterRenamedEvent(newName));
					Log.i(TAG, "Meter got new name: " + newName);
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						changeMeterName(context, meter, newName, false);
					}
					else {
						DsServiceHelper.signal(new MeterRenamedEvent(JSONCallbackBase.ERROR_SERVER, newName));
						Log.e(TAG, "Meter didn't get renamed: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new MeterRenamedEvent(errorCode, newName));
				Log.e(TAG, "Meter didn't get renamed, connection problems: " + errorMessage);
			}
		});
	}

	public static void assignDeviceToZone(final Context context, final DsDevice device, final int roomId) {
		assignDeviceToZone(context, device, roomId, true);
	}

	private static void assignDeviceToZone(final Context context, final DsDevice device, final int roomId, final boolean retry) {
		// This command identifies the device through addDeviceIdParamForZone, so devices without a dSUID
		// are sent as "deviceID" instead of "dsid".
		CommandBuilder assignDeviceToZone = new CommandBuilder("/json/structure/zoneAddDevice").addParameter("zone", roomId);
		addDeviceIdParamForZone(assignDeviceToZone, device);

		Connection.getConnectionService().sendAndParseDirectPostCommand(assignDeviceToZone, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					// Both success and error events carry the target roomId; RoomsStore is not
					// changed here.
					DsServiceHelper.signal(new DeviceReasignedEvent(roomId));
					Log.i(TAG, "Device asigned to new room.");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						assignDeviceToZone(context, device, roomId, false);
					}
					else {
						DsServiceHelper.signal(new DeviceReasignedEvent(JSONCallbackBase.ERROR_SERVER, roomId));
						Log.e(TAG, "Device didn't get asigned to new room: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new DeviceReasignedEvent(errorCode, roomId));
				Log.e(TAG, "Device didn't get asigned to new room, connection problems: " + errorMessage);
			}
		});
	}

	public static void updateActivties(final Context context) {
		updateActivties(context, true);
	}

	/**
	 * Fetches, per zone and group, the last called scene and any custom scene names, then rebuilds
	 * the scene list of each known room.
	 */
	private static void updateActivties(final Context context, final boolean retry) {
		CommandBuilder getActivitiesCommand = new CommandBuilder("/json/property/query")
				.addParameter("query", "/apartment/zones/*(ZoneID)/groups/*(group,lastCalledScene)/scenes/*(scene,name)");

		Connection.getConnectionService().sendAndParseDirectPostCommand(getActivitiesCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject result = JSONCallbackBase.getResultDirect(root);

					JSONArray roomsJsonArray = getRooms(result);

					// Starts at index 1, so the first zone in the reply is never processed, as in
					// extractRooms and updateConnectedDevicesInRooms.
					for (int i = 1; i < roomsJsonArray.length(); i++) {
						JSONObject roomJsonObject = DsServiceHelper.getJSONObject(roomsJsonArray, i);

						int roomId = DsServiceHelper.getInt(roomJsonObject, "ZoneID", -1);
						DsRoom room = RoomsStore.get_room_by_id(roomId);
						if (room != null) {
							// Scenes are built only for groups that at least one stored device of
							// the room belongs to. Example: a room whose devices are all in group
							// 1 gets scenes for group 1 only, even if the reply lists groups 1 and
							// 2.
							Set<Integer> presentGroups = Sets.newHashSet();
							for (DsDevice device : room.get_devices()) {
								presentGroups.add(device.get_groupNumber());
							}
							JSONArray groupsJSONArray = DsServiceHelper.getJSONArray(roomJsonObject, "groups");
							List<DsScene> allScenesInRoom = Lists.newArrayList();
							for (int j = 0; j < groupsJSONArray.length(); j++) {
								JSONObject groupJSONObject = DsServiceHelper.getJSONObject(groupsJSONArray, j);
								int group = DsServiceHelper.getInt(groupJSONObject, "group", -1);
								if (presentGroups.contains(group)) {
									parseScenesForGroup(context, allScenesInRoom, groupJSONObject, group, room.get_id());
								}
							}
							// Replaces the room's scene list entirely; rooms absent from the reply
							// keep their old scenes.
							room.set_scenes(allScenesInRoom);
						}
						else {
							Log.d(TAG, "skipping activities for unknown room with id " + roomId);
						}
					}

					// Signalled once after every zone is handled, even when some were skipped as
					// unknown.
					DsServiceHelper.signal(new ActivitiesChangedEvent());
					Log.d(TAG, "Got activities");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateActivties(context, false);
					}
					else {
						DsServiceHelper.signal(new ActivitiesChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "getActivities request not ok: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			// Adds one DsScene per id in SceneHelper.defaultSceneIds, in that order. Scenes in the
			// reply outside that list are dropped, and a default id missing from the reply still
			// gets a default name.
			private void parseScenesForGroup(Context context, List<DsScene> allScenesInRoom,
											 JSONObject groupJSONObject, int groupNumber, int roomId) {
				Map<Long, String> customSceneNames = Maps.newHashMap();
				// A group without a "scenes" array has no custom names and gets the default ones.
				JSONArray scenes = DsServiceHelper.optJSONArray(groupJSONObject, "scenes");

				// Scene ids map to unescaped names. A repeated id keeps the last name seen, and an
				// entry without "scene" lands under -1.
				for (int j = 0; scenes != null && j < scenes.length(); j++) {
					JSONObject scene = DsServiceHelper.getJSONObject(scenes, j);
					long sceneId = DsServiceHelper.getLong(scene, "scene", -1L);
					String tempName = DsServiceHelper.getString(scene, "name", "");
					customSceneNames.put(sceneId, DsServiceHelper.unescape(tempName));
				}

				for (long sceneId : SceneHelper.defaultSceneIds) {
					String customSceneName = customSceneNames.get(sceneId);
					String sceneName;

					// A custom name wins unless it is null, empty or one of
					// SceneHelper.oldDefaultSceneNames; in those cases the localized default for
					// the id and group is used. Example: id 5 named "Evening" keeps that name,
					// while id 5 with no entry gets the default.
					if (!Strings.isNullOrEmpty(customSceneName) &&
							!SceneHelper.oldDefaultSceneNames.contains(customSceneName)) {
						sceneName = customSceneName;
					}
					else {
						sceneName = SceneHelper.getDefaultSceneName(context, sceneId, groupNumber);
					}

					allScenesInRoom.add(new DsScene(sceneName, sceneId, groupNumber, roomId));
				}

				// A missing lastCalledScene becomes -1. The room lookup repeats one the caller
				// already found non-null for this roomId.
				int lastCalledSceneId = DsServiceHelper.getInt(groupJSONObject, "lastCalledScene", -1);
				RoomsStore.get_room_by_id(roomId).set_lastCalledScene(groupNumber, lastCalledSceneId);
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new ActivitiesChangedEvent(errorCode));
				Log.e(TAG, "Didn't get activities, connection problem: " + errorMessage);
			}
		});
	}

	public static void updateRooms(Context context) {
		updateRooms(context, true);
	}

	/**
	 * For the vDC devices with actions in the stored rooms, get their vDC actions and state descriptions.
	 */
	private static void updateVdcDeviceActions(final Context context, final boolean retry, final String roomUpdateCorrelationId) {
		// Works on the rooms just stored by updateRooms, so it has to run after set_roomsUnsorted.
		List<DsRoom> rooms = RoomsStore.get_roomsSorted(false);
		Map<Integer, Collection<String>> vdcDevicesPerRoom = vdcDevicesInRoom(rooms);

		// With no qualifying devices, no pending request is added under the correlation id.
		if (vdcDevicesPerRoom.isEmpty()) {
			return;
		}

		for (Map.Entry<Integer, Collection<String>> entry : vdcDevicesPerRoom.entrySet()) {
			Integer roomId = entry.getKey();
			DsRoom room = RoomsStore.get_room_by_id(roomId);

			if (room != null) {
				for (String deviceId : entry.getValue()) {
					final DsDevice device = room.get_device_by_id(deviceId);

					// Asks for the device info in the default locale's language code, addressing
					// the device by dSUID.
					final CommandBuilder getActionsCommand = new CommandBuilder("/json/device/getInfo")
							.addParameter("dsuid", device.get_dsuid())
							.addParameter("lang", Locale.getDefault().getLanguage());

					// Registered before sending, keyed by the built command, and completed with
					// the same built command in every reply path, so each registration gets
					// exactly one completion.
					RoomUpdatePendingRequestAdministrator.addPendingRequest(roomUpdateCorrelationId, getActionsCommand.build());
					Connection.getConnectionService().sendAndParseDirectGetCommand(getActionsCommand, new JSONCallback() {

						final String correlationId = roomUpdateCorrelationId;

						@Override
						public Void onResult(JSONObject root) {
							if (JSONCallbackBase.checkSucceededDirect(root)) {
								JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);

								JSONObject standardActions = DsServiceHelper.getJSONObject(jsonResult, "standardActions");
								// Standard, custom and device actions all go through
								// extractVdcActions onto the same device, in that order.
								extractVdcActions(device, standardActions);
								JSONObject customActions = DsServiceHelper.getJSONObject(jsonResult, "customActions");
								extractVdcActions(device, customActions);
								JSONObject deviceActions = DsServiceHelper.getJSONObject(jsonResult, "deviceActions");
								extractVdcActions(device, deviceActions);

								// Each state description gets its technical key as stateId, its
								// "title", and a map from option key to label; getDeviceStateSync
								// later uses that map to translate raw state values.
								JSONObject stateDescriptions = DsServiceHelper.getJSONObject(jsonResult, "stateDescriptions");
								List<VdcStateDescription> vdcStateDescriptions = new ArrayList<VdcStateDescription>();
								Iterator<String> stateTechnicalNameIt = stateDescriptions.keys();
								while (stateTechnicalNameIt.hasNext()) {
									String stateTechnicalName = stateTechnicalNameIt.next();
									JSONObject technicalState = DsServiceHelper.getJSONObject(stateDescriptions, stateTechnicalName);
									String stateTitle = DsServiceHelper.getString(technicalState, "title", "");
									JSONObject options = DsServiceHelper.getJSONObject(technicalState, "options");
									Map<String, String> optionKeys = new HashMap<String, String>();
									Iterator<String> optionKeyIt = options.keys();
									while (optionKeyIt.hasNext()) {
										String optionKey = optionKeyIt.next();
										optionKeys.put(optionKey, DsServiceHelper.getString(options, optionKey, null));
									}

									VdcStateDescription vdcStateDescription = new VdcStateDescription();
									vdcStateDescription.stateId = stateTechnicalName;
									vdcStateDescription.stateTitle = stateTitle;
									vdcStateDescription.stateOptions = optionKeys;

									vdcStateDescriptions.add(vdcStateDescription);
								}
								// The state description list is replaced whole, while actions are
								// added one by one through addVdcAction.
								device.set_vdcTechnicalStateDescriptions(vdcStateDescriptions);
							}
							// Called whether or not the reply succeeded; a non-succeeded reply is
							// neither retried nor logged.
							RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getActionsCommand.build());
							return null;
						}

						// Each key of the actions object becomes the action id, paired with the
						// device's dSUID and the action's "title" (empty if missing).
						private void extractVdcActions(final DsDevice device, JSONObject actions) {
							Iterator<String> actionKeyIt = actions.keys();
							while (actionKeyIt.hasNext()) {
								String key = actionKeyIt.next();
								JSONObject action = DsServiceHelper.getJSONObject(actions, key);

								String title = DsServiceHelper.getString(action, "title", "");
								DsVdcAction dsVdcAction = new DsVdcAction(key, device.get_dsuid(), title);

								device.addVdcAction(dsVdcAction);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Log.e(TAG, "Didn't get vDC device actions, connection problem: " + errorMessage);
							RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getActionsCommand.build());
						}
					});
				}
			}
		}
	}

	/**
	 * For the vDC devices with actions in the stored rooms, query article data (image, info, service and config
	 * links) from the cloud service.
	 */
	private static void enrichVdcDevices(final Context context, final boolean retry, final String roomUpdateCorrelationId) {
		// Article data comes from the cloud through sendAndParseCloudGetCommand, keyed by the
		// device's OEM EAN plus the default locale's language and country codes.
		List<DsRoom> rooms = RoomsStore.get_roomsSorted(false);
		Map<Integer, Collection<String>> vdcDevicesPerRoom = vdcDevicesInRoom(rooms);

		if (vdcDevicesPerRoom.isEmpty()) {
			return;
		}

		for (Map.Entry<Integer, Collection<String>> entry : vdcDevicesPerRoom.entrySet()) {
			Integer roomId = entry.getKey();
			DsRoom room = RoomsStore.get_room_by_id(roomId);

			if (room != null) {
				for (String deviceId : entry.getValue()) {
					final DsDevice device = room.get_device_by_id(deviceId);

					final CommandBuilder getBasicArticleDataCommand = new CommandBuilder("/public/MasterDataManagement/Article/v1_0/ArticleData/GetBasicArticleData")
							.addParameter("ean", device.get_oemEan())
							.addParameter("languageCode", Locale.getDefault().getLanguage())
							.addParameter("countryCode", Locale.getDefault().getCountry());

					RoomUpdatePendingRequestAdministrator.addPendingRequest(roomUpdateCorrelationId, getBasicArticleDataCommand.build());
					Connection.getConnectionService().sendAndParseCloudGetCommand(getBasicArticleDataCommand, new JSONCallback() {

						final String correlationId = roomUpdateCorrelationId;

						@Override
						public Void onResult(JSONObject root) {
							// Cloud replies have their own success check and payload accessor,
							// separate from those for the direct /json replies.
							if (JSONCallbackBase.checkSucceededCloud(root)) {
								JSONObject data = JSONCallbackBase.getResponseCloud(root);

								JSONObject acticle = DsServiceHelper.getJSONObject(data, "Article");

								// Each link is read with a null default, so a field absent from
								// "Article" sets that link on the device to null.
								String imageHrLink = DsServiceHelper.getString(acticle, "ImageHR", null);
								String serviceLink = DsServiceHelper.getString(acticle, "ServiceLink", null);
								String infolink = DsServiceHelper.getString(acticle, "Infolink", null);
								String configLink = DsServiceHelper.getString(acticle, "ConfigLink", null);

								device.set_imageHrLink(imageHrLink);
								device.set_serviceLink(serviceLink);
								device.set_infolink(infolink);
								device.set_configLink(configLink);
							}
							// Completed on success and non-success alike, and onFailure does the
							// same, matching the single registration above.
							RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getBasicArticleDataCommand.build());
							return null;
						}

						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Log.e(TAG, "Didn't get vDC device data (img, infolink, servicelink, etc.), connection problem: " + errorMessage);
							RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getBasicArticleDataCommand.build());
						}
					});
				}
			}
		}
	}


	/**
	 * @return a map with the room Id as key and the collection of device Ids that are vdc devices and have
	 * 			at least one vDC action.
	 */
	private static Map<Integer, Collection<String>> vdcDevicesInRoom(List<DsRoom> rooms) {
		// The multimap keeps rooms in list order and device ids in device order. A room without
		// qualifying devices gets no key, so an empty result means no device needs follow-up
		// requests.
		Multimap<Integer, String> vdcDevicesPerRoom = ArrayListMultimap.create();
		for (DsRoom dsRoom : rooms) {
			for (DsDevice candidate : dsRoom.get_devices()) {
				if (candidate.isVdcDeviceWithActions()) {
					vdcDevicesPerRoom.put(dsRoom.get_id(), candidate.get_id());
				}
			}
		}

		// asMap gives a map view whose values are the per-room id collections.
		return vdcDevicesPerRoom.asMap();
	}

	/**
	 * Starts a room update; a new correlation id ties the structure request and every follow-up
	 * request together.
	 */
	private static void updateRooms(final Context context, final boolean retry) {
		final String roomUpdateCorrelationId = RoomUpdatePendingRequestAdministrator.initRoomUpdateRequests();

		final CommandBuilder getRoomsCommand = new CommandBuilder("/json/apartment/getStructure");
		// The structure request is registered first, so the update is pending from the moment it
		// is sent.
		RoomUpdatePendingRequestAdministrator.addPendingRequest(roomUpdateCorrelationId, getRoomsCommand.build());
		Connection.getConnectionService().sendAndParseDirectPostCommand(getRoomsCommand, new JSONCallback() {
			final String correlationId = roomUpdateCorrelationId;

			@Override
			public Void onResult(JSONObject root) {

				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);
					JSONObject jsonApartment = getApartment(jsonResult);
					JSONArray jsonRooms = getRooms(jsonApartment);

					List<DsRoom> rooms = extractRooms(jsonRooms);

					if (rooms != null) {
						// Rooms are stored before the follow-ups start, because each of them reads
						// rooms back from RoomsStore.
						RoomsStore.set_roomsUnsorted(rooms);
						// Each follow-up registers its own pending requests, and the structure
						// request is marked complete only after all three have been started.
						DssService.enrichVdcDevices(context, true, correlationId);
						DssService.updateConnectedDevicesInRooms(context, true, correlationId);
						DssService.updateVdcDeviceActions(context, true, correlationId);
						RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getRoomsCommand.build());
					}
					else {
						DsServiceHelper.signal(new RoomsChangedEvent(1));
					}
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateRooms(context, false);
					}
					else {
						DsServiceHelper.signal(new RoomsChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Structure request not ok: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			// Turns the zones array into DsRoom objects holding their present devices; an empty
			// array gives an empty list.
			private List<DsRoom> extractRooms(JSONArray jsonRooms) {
				List<DsRoom> rooms;

				if (jsonRooms.length() >= 1) {
					rooms = Lists.newArrayList();
					// the first entry (index 0) is skipped
					for (int i = 1; i < jsonRooms.length(); i++) {
						JSONObject room = DsServiceHelper.getJSONObject(jsonRooms, i);
						int id = DsServiceHelper.getInt(room, "id", -1);
						if (i >= 0) {
							String name = DsServiceHelper.unescape(DsServiceHelper.getString(room, "name", ""));
							JSONArray jsonDevices = DsServiceHelper.getJSONArray(room, "devices");
							List<DsDevice> devices = Lists.newArrayList();

							for (int j = 0; j < jsonDevices.length(); j++) {
								JSONObject device = DsServiceHelper.getJSONObject(jsonDevices, j);

								// Devices not flagged isPresent are left out of the room entirely.
								if (DsServiceHelper.getBoolean(device, "isPresent", false)) {
									// hasDsuid reflects only whether the key exists. optString
									// yields an empty string for a missing key, so a device
									// without dSUID gets an empty dsuid and is addressed by dSID
									// in addDeviceIdParam.
									boolean hasDsUid = device.has("dSUID");
									String deviceUid = device.optString("dSUID");
									String displayId = device.optString("DisplayID");
									String deviceId = device.optString("id");
									String deviceName = DsServiceHelper.unescape(DsServiceHelper.getString(device, "name", ""));

									boolean deviceIsOn = DsServiceHelper.getBoolean(device, "on", false);
									int outputModeId = DsServiceHelper.getInt(device, "outputMode", 0);
									// Output mode ids with no mapping in DssMappings.OUTPUT_MODES
									// become DISABLED; an absent "outputMode" is read as 0 and
									// mapped the same way.
									OutputMode deviceOutputMode = Mappings.findKey(DssMappings.OUTPUT_MODES, outputModeId, OutputMode.DISABLED);

									String deviceMeterUid = device.optString("meterDSUID");
									String deviceMeterId = device.optString("meterDSID");

									JSONArray jsonGroups = DsServiceHelper.getJSONArray(device, "groups");
									// Only the first entry of the device's "groups" array is kept.
									// It is read as a string with "-1" as fallback and parsed with
									// Integer.valueOf, so a device listed in several groups gets
									// the first one.
									int deviceGroupNumber = Integer.valueOf(DsServiceHelper.getStringFromArray(jsonGroups, 0, "-1"));

									int deviceType = DsServiceHelper.getInt(device, "productID", -1);

									String gtin = DsServiceHelper.getString(device, "GTIN", "");
									String oemEanNumber = DsServiceHelper.getString(device, "OemEanNumber", "");
									// The serial number is taken from the last eight characters of
									// the device id; see extractSerialNumber.
									int serialNumber = extractSerialNumber(deviceId);

									String oemSerialNumber = DsServiceHelper.getString(device, "OemSerialNumber", "");
									String oemPartNumber = DsServiceHelper.getString(device, "OemPartNumber", "");

									// vDC devices (virtual devices)
									boolean isVdcDevice = DsServiceHelper.getBoolean(device, "isVdcDevice", false);
									boolean hasActions = DsServiceHelper.getBoolean(device, "hasActions", false);

									// DsDeviceFactory picks the device object from GTIN, OEM EAN
									// and serial number; every other parsed field is set on it
									// afterwards.
									DsDevice newDevice = DsDeviceFactory.create(gtin, oemEanNumber, serialNumber);

									newDevice.set_hasDsuid(hasDsUid);
									newDevice.set_dsuid(deviceUid);
									newDevice.set_dsid(deviceId);
									newDevice.set_displayId(displayId);
									newDevice.set_name(deviceName);
									newDevice.set_on(deviceIsOn);
									newDevice.set_outputMode(deviceOutputMode);
									newDevice.set_dsmUid(deviceMeterUid);
									newDevice.set_dsmId(deviceMeterId);
									newDevice.set_groupNumber(deviceGroupNumber);
									newDevice.set_type(deviceType);
									newDevice.set_oemSerialNumber(oemSerialNumber);
									newDevice.set_oemPartNumber(oemPartNumber);
									newDevice.set_vdcDevice(isVdcDevice);
									newDevice.set_hasActions(hasActions);

									devices.add(newDevice);
								}
							}

							// A room with an empty or missing name is shown with the localized
							// room_number string, filled in with its id.
							if (Strings.isNullOrEmpty(name)) {
								name = context.getString(R.string.room_number, id);
							}
							DsRoom dsRoom = new DsRoom(id, name, devices);
							// Ventilation scene ids per group are worked out against this room's
							// present devices, so this step needs the device list built above.
							dsRoom.set_roomVentilationAndAirRecirculationSceneIdsPerGrouypId(
									extractVentilationScenes(room, devices, id));
							rooms.add(dsRoom);
						}
						else {
							Log.w(TAG, new StringBuilder(" Could not parse room at index ").append(i).toString());
						}
					}
				}
				else {
					rooms = Lists.newArrayList();
				}
				return rooms;
			}

			// Returns, for groups 10 and 12 only, the set of activeBasicScenes ids. A group is
			// kept only when its device list names a present device of this room whose output mode
			// is not DISABLED. Example: group 12 lists devices A and B, A is DISABLED and B is
			// not, and activeBasicScenes [3, 4] gives {12: {3, 4}}.
			private Map<Integer, Set<Integer>> extractVentilationScenes(final JSONObject jsonRoom,
					List<DsDevice> devices, int roomId) {
				Map<Integer, Set<Integer>> ventilationSceneIdsPerGroup = new HashMap<>();
				Map<String, DsDevice> devicePerId = new HashMap<>();
				JSONArray groups = DsServiceHelper.getJSONArray(jsonRoom, "groups");
				for (int g = 0; g < groups.length(); g++) {
					JSONObject group = DsServiceHelper.getJSONObject(groups, g);
					int groupId = DsServiceHelper.getInt(group, "id", -1);
					if (groupId == 10 || groupId == 12) {

						// do not add active Basic Scene if there are no devices of this group in this room
						boolean deviceIsPresent = false;
						JSONArray devicesOfGroup = DsServiceHelper.getJSONArray(group, "devices");
						deviceIsPresent = devicesOfGroup.length() > 0;

						if (deviceIsPresent) {
							// do not add active Basic Scene if there is no device of this group in this room which
							// has a outputMode other than DISABLED
							JSONArray deviceIdsOfGroup = DsServiceHelper.getJSONArray(group,
									"devices");
							boolean atLeastOnDeviceIsNotDisabled = false;
							for (int deviceIdx = 0; deviceIdx < deviceIdsOfGroup.length(); deviceIdx++) {
								// The id-to-device map is built lazily on first need and then
								// shared by both groups. For a room with no present devices it
								// stays empty and no group qualifies.
								if (devicePerId.isEmpty()) {
									for (DsDevice device : devices) {
										devicePerId.put(device.get_id(), device);
									}
								}
								String deviceIdOfGroup = DsServiceHelper.getStringFromArray(deviceIdsOfGroup,deviceIdx, "");
								if (devicePerId.containsKey(deviceIdOfGroup)) {
									if (devicePerId.get(deviceIdOfGroup).get_outputMode() != OutputMode.DISABLED) {
										atLeastOnDeviceIsNotDisabled = true;
										break;
									}
								}
							}
							if (atLeastOnDeviceIsNotDisabled) {
								JSONArray activeBasicScenes = DsServiceHelper.getJSONArray(group, "activeBasicScenes");
								Set<Integer> scenes = new HashSet<>();
								// An entry that cannot be read as an int is added as -1, and
								// duplicates collapse in the set.
								for (int abs = 0; abs < activeBasicScenes.length(); abs++) {
									int activeBasicSceneId =
											DsServiceHelper.getIntFromArray(activeBasicScenes, abs, -1);
									scenes.add(activeBasicSceneId);
								}
								ventilationSceneIdsPerGroup.put(groupId, scenes);
							}
						}
					}
				}

				return ventilationSceneIdsPerGroup;
			}

			// Parses the last eight characters of the id as hexadecimal. Example: an id ending in
			// 0012AB34 gives 1223476. Ids shorter than eight characters, non-hex endings, and
			// values from 80000000 up (which overflow int) all give 0.
			private int extractSerialNumber(String deviceId) {
				int serialNumber = 0;
				if (deviceId.length() >= 8) {
					String serial = deviceId.substring(deviceId.length() - 8, deviceId.length());

					try {
						serialNumber = Integer.parseInt(serial, 16);
					} catch (NumberFormatException e) {}
				}
				return serialNumber;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new RoomsChangedEvent(errorCode));
				Log.e(TAG, "Didn't get structure, connection problem: " + errorMessage);
			}
		});
	}

	/**
	 * Updates the rooms with the groups that have connected devices and marks devices having the hue, saturation and
	 * brightness output channels as colorizable.
	 */
	private static void updateConnectedDevicesInRooms(final Context context, final boolean retry, final String roomUpdateCorrelationId) {

		// Queries every zone's groups for their connectedDevices count and each device's output
		// channel ids.
		final CommandBuilder getConnectedGroupsCommand = new CommandBuilder("/json/property/query")
				.addParameter("query", "/apartment/zones/*(ZoneID)/groups/*(group,connectedDevices)/devices/*(dSID,dSUID)/outputChannels/*(channelID)");

		RoomUpdatePendingRequestAdministrator.addPendingRequest(roomUpdateCorrelationId, getConnectedGroupsCommand.build());
		Connection.getConnectionService().sendAndParseDirectGetCommand(getConnectedGroupsCommand, new JSONCallback() {

			final String correlationId = roomUpdateCorrelationId;

			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject data = JSONCallbackBase.getResultDirect(root);
					JSONArray zones = DsServiceHelper.getJSONArray(data, "zones");

					// Zone index 0 is skipped, as in the other zone loops; every other zone is
					// looked up in RoomsStore by its ZoneID.
					for (int z = 1; z < zones.length(); z++) {
						JSONObject zone = DsServiceHelper.getJSONObject(zones, z);
						int roomId = DsServiceHelper.getInt(zone, "ZoneID", -1);

						JSONArray groups = DsServiceHelper.getJSONArray(zone, "groups");

						DsRoom room = RoomsStore.get_room_by_id(roomId);

						Set<Integer> groupsWithConnectedDevices = Sets.newHashSet();
						for (int g = 0; g < groups.length(); g++) {
							JSONObject group = DsServiceHelper.getJSONObject(groups, g);
							extractConnectedDevices(groupsWithConnectedDevices, group);
							extractOutputChannels(room, group);
						}
						// Replaces the room's group set with the groups found in this reply.
						room.set_groupsWithConnectedDevices(groupsWithConnectedDevices);
					}

					// Marked complete only after every zone is processed. The colour fetches
					// started from extractOutputChannels are not registered under the correlation
					// id.
					RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getConnectedGroupsCommand.build());
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateConnectedDevicesInRooms(context, false, correlationId);
						// The retry adds its own entry under the same id before the first request is
						// marked complete, so the pending count cannot reach zero in between.
						RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getConnectedGroupsCommand.build());
					}
					else {
						DsServiceHelper.signal(new RoomsChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Connected Devices request not ok: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			// A device counts as colorizable when its output channels include all of channel ids
			// 1, 2 and 3. Example: channels 1, 2, 3, 4 empty the required set at the third entry
			// and stop the loop, while channels 1, 2, 5 leave 3 behind, so that device is skipped.
			private void extractOutputChannels(DsRoom room, JSONObject group) {
				JSONArray devices = DsServiceHelper.optJSONArray(group, "devices");
				if (devices != null) {
					for (int d = 0; d < devices.length(); d++) {
						JSONObject deviceJson = DsServiceHelper.getJSONObject(devices, d);
						JSONArray outputChannels = DsServiceHelper.getJSONArray(deviceJson, "outputChannels");

						Set<Integer> requiredChannelIds = Sets.newHashSet(1, 2, 3);

						// Fewer than three channels can never cover all three required ids, so
						// such devices are skipped without scanning.
						if (outputChannels.length() >= requiredChannelIds.size()) {

							for (int oc = 0; oc < outputChannels.length(); oc++) {
								int channelId = DsServiceHelper.getInt(
										DsServiceHelper.getJSONObject(outputChannels, oc), "channelID", -1);

								requiredChannelIds.remove(channelId);
								if (requiredChannelIds.isEmpty()) {
									break;
								}
							}

							if (requiredChannelIds.isEmpty()) {
								String dSID = DsServiceHelper.getString(deviceJson, "dSID", "");
								// The device is looked up by dSUID, falling back to dSID when the
								// dSUID key is absent.
								String deviceId = DsServiceHelper.getString(deviceJson, "dSUID", dSID);
								if (deviceId != null && !"".equals(deviceId)) {
									DsDevice device = room.get_device_by_id(deviceId);
									if (device != null) {
										device.set_colorizable(true);
										// Also starts a fetch of the device's current colour into
										// OutputChannelHsvColorStore.
										getDeviceOutputChannelValue(device);
									}
									else {
										Log.w(TAG, "found output channel value for colorizable device with unknown id "
												+ deviceId);
									}
								}
							}
						}
					}
				}
			}

			// Only groups 1 to 5 are considered, and only when connectedDevices is above 0; a
			// missing count reads as -1 and is excluded.
			private void extractConnectedDevices(Set<Integer> groupsWithConnectedDevices, JSONObject group) {
				int groupNo = DsServiceHelper.getInt(group, "group", -1);
				if (groupNo >= 1 && groupNo <= 5) {
					int connectedDevices = DsServiceHelper.getInt(group, "connectedDevices", -1);
					if (connectedDevices > 0) {
						groupsWithConnectedDevices.add(groupNo);
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Didn't get connected devices, connection problem: " + errorMessage);
				// Completed like the other follow-ups on failure, so the room update still finishes.
				RoomUpdatePendingRequestAdministrator.roomUpdateRequestIsComplete(correlationId, getConnectedGroupsCommand.build());
			}
		});
	}

	public static void updateMeters(Context context) {
		updateMeters(context, true);
	}

	/**
	 * Rebuilds the meter list from the query; MetersCache is replaced with only the meters marked
	 * present.
	 */
	private static void updateMeters(final Context context, final boolean retry) {
		CommandBuilder getMetersCommand = new CommandBuilder("/json/property/query")
				.addParameter("query", "/apartment/dSMeters/*(dSID,dSUID,DisplayID,energyMeterValue,present,name,powerConsumption,busMemberType)/capabilities(*)");

		Connection.getConnectionService().sendAndParseDirectPostCommand(getMetersCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);
					JSONArray jsonMeters = DsServiceHelper.getJSONArray(jsonResult, "dSMeters");

					List<DsMeter> meters = Lists.newArrayList();

					for (int i = 0; i < jsonMeters.length(); i++) {
						JSONObject jsonMeter = DsServiceHelper.getJSONObject(jsonMeters, i);

						if (jsonMeter != null && DsServiceHelper.getBoolean(jsonMeter, "present", false)) {

							// As with devices, hasDsuid means only that the key is present, and
							// missing string ids become empty strings.
							boolean hasDsUid = jsonMeter.has("dSUID");
							String dSUID = jsonMeter.optString("dSUID");
							String dSID = jsonMeter.optString("dSID");
							String displayId = jsonMeter.optString("DisplayID");
							String name = DsServiceHelper.unescape(DsServiceHelper.getString(jsonMeter, "name", ""));

							int energyMeterValue = DsServiceHelper.getInt(jsonMeter, "energyMeterValue", -1);
							int powerConsumption = DsServiceHelper.getInt(jsonMeter, "powerConsumption", -1);

							JSONArray jsonCapabilities = jsonMeter.optJSONArray("capabilities");
							List<Capability> capabilities = Lists.newArrayList();
							// Meters without a dSUID are given METERING alone; capabilities from
							// the reply are read only for meters that have one.
							if (hasDsUid) {
								parseCapabilities(capabilities, jsonCapabilities);
							}
							else {
								capabilities.add(Capability.METERING);
							}

							int busMemberType = jsonMeter.optInt("busMemberType", -1);

							DsMeter meter = new DsMeter();

							meter.set_dsuid(dSUID);
							meter.set_dsid(dSID);
							meter.set_displayId(displayId);
							meter.set_hasDsuid(hasDsUid);
							meter.set_name(name);
							meter.set_meterReading(energyMeterValue);
							meter.set_consumption(powerConsumption);
							meter.set_capabilities(capabilities);
							// A missing busMemberType is read as -1, and any value without a
							// mapping becomes BusMemberType.UNKNOWN.
							meter.set_busMemberType(Mappings.findKey(DssMappings.BUS_MEMBER_TYPES, busMemberType, BusMemberType.UNKNOWN));

							meters.add(meter);
						}
					}

					MetersCache.set_meters(meters);
					DsServiceHelper.signal(new MeterChangedEvent());
					Log.d(TAG, "Got meters");
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateMeters(context, false);
					}
					else {
						DsServiceHelper.signal(new MeterChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Meters not retrieved: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			// Each object in the capabilities array may add DEVICES, METERING and
			// TEMPERATURE_CONTROL, in that order, for each flag that is true. The list is not
			// de-duplicated, so two objects that both flag metering add METERING twice. A null
			// array adds nothing.
			private void parseCapabilities(List<Capability> capabilities, JSONArray jsonCapabilities) {
				if (jsonCapabilities != null) {
					for (int i = 0; i < jsonCapabilities.length(); i++) {
						JSONObject jsonCapability = DsServiceHelper.getJSONObject(jsonCapabilities, i);
						if (jsonCapability.optBoolean("devices", false)) {
							capabilities.add(Capability.DEVICES);
						}
						if (jsonCapability.optBoolean("metering", false)) {
							capabilities.add(Capability.METERING);
						}
						if (jsonCapability.optBoolean("temperature-control", false)) {
							capabilities.add(Capability.TEMPERATURE_CONTROL);
						}
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new MeterChangedEvent(errorCode));
				Log.e(TAG, "Didn't get meters, connection problems: " + errorMessage);
			}
		});
	}

	public static void updateConsumption() {
		updateConsumption(true);
	}

	/**
	 * Reads the apartment-wide consumption into ConsumptionCache; -1 is stored when the reply
	 * lacks "consumption".
	 */
	private static void updateConsumption(final boolean retry) {
		CommandBuilder command = new CommandBuilder("/json/apartment/getConsumption");

		Connection.getConnectionService().sendAndParseDirectPostCommand(command, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);
					int consumption = DsServiceHelper.getInt(jsonResult, "consumption", -1);
					ConsumptionCache.set_consumption(consumption);

					DsServiceHelper.signal(new ConsumptionChangedEvent());
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateConsumption(false);
					}
					else {
						DsServiceHelper.signal(new ConsumptionChangedEvent(JSONCallbackBase.ERROR_SERVER));
						// Both error paths also reset the cache to -1, so readers of
						// ConsumptionCache get -1 instead of the previous figure.
						ConsumptionCache.set_consumption(-1);
						Log.e(TAG, "Consumption request not ok: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new ConsumptionChangedEvent(errorCode));
				ConsumptionCache.set_consumption(-1);
				Log.e(TAG, "Didn't get consumption, connection problem: " + errorMessage);
			}
		});
	}

	public static void updateAllMeterConsumptions() {
		updateAllMeterConsumptions(true);
	}

	/**
	 * Updates consumption on meters already in MetersCache. Meters missing from the reply keep
	 * their last value, and reply meters with no cached match are ignored.
	 */
	private static void updateAllMeterConsumptions(final boolean retry) {
		CommandBuilder command = new CommandBuilder("/json/property/query")
				.addParameter("query", "/apartment/dSMeters/*(powerConsumption,dSUID,dSID)");

		Connection.getConnectionService().sendAndParseDirectPostCommand(command, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);
					JSONArray jsonMeters = DsServiceHelper.getJSONArray(jsonResult, "dSMeters");

					for (int i = 0; i < jsonMeters.length(); i++) {
						JSONObject jsonMeter = DsServiceHelper.getJSONObject(jsonMeters, i);

						// A reply meter without powerConsumption writes -1 to every cached meter
						// it matches. Example: a reply entry with dSID "X" and powerConsumption
						// 120 sets 120 on the cached meter whose dSID is "X".
						int consumption = DsServiceHelper.getInt(jsonMeter, "powerConsumption", -1);
						String dsuid = DsServiceHelper.getString(jsonMeter, "dSUID", "");
						String dsid = DsServiceHelper.getString(jsonMeter, "dSID", "");

						for (DsMeter meter : MetersCache.get_meters(false)) {
							// A meter matches on either its dSID or its dSUID; an empty id matches
							// nothing.
							if ((!dsid.isEmpty() && meter.get_dsid().compareTo(dsid) == 0) || (!dsuid.isEmpty() && meter.get_dsuid().compareTo(dsuid) == 0)) {
								meter.set_consumption(consumption);
							}
						}
					}
					DsServiceHelper.signal(new AllMetersConsumptionsChangedEvent());
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateAllMeterConsumptions(false);
					}
					else {
						DsServiceHelper.signal(new AllMetersConsumptionsChangedEvent(JSONCallbackBase.ERROR_SERVER));
						Log.w(TAG, "Didn't get consumption: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new AllMetersConsumptionsChangedEvent(errorCode));
				Log.e(TAG, "Didn't get consumption, connection problem");
			}
		});
	}

	public static void updateMeterConsumption(Context context, DsMeter meter) {
		updateMeterConsumption(context, meter, true);
	}

	/**
	 * Returns the single meter's consumption only through SpecificMeterChangedEvent; neither the
	 * DsMeter nor MetersCache is updated. Failures report -1 as the value.
	 */
	private static void updateMeterConsumption(final Context context, final DsMeter meter, final boolean retry) {
		CommandBuilder command = new CommandBuilder("/json/circuit/getConsumption");
		addMeterIdParam(command, meter);

		Connection.getConnectionService().sendAndParseDirectPostCommand(command, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject jsonResult = JSONCallbackBase.getResultDirect(root);
					int consumption = DsServiceHelper.getInt(jsonResult, "consumption", -1);
					DsServiceHelper.signal(new SpecificMeterChangedEvent(meter.get_id(), consumption));
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateMeterConsumption(context, meter, false);
					}
					else {
						DsServiceHelper.signal(new SpecificMeterChangedEvent(JSONCallbackBase.ERROR_SERVER, meter.get_id(), -1));
						Log.e(TAG, "Specific meter consumption request not ok: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new SpecificMeterChangedEvent(errorCode, meter.get_id(), -1));
				Log.e(TAG, "Didn't get specific meter consumption, connection problem: " + errorMessage);
			}
		});
	}

	public static void updateUserDefinedActions(Context context) {
		updateUserDefinedActions(context, true);
	}

	/**
	 * Reads the user-defined events list and stores each event as a DsScene with group 0 and room
	 * -1.
	 */
	private static void updateUserDefinedActions(final Context context, final boolean retry) {
		CommandBuilder getUserDefinedActionsCommand = new CommandBuilder("/json/property/query")
				.addParameter("query", "/usr/events/*(name,id)");

		Connection.getConnectionService().sendAndParseDirectPostCommand(getUserDefinedActionsCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject result = JSONCallbackBase.getResultDirect(root);

					if (result.has("events")) {
						JSONArray events = DsServiceHelper.getJSONArray(result, "events");

						// A linked set keeps the reply's order.
						Set<DsScene> userDefinedActions = Sets.newLinkedHashSet();

						for (int i = 0; i < events.length(); i++) {
							JSONObject jsonEvent = DsServiceHelper.getJSONObject(events, i);
							String name = DsServiceHelper.unescape(DsServiceHelper.getString(jsonEvent, "name", ""));
							long sceneId = DsServiceHelper.getLong(jsonEvent, "id", -1L);

							userDefinedActions.add(new DsScene(name, sceneId, 0, -1));
						}
						// The cache is replaced whenever the reply has an "events" key, even if
						// that array is empty.
						UserDefinedActionsCache.set_userDefinedActions(userDefinedActions);

						DsServiceHelper.signal(new GotUserDefinedActionsEvent());
						Log.d(TAG, "Got user defined actions");
					}
					else {
						Log.d(TAG, "No user defined events defined.");
						// ERROR_NO_UDA_DEFINED is signalled when the reply has no "events" key, and
						// the cache is left unchanged.
						DsServiceHelper.signal(new GotUserDefinedActionsEvent(GotUserDefinedActionsEvent.ERROR_NO_UDA_DEFINED));
					}
				}
				else {
					if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
						Log.d(TAG, "Session token refreshed, retrying call");
						updateUserDefinedActions(context, false);
					}
					else {
						DsServiceHelper.signal(new GotUserDefinedActionsEvent(JSONCallbackBase.ERROR_SERVER));
						Log.e(TAG, "Didn't get user defined actions: " + JSONCallbackBase.getErrorMessageDirect(root));
					}
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				DsServiceHelper.signal(new GotUserDefinedActionsEvent(errorCode));
				Log.e(TAG, "Didn't get user defined actions, connection problem: " + errorMessage);
			}
		});
	}

	/**
	 * Executes a vDC action on the given vDC device.
	 *
	 * @param vdcDeviceDsuid the dSUID of the vDC device
	 * @param id
	 *            the ID of the /json/device/callAction command
	 */
	public static void executeVdcAction(final String vdcDeviceDsuid, final String id) {
		// Sent once, with no session refresh and no event; any failure shows only in the log.
		CommandBuilder callAction = new CommandBuilder("/json/device/callAction")
			.addParameter("dsuid", vdcDeviceDsuid)
			.addParameter("id", id);

		Connection.getConnectionService().sendAndParseDirectPostCommand(callAction, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (!JSONCallbackBase.checkSucceededDirect(root)) {
					Log.w(TAG, "The vDC action was not executed successfully: " + root);
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Could not execute vDC action, connection problem: " + errorMessage);
			}
		});
	}

	/**
	 * Set the HSV color of a color lamp device.
	 *
	 * @param hue the device's hue parameter
	 * @param saturation the device's saturation parameter (0 <= saturation <= 1)
	 * @param value the device's value parameter (0 <= value <= 1)
	 */
	public static void setDeviceOutputChannelValue(DsDevice device, float hue, float saturation, float value) {
		// The colour cache is updated before the request is sent, so it holds the requested colour
		// even if the device never accepts it.
		float[] hsv = { hue, saturation, value };
		OutputChannelHsvColorStore.updateCache(device.get_id(), hsv);

		// Goes out through the GET variant with applyNow 1 and the three channel values.
		CommandBuilder setOutputChannelValueCommand = new CommandBuilder("/json/device/setOutputChannelValue")
				.addParameter("applyNow", 1);
		addChannelValuesToRequest(setOutputChannelValueCommand, hue, saturation, value);
		addDeviceIdParam(setOutputChannelValueCommand, device);

		Connection.getConnectionService().sendAndParseDirectGetCommand(setOutputChannelValueCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (!JSONCallbackBase.checkSucceededDirect(root)) {
					Log.w(TAG, "The setOutputChannelValue was not executed successfully: " + root);
				}
				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Could not execute setOutputChannelValue, connection problem: " + errorMessage);
			}
		});
	}

	private static void addChannelValuesToRequest(CommandBuilder command, float hue, float saturation, float value) {
		// Hue is sent as given, while saturation and value are scaled by 100. Example: hue 120,
		// saturation 0.5, value 0.8 produce hue=120.0;saturation=50.0;brightness=80.0.
		command.addParameter("channelvalues", "hue=" + hue + ";saturation=" + saturation * 100 + ";brightness=" + value * 100);
	}

	/**
	 * Blocking read of hue, saturation and brightness, returned as {hue, saturation/100,
	 * brightness/100}.
	 */
	public static float[] getDeviceOutputChannelValueSync(DsDevice device) {
		CommandBuilder getOutputValueCommand = new CommandBuilder("/json/device/getOutputChannelValue")
				.addParameter("channels", "hue;saturation;brightness");
		addDeviceIdParam(getOutputValueCommand, device);
		return getDeviceOutputChannelValueSync(getOutputValueCommand, true);
	}

	private static float[] getDeviceOutputChannelValueSync(CommandBuilder command, boolean retry) {
		// A call that gets no successful reply returns {0, 0, 0}, the same as a device reporting 0
		// on every channel.
		float[] result = new float[3];
		String responseString = "";
		try {
			responseString = Connection.getConnectionService().sendCommandAuthenticated(command, null, true, false);
		}
		catch (IOException e) {
			Log.e(TAG, "Didn't get device output value", e);
		}
		catch (NeedsSessionRefreshException e) {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceOutputChannelValueSync(command, false);
			}
			else {
				Log.e(TAG, "Didn't get device output value", e.getCause());
			}
		}
		JSONObject root = DsServiceHelper.createJSONObject(responseString);

		if (JSONCallbackBase.checkSucceededDirect(root)) {
			JSONObject resultObj = JSONCallbackBase.getResultDirect(root);
			result = getChannelValuesFromResponse(resultObj);
		}
		else {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceOutputChannelValueSync(command, false);
			}
		}

		return result;
	}

	public static void getDeviceOutputChannelValue(final DsDevice device) {
		// Executed asynchronously; the result is stored in the color cache.
		CommandBuilder getOutputValueCommand = new CommandBuilder("/json/device/getOutputChannelValue")
				.addParameter("channels", "hue;saturation;brightness");
		addDeviceIdParam(getOutputValueCommand, device);

		// Failures only log and leave the colour cache unchanged.
		Connection.getConnectionService().sendAndParseDirectGetCommand(getOutputValueCommand, new JSONCallback() {
			@Override
			public Void onResult(JSONObject root) {
				if (JSONCallbackBase.checkSucceededDirect(root)) {
					JSONObject result = JSONCallbackBase.getResultDirect(root);
					float[] hsv = getChannelValuesFromResponse(result);
					Log.v(TAG, "getOutputChannelValue " + Arrays.toString(hsv));
					OutputChannelHsvColorStore.updateCache(device.get_id(), hsv);
				}
				else {
					Log.w(TAG, "The getOutputChannelValue was not executed successfully: " + root);
				}

				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Could not execute getOutputChannelValue, connection problem: " + errorMessage);
			}
		});
	}

	/**
	 * Inverse of addChannelValuesToRequest: hue is kept, and saturation and brightness are divided
	 * by 100. Example: hue 240, saturation 100, brightness 50 gives {240, 1.0, 0.5}. A channel
	 * missing from the reply stays 0, and one present without a value reads -1, so its saturation
	 * becomes -0.01.
	 */
	private static float[] getChannelValuesFromResponse(JSONObject responseResult) {
		JSONArray channels = DsServiceHelper.getJSONArray(responseResult, "channels");
		float[] hsv = new float[3];
		for (int c = 0; c < channels.length(); c++) {
			JSONObject channelObject = DsServiceHelper.getJSONObject(channels, c);
			String channel = DsServiceHelper.getString(channelObject, "channel", "");
			if ("hue".equals(channel)) {
				hsv[0] = (float) DsServiceHelper.getDouble(channelObject, "value", -1L);
			} else if ("saturation".equals(channel)) {
				hsv[1] = (float) (DsServiceHelper.getDouble(channelObject, "value", -1L) / 100.0);
			} else if ("brightness".equals(channel)) {
				hsv[2] = (float) (DsServiceHelper.getDouble(channelObject, "value", -1L) / 100.0);
			}
		}
		return hsv;
	}

	/**
	 * Retrieves the current operational state values of the device ({@code /json/device/getInfoOperational}).
	 *
	 * @param device the device to retrieve the operational state of
	 * @return operational states in a map with state titles as keys and (translated if available) values
	 */
	public static Map<String, String> getDeviceStateSync(DsDevice device) {
		return getDeviceStateSync(device, true);
	}

	private static Map<String, String> getDeviceStateSync(DsDevice device, boolean retry) {
		CommandBuilder getInfoOperationalCommand = new CommandBuilder("/json/device/getInfoOperational");
		addDeviceIdParam(getInfoOperationalCommand, device);
		return getDeviceStateSync(getInfoOperationalCommand, retry, device);
	}

	/**
	 * Translates each stored state description's raw value through its option labels and keys the
	 * result by state title.
	 */
	private static Map<String, String> getDeviceStateSync(CommandBuilder command, boolean retry, DsDevice device) {
		Map<String, String> result = new HashMap<String, String>();
		String responseString = "";
		try {
			responseString = Connection.getConnectionService().sendCommandAuthenticated(command, null, true, false);
		}
		catch (IOException e) {
			Log.e(TAG, "Didn't get device state", e);
		}
		catch (NeedsSessionRefreshException e) {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceStateSync(command, false, device);
			}
			else {
				Log.e(TAG, "Didn't get device state", e.getCause());
			}
		}
		JSONObject root = DsServiceHelper.createJSONObject(responseString);

		if (JSONCallbackBase.checkSucceededDirect(root)) {
			JSONObject data = JSONCallbackBase.getResultDirect(root);
			JSONObject states = DsServiceHelper.getJSONObject(data, "states");

			// Only states listed in the device's stored descriptions are looked at, so a device
			// with no descriptions gives an empty result. Two descriptions with the same title
			// keep the later value.
			for (VdcStateDescription technicalState : device.get_vdcTechnicalStateDescriptions()) {
				JSONObject state = DsServiceHelper.getJSONObject(states, technicalState.stateId);

				if (state != null) {
					String value = DsServiceHelper.getString(state, "value", null);
					String valueI18n = technicalState.stateOptions.get(value);
					// Falls back to the raw value when there is no label or the label is empty.
					// Example: options {idle: Idle} map value idle to Idle, while value run stays
					// run.
					if (valueI18n == null || "".equals(valueI18n)) {
						valueI18n = value;
					}
					result.put(technicalState.stateTitle, valueI18n);
				}
			}
			return result;
		}
		else {
			if (retry && Connection.refreshSessionSync() == LoginResult.LOGIN_RESULT_OK) {
				Log.d(TAG, "Session token refreshed, retrying call");
				result = getDeviceStateSync(command, false, device);
			}
		}

		return result;
	}


	/**
	 * Reads "zones" from whichever object it is given: the apartment object of the structure
	 * reply, or the result of a property query.
	 */
	private static JSONArray getRooms(JSONObject result) {
		return DsServiceHelper.getJSONArray(result, "zones");
	}

	private static JSONObject getApartment(JSONObject result) {
		return DsServiceHelper.getJSONObject(result, "apartment");
	}

	/**
	 * Devices with a dSUID are addressed by it; the rest fall back to their dSID under "dsid".
	 */
	private static void addDeviceIdParam(CommandBuilder command, DsDevice device) {
		if (device.get_hasDsuid()) {
			command.addParameter("dsuid", device.get_dsuid());
		} else {
			command.addParameter("dsid", device.get_dsid());
		}
	}
	/**
	 * Same choice as addDeviceIdParam, but the dSID fallback goes under "deviceID".
	 */
	private static void addDeviceIdParamForZone(CommandBuilder command, DsDevice device) {
		if (device.get_hasDsuid()) {
			command.addParameter("dsuid", device.get_dsuid());
		} else {
			command.addParameter("deviceID", device.get_dsid());
		}
	}

	private static void addMeterIdParam(CommandBuilder command, DsMeter meter) {
		if (meter.get_hasDsuid()) {
			command.addParameter("dsuid", meter.get_dsuid());
		} else {
			command.addParameter("id", meter.get_dsid());
		}
	}

	/**
	 * A room or device that is no longer in RoomsStore is skipped without notice.
	 */
	private static void setDeviceState(int roomId, String deviceId, boolean state) {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room != null) {
			DsDevice device = room.get_device_by_id(deviceId);
			if (device != null) {
				device.set_on(state);
			}
		}
	}

	/**
	 * Clears the group's last-called scene only when it still equals the undone scene. Example:
	 * with 5 recorded as last called, undoing 5 sets -1, while undoing 3 changes nothing.
	 */
	private static void setLastCalledSceneToUndefined(int roomId, int groupNumber, long sceneId) {
		DsRoom room = RoomsStore.get_room_by_id(roomId);
		if (room != null) {
			if (room.get_lastCalledScene(groupNumber) == sceneId) {
				room.set_lastCalledScene(groupNumber, -1L);
			}
		}
	}
}
