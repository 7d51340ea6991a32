/*
 * The pages of DeviceOverview: one ListView per device group of the room, in ascending group
 * order, so 9999 (vdc devices with actions and Joker switches) comes last and a page index stays
 * the same between visits. Each page lists its devices through a DeviceOverviewAdapter, made once
 * in the constructor and kept, so notifyDataSetChanged can redraw the lists as well as the pages.
 * The indicator shows one icon per group through IconPagerAdapter.
 */
package com.selsalor.galterel.control.ui.overview;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selsalor.galterel.control.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;
import java.util.Set;

class DeviceOverviewPagerAdapter extends PagerAdapter implements IconPagerAdapter {

	private final DeviceOverview activity;

	/**
	 * The group number of each page, ascending.
	 */
	private final List<Integer> groups;

	/**
	 * The list adapter of each page, at the page's index.
	 */
	private final List<DeviceOverviewAdapter> pageAdapters = Lists.newArrayList();

	DeviceOverviewPagerAdapter(DeviceOverview activity, Set<Integer> groups, int roomId) {
		this.activity = activity;
		this.groups = Ordering.natural().sortedCopy(groups);
		for (int group : this.groups) {
			pageAdapters.add(new DeviceOverviewAdapter(activity, roomId, group));
		}
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ListView listView = new ListView(activity);
		listView.setAdapter(pageAdapters.get(position));
		container.addView(listView);
		return listView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Groups 1 to 3 get the row icons of DeviceOverviewAdapter, 9999 the vdc device icon and every
	 * other group the generic configure icon.
	 */
	@Override
	public int getIconResId(int index) {
		switch (groups.get(index)) {
		case 1:
			return R.drawable.lightbulb;
		case 2:
			return R.drawable.shade;
		case 3:
			return R.drawable.temp_active;
		case 9999:
			return R.drawable.circle_white_normal;
		default:
			return R.drawable.as_configurebutton;
		}
	}

	/**
	 * Redraws the pages and the rows of every page; run on the UI thread, as the views require.
	 */
	@Override
	public void notifyDataSetChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceOverviewPagerAdapter.super.notifyDataSetChanged();
				for (DeviceOverviewAdapter pageAdapter : pageAdapters) {
					pageAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
