/*
 * The rooms entry of ConfigurationScreen: the rooms of RoomsStore; a tap asks for a new name and
 * sends it with DssService.changeRoomName. On a successful RoomRenamedEvent the room in RoomsStore
 * gets the new name, the list shows it, and this screen answers ConfigurationScreen.ROOMS_CHANGED,
 * so that the caller reloads its rooms.
 */
package com.selsalor.galterel.control.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.events.RoomRenamedEvent;
import com.google.common.eventbus.Subscribe;

public class RoomSettingsList extends SettingsListActivity {

	private static final String TAG = RoomSettingsList.class.getSimpleName();

	/**
	 * The room being renamed and its new name (null before the first rename), kept for
	 * RoomRenamedEvent, which carries neither.
	 */
	private int renamedRoomId;
	private String newName;

	/**
	 * Handed the name that the user entered in showNameDialog.
	 */
	interface NameListener {
		void nameEntered(String name);
	}

	@Subscribe
	public void onEvent(RoomRenamedEvent event) {
		if (newName == null) {
			return;
		}
		if (event.isSuccess()) {
			DsRoom room = RoomsStore.get_room_by_id(renamedRoomId);
			if (room != null) {
				room.set_name(newName);
			}
			setResult(ConfigurationScreen.ROOMS_CHANGED);
			showRooms();
			Toast.makeText(getApplicationContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected String getRoomsTitle() {
		return "2. " + getString(R.string.rooms_title);
	}

	@Override
	protected void roomClicked(final DsRoom room) {
		showNameDialog(this, room.get_name(), new NameListener() {
			@Override
			public void nameEntered(String name) {
				Log.i(TAG, "changing room " + room.get_id() + " to name: " + name);
				renamedRoomId = room.get_id();
				newName = name;
				DssService.changeRoomName(getApplicationContext(), room.get_id(), name);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.eventBus.register(this);
		GAHelper.sendScreenViewEvent("Settings Rooms");
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.eventBus.unregister(this);
	}

	/**
	 * The one-field name dialog of DeviceSettingsDetails, prefilled with name and the cursor at the
	 * end; OK hands the trimmed name to listener, unless it is empty.
	 */
	static void showNameDialog(Activity activity, String name, final NameListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.edit_name);

		final EditText inputName = new EditText(activity);
		inputName.setText(name);
		inputName.setSelection(inputName.getText().length());
		alert.setView(inputName);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				App.hideIME(inputName);
				String newName = inputName.getText().toString().trim();
				if (!newName.isEmpty()) {
					listener.nameEntered(newName);
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
}
