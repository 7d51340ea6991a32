/*
 * A horizontal bar of buttons, one for each favourite activity of FavoriteActivitiesStore (room
 * activities and user-defined actions); a tap calls the activity. The overview and control screens
 * hold it in their layouts under the id FavoritesBar and call updateFavoriteList when activities,
 * favourites or the session change. That call may come from any thread and at any time: off the
 * main thread it posts the redraw there, and it draws only while the fragment has its view.
 */
package com.selsalor.galterel.control.ui.overview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.GAHelper;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.FavoriteActivitiesStore;
import com.selsalor.galterel.control.data.config.app.RoomsStore;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.dto.DsRoom;
import com.selsalor.galterel.control.dto.DsScene;

public class FavoritesBarFragment extends Fragment {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Holds the buttons; set in onCreateView and cleared in onDestroyView, so it is null while the
	 * fragment has no view.
	 */
	private LinearLayout favoritesLayout;

	private final Runnable drawFavorites = new Runnable() {
		@Override
		public void run() {
			drawFavorites();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorites_bar, container, false);
		favoritesLayout = (LinearLayout) view.findViewById(R.id.favoritesLayout);
		drawFavorites();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		drawFavorites();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mainHandler.removeCallbacks(drawFavorites);
		favoritesLayout = null;
	}

	/**
	 * Redraws the bar from the store: at once on the main thread, else posted to it. Does nothing
	 * while there is no view.
	 */
	public void updateFavoriteList() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			drawFavorites();
		} else {
			mainHandler.post(drawFavorites);
		}
	}

	private void drawFavorites() {
		if (favoritesLayout == null) {
			return;
		}
		favoritesLayout.removeAllViews();
		for (final DsScene scene : FavoriteActivitiesStore.get_favorites()) {
			Button button = new Button(favoritesLayout.getContext());
			button.setText(getLabel(scene));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ids of 1024 and above (user-defined actions) are raised as events by
					// callActivity, whatever room and group they carry.
					DssService.callActivity(App.getInstance(), scene.get_roomId(), scene.get_groupNumber(),
						scene.get_sceneId(), false);
					GAHelper.sendSceneCalledEvent(scene.get_name());
				}
			});
			favoritesLayout.addView(button);
		}
	}

	/**
	 * A room activity is labelled with its room, since several rooms have activities of the same
	 * name; a user-defined action belongs to no room.
	 */
	private String getLabel(DsScene scene) {
		DsRoom room = RoomsStore.get_room_by_id(scene.get_roomId());
		if (room == null) {
			return scene.get_name();
		}
		return favoritesLayout.getContext().getString(R.string.favorite_pattern, room.get_name(), scene.get_name());
	}
}
