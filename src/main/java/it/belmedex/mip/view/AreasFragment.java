/*
 * Shows one ViewPager page per entry of Utils' map area list and lets the user toggle each area on
 * or off, with prev/next buttons and a circle indicator for navigation. The selection lives as one
 * int bitmask under "MapAreaSelected" in the activity's private preferences, where bit i belongs
 * to the area at index i. onCreateView only saves the inflater. onActivityCreated then builds the
 * pages, but only when there is no saved state. onDestroyView empties the page list, and button
 * visibility is updated on scroll and again in onViewStateRestored.
 */
package it.belmedex.mip.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import it.belmedex.mip.AreaData;
import it.belmedex.mip.R;
import it.belmedex.mip.Utils;

import java.util.ArrayList;

public class AreasFragment extends Fragment
{
	/**
	 * Pages handed to the adapter, in the same order as the map area list, so page index equals
	 * bit index.
	 */
	private ArrayList<View> areaViews = new ArrayList<View>();
	/**
	 * Stays null until onActivityCreated looks it up in the activity, which is why the page click
	 * handler checks it.
	 */
	ViewPager pager = null;
	private SharedPreferences prefs;
	private LayoutInflater inflater;

	private static final String TAG = "AreasFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept because the pages are inflated later, in onActivityCreated, not here.
		this.inflater = inflater;
		Log.d(TAG, "OnCreateView");

		return this.inflater.inflate(R.layout.areas, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// On a restore with saved state no pages or listeners are built here.
		if (savedInstanceState == null)
		{
			Log.d(TAG, "OnActivityCreated");

			prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			// A missing key reads as 0, so every area starts unselected.
			int areaMask = prefs.getInt("MapAreaSelected", 0);
			for (int i = 0; i < Utils.getInstance().mapAreas().size(); i++)
			{
				AreaData area = Utils.getInstance().mapAreas().get(i);

				View v = inflater.inflate(R.layout.areapage, null);
				TextView text = (TextView) v.findViewById(R.id.areaname);
				ImageView img = (ImageView) v.findViewById(R.id.image);
				TextView sel = (TextView) v.findViewById(R.id.selected);
				if (text != null)
				{
					text.setText(area.name());
				}
				if (img != null)
				{
					img.setImageDrawable(inflater.getContext().getResources().getDrawable(area.imageRes()));
				}
				if (sel != null)
				{
					// Tests bit i of the mask, e.g. mask 5 (binary 101): i=2 gives flag 4 and
					// 5&4=4, so selected; i=1 gives 2 and 5&2=0, so not selected.
					boolean areaSelected = (areaMask & (int) Math.pow(2, i)) > 0;

					if (areaSelected)
					{
						sel.setVisibility(View.VISIBLE);
					}
					else
					{
						sel.setVisibility(View.GONE);
					}
				}

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if (pager != null)
						{
							// The area index comes from the page the pager currently shows, which
							// is the page that was tapped, not from the loop variable.
							int i = pager.getCurrentItem();
							prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
							// Preferences are read again so the toggle works on the latest stored
							// mask, including earlier taps on other pages.
							int areaMask = prefs.getInt("MapAreaSelected", 0);
							int flag = (int) Math.pow(2, i);
							boolean selected = (areaMask & flag) > 0;
							selected = !selected;
							// XOR flips only this area's bit, e.g. mask 5 with i=0 becomes 4 and
							// the other bits stay the same.
							areaMask ^= flag;

							SharedPreferences.Editor ed = prefs.edit();
							ed.putInt("MapAreaSelected", areaMask);
							// apply() writes to disk in the background, but later reads of these
							// preferences see the new mask right away.
							ed.apply();

							// Here v is the tapped page passed to onClick, so the label found is
							// the one on that page.
							TextView sel = (TextView) v.findViewById(R.id.selected);
							if (sel != null)
							{
								if (selected)
								{
									sel.setVisibility(View.VISIBLE);
								}
								else
								{
									sel.setVisibility(View.GONE);
								}
							}
						}
					}
				});

				areaViews.add(v);
			}

			AreaPagerAdapter pa = new AreaPagerAdapter(areaViews);
			pager = (ViewPager) getActivity().findViewById(R.id.pager);
			pager.setAdapter(pa);
			// Starts on the first area, so the previous button should be hidden at the start.
			pager.setCurrentItem(0);

			ImageButton btnPrev = (ImageButton) getActivity().findViewById(R.id.prevbutton);
			if (btnPrev != null)
			{
				// true makes the listener step backward, false makes it step forward.
				btnPrev.setOnClickListener(new OnNavigationClickListener(true));
			}

			ImageButton btnNext = (ImageButton) getActivity().findViewById(R.id.nextbutton);
			if (btnNext != null)
			{
				btnNext.setOnClickListener(new OnNavigationClickListener(false));
			}

			CirclePageIndicator indicator = (CirclePageIndicator) getActivity().findViewById(R.id.titles);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position)
				{
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					ImageButton btnPrev = (ImageButton) getActivity().findViewById(R.id.prevbutton);
					if (btnPrev != null)
					{
						// Hides the previous button on the first page.
						btnPrev.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
					}

					ImageButton btnNext = (ImageButton) getActivity().findViewById(R.id.nextbutton);
					if (btnNext != null)
					{
						// Hides the next button on the last page, e.g. with 3 areas at position 2.
						btnNext.setVisibility(position == pager.getAdapter().getCount() - 1 ? View.GONE
								: View.VISIBLE);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			});

		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Emptied so the next onActivityCreated does not append a second copy of every page.
		areaViews.clear();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		Log.d(TAG, "onViewStateRestored");

		super.onViewStateRestored(savedInstanceState);

		// Brings button visibility in line with the pager's current page after the view state is
		// restored.
		refreshNavigationButtons();
	}

	public class OnNavigationClickListener implements View.OnClickListener
	{
		private boolean previous = false;

		public OnNavigationClickListener(boolean previous)
		{
			this.previous = previous;
		}

		@Override
		public void onClick(View v)
		{
			// The bounds checks keep the pager from being asked for an index below 0 or at or past
			// the page count.
			if (previous && pager.getCurrentItem() > 0)
			{
				// previous page
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
			else if (!previous && pager.getCurrentItem() + 1 < pager.getAdapter().getCount())
			{
				// next page
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		}
	}

	/**
	 * Needs pager and its adapter to be set. With 3 pages, item 0 hides only the previous button,
	 * item 2 hides only the next button, and item 1 shows both.
	 */
	public void refreshNavigationButtons()
	{
		ImageButton btnPrev = (ImageButton) getActivity().findViewById(R.id.prevbutton);
		if (btnPrev != null)
		{
			btnPrev.setVisibility(pager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
		}

		ImageButton btnNext = (ImageButton) getActivity().findViewById(R.id.nextbutton);
		if (btnNext != null)
		{
			btnNext.setVisibility(pager.getCurrentItem() == pager.getAdapter().getCount() - 1 ? View.GONE : View.VISIBLE);
		}
	}
}
