/*
 * Serves a fixed list of ready-made views to a ViewPager, page n being views.get(n): a view is
 * added to the container when its page is shown and removed when dropped, and each view is its own
 * page key.
 */
package it.belmedex.mip.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages the given views in their order.
 */
public class AreaPagerAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public AreaPagerAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
