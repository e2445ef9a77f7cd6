package gr.cytaza.safebackhomedrivers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One call card per open call for MapActivity's cycling pager. A null array means no pages.
 * Only the one-way cards (isTwoWay false) exist, so every page is a call_card_item.
 */
public class HorizontalPagerAdapter extends PagerAdapter {

    private Utils.LibraryObject[] mItems;
    private LayoutInflater mLayoutInflater;

    public HorizontalPagerAdapter(Context context, boolean isTwoWay, Utils.LibraryObject[] items) {
        mItems = items;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.length;
    }

    // Every page is rebuilt on notifyDataSetChanged, so refreshed calls replace the old cards.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mLayoutInflater.inflate(R.layout.call_card_item, container, false);
        Utils.setupItem(view, mItems[position]);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
