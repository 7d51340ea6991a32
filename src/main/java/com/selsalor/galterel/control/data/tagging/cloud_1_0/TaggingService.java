/*
 * Builds Tagging commands for one device, each starting with the device's encoded dsid, and sends
 * them through the active connection service's cloud senders. Reading uses GET: the reply's tag
 * list becomes DsTag objects, and a GetAllTagsReceivedEvent is signalled on the main thread, with
 * the error code on failure. Each write uses POST and gives JSONCallback.rcCheck an event object;
 * setting and deleting the max power share one event type.
 */
package com.selsalor.galterel.control.data.tagging.cloud_1_0;

import android.util.Log;

import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.helper.CommandBuilder;
import com.selsalor.galterel.control.data.helper.DsServiceHelper;
import com.selsalor.galterel.control.data.helper.EncodingHelper;
import com.selsalor.galterel.control.data.helper.JSONCallback;
import com.selsalor.galterel.control.data.helper.JSONCallbackBase;
import com.selsalor.galterel.control.data.tagging.cloud_1_0.json.TaggingMappings;
import com.selsalor.galterel.control.domain.SocketType;
import com.selsalor.galterel.control.dto.DsDevice;
import com.selsalor.galterel.control.dto.DsTag;
import com.selsalor.galterel.control.events.GetAllTagsReceivedEvent;
import com.selsalor.galterel.control.events.SetTagMaxPowerEvent;
import com.selsalor.galterel.control.events.SetTagSocketTypeEvent;
import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes a device's tags (max power, socket type, info and service pages) in the cloud.
 * Results reach the screens as events.
 */
public class TaggingService {

	private static final String TAG = TaggingService.class.getSimpleName();
	private static final String PATH = "public/Tagging/v1_0/TaggingService/";

	public static void getAllTags(final DsDevice device) {
		Connection.getConnectionService().sendAndParseCloudGetCommand(command("GetAllTags", device), new JSONCallbackBase<Void>() {
			@Override
			public Void onResult(JSONObject root) {
				// A failing return code is routed to onFailure, so both failure paths signal the
				// same error event.
				if (!checkSucceededCloud(root)) {
					onFailure(getReturnCodeCloud(root), getErrorMessageCloud(root));
					return null;
				}
				List<DsTag> tags = Lists.newArrayList();
				// A missing response or tag list reads as an empty array, so a successful reply
				// without tags signals an empty list.
				JSONArray jsonTags = DsServiceHelper.getJSONArray(getResponseCloud(root), "Tags");
				for (int i = 0; i < jsonTags.length(); i++) {
					// An entry that is not an object becomes an empty object, which gives a tag
					// with every field null.
					tags.add(parseTag(DsServiceHelper.getJSONObject(jsonTags, i)));
				}
				DsServiceHelper.signal(new GetAllTagsReceivedEvent(device, tags));
				return null;
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.w(TAG, "Could not read the tags: " + errorMsg);
				DsServiceHelper.signal(new GetAllTagsReceivedEvent(errorCode, device));
			}
		});
	}

	public static void setTagMaxPower(String value, DsDevice device) {
		// Only the value is encoded; the short name and the W unit are added as written, for
		// example SetTag?dsid=…&PropertyShortName=…&Value=60&UnitShortName=W for the value 60.
		CommandBuilder command = command("SetTag", device)
				.addParameter("PropertyShortName", DsTag.TAG_MAX_POWER)
				.addParameterEncoded("Value", value)
				.addParameter("UnitShortName", "W");
		Connection.getConnectionService().sendAndParseCloudPostCommand(command,
				JSONCallback.rcCheck(TAG, "Max power set", "Setting the max power failed", new SetTagMaxPowerEvent()));
	}

	/** The tag may be null when the device has none; the cloud then answers that nothing was deleted. */
	public static void deleteTagMaxPower(DsDevice device, DsTag currentTag) {
		// The delete names only the property, not the current tag's value.
		CommandBuilder command = command("DeleteTag", device).addParameter("PropertyShortName", DsTag.TAG_MAX_POWER);
		Connection.getConnectionService().sendAndParseCloudPostCommand(command,
				JSONCallback.rcCheck(TAG, "Max power deleted", "Deleting the max power failed", new SetTagMaxPowerEvent()));
	}

	public static void setTagSocketType(SocketType socketType, DsDevice device) {
		// A socket type without a mapping gives null, which addParameterEncoded sends as an empty
		// Value and ValueShortName.
		String value = TaggingMappings.SOCKET_TYPES.get(socketType);
		CommandBuilder command = command("SetTag", device)
				.addParameter("PropertyShortName", DsTag.TAG_SOCKET_TYPE)
				.addParameterEncoded("Value", value)
				.addParameterEncoded("ValueShortName", value);
		Connection.getConnectionService().sendAndParseCloudPostCommand(command,
				JSONCallback.rcCheck(TAG, "Socket type set", "Setting the socket type failed", new SetTagSocketTypeEvent()));
	}

	private static CommandBuilder command(String method, DsDevice device) {
		// The dsid is encoded here because addParameter adds values as given; since it is the
		// first parameter, later parameters follow after an ampersand.
		return new CommandBuilder(PATH + method).addParameter("dsid", EncodingHelper.getEncodedString(device.get_dsid()));
	}

	/**
	 * Each field is null when its key is missing or holds JSON null, so a tag may be only partly
	 * filled.
	 */
	private static DsTag parseTag(JSONObject tag) {
		return new DsTag()
				.withIrdiPR(DsServiceHelper.getString(tag, "IrdiPR", null))
				.withIrdiUN(DsServiceHelper.getString(tag, "IrdiUN", null))
				.withIrdiVA(DsServiceHelper.getString(tag, "IrdiVA", null))
				.withPropertyPreferredName(DsServiceHelper.getString(tag, "PropertyPreferredName", null))
				.withPropertyShortName(DsServiceHelper.getString(tag, "PropertyShortName", null))
				.withUnitPreferredName(DsServiceHelper.getString(tag, "UnitPreferredName", null))
				.withUnitShortName(DsServiceHelper.getString(tag, "UnitShortName", null))
				.withValue(DsServiceHelper.getString(tag, "Value", null))
				.withValuePreferredName(DsServiceHelper.getString(tag, "ValuePreferredName", null))
				.withValueShortName(DsServiceHelper.getString(tag, "ValueShortName", null))
				.withTagMetaData(DsServiceHelper.getString(tag, "TagMetaData", null));
	}
}
