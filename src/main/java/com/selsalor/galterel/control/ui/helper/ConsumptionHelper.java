package com.selsalor.galterel.control.ui.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selsalor.galterel.control.App;
import com.selsalor.galterel.control.R;
import com.selsalor.galterel.control.data.config.app.ConsumptionCache;
import com.selsalor.galterel.control.data.connection.Connection;
import com.selsalor.galterel.control.data.dss.direct_1_17_0.DssService;
import com.selsalor.galterel.control.events.ConsumptionChangedEvent;
import com.google.common.eventbus.Subscribe;

/**
 * Shows the apartment's total power in the title bar of an overview screen: the value in watts in
 * one view and a colour for its level in another. Between onResume and onPause it asks the server
 * for the value every few seconds; each answer arrives as a ConsumptionChangedEvent and is then
 * read from ConsumptionCache. The views are looked up on every update, because the helper is made
 * before setContentView and the screens reload their layout on configuration changes.
 */
public class ConsumptionHelper {

	private static final int UPDATE_INTERVAL_MS = 5000;
	// Upper limits in watts of the green and the yellow level; anything above is red.
	private static final int LOW_CONSUMPTION = 500;
	private static final int MEDIUM_CONSUMPTION = 2000;

	private final Activity activity;
	private final int textViewId;
	private final int colorViewId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True between onResume and onPause. Callers may pause without having resumed (RoomOverview
	 * without a session), so it guards the bus registration and the polling.
	 */
	private boolean resumed;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// Without a session the request would only fail; the value shows a dash until the
			// next tick finds one.
			if (Connection.isLoggedIn) {
				DssService.updateConsumption();
			} else {
				update(-1);
			}
			handler.postDelayed(this, UPDATE_INTERVAL_MS);
		}
	};

	public ConsumptionHelper(Activity activity, int textViewId, int colorViewId) {
		this.activity = activity;
		this.textViewId = textViewId;
		this.colorViewId = colorViewId;
	}

	@Subscribe
	public void onEvent(ConsumptionChangedEvent event) {
		// A failed request has already reset the cache to -1, so the cached value fits both cases.
		update();
	}

	public void onResume() {
		if (!resumed) {
			resumed = true;
			App.eventBus.register(this);
			update();
			handler.post(poll);
		}
	}

	public void onPause() {
		if (resumed) {
			resumed = false;
			handler.removeCallbacks(poll);
			App.eventBus.unregister(this);
		}
	}

	/**
	 * Shows the last value the server reported.
	 */
	public void update() {
		update(ConsumptionCache.get_consumption());
	}

	/**
	 * Shows the given value in watts; -1 means no value and shows a dash.
	 */
	public void update(int watts) {
		TextView textView = (TextView) activity.findViewById(textViewId);
		View colorView = activity.findViewById(colorViewId);

		if (textView != null) {
			if (watts < 0) {
				textView.setText(R.string.dash);
			} else {
				textView.setText(activity.getString(R.string.watts_pattern, String.valueOf(watts)));
			}
		}
		if (colorView != null) {
			colorView.setBackgroundColor(getConsumptionColor(watts));
		}
	}

	private static int getConsumptionColor(int watts) {
		if (watts < 0) {
			return Color.GRAY;
		} else if (watts < LOW_CONSUMPTION) {
			return Color.GREEN;
		} else if (watts < MEDIUM_CONSUMPTION) {
			return Color.YELLOW;
		} else {
			return Color.RED;
		}
	}
}
