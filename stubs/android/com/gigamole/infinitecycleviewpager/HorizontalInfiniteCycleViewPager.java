// Stand-in for com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager (Devlight InfiniteCycleViewPager):
// a support ViewPager that repeats its adapter's pages around the start page (past the last comes the first),
// scales them between min and max by their distance from the centre and snaps with the given scroll duration.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class HorizontalInfiniteCycleViewPager extends ViewPager implements ViewPager.PageTransformer {
    /** Times the pages are repeated; the pager starts in the middle, so it cycles both ways. */
    private static final int CYCLES = 1000;

    private PagerAdapter pages;
    private boolean mediumScaled = true;
    private float maxScale = 0.8f, minScale = 0.55f, centerOffset, minOffset;

    public HorizontalInfiniteCycleViewPager(Context context) {
        this(context, null);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, this);
    }

    /** Like the library, cycles only when there are more than two pages. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        pages = adapter;
        super.setAdapter(adapter == null ? null : new PagerAdapter() {
            int page(int position) {
                int n = pages.getCount();
                return n > 0 ? position % n : position;
            }

            @Override
            public int getCount() {
                int n = pages.getCount();
                return n > 2 ? n * CYCLES : n;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return pages.instantiateItem(container, page(position));
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                pages.destroyItem(container, page(position), object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return pages.isViewFromObject(view, object);
            }

            @Override
            public int getItemPosition(Object object) {
                return pages.getItemPosition(object);
            }
        });
        centre();
    }

    /** Re-reads the adapter's pages and moves back to the middle of the cycle, on the same page. */
    public void notifyDataSetChanged() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            centre();
        }
    }

    private void centre() {
        int n = pages == null ? 0 : pages.getCount();
        if (n > 2) {
            setCurrentItem(n * CYCLES / 2 + getCurrentItem() % n, false);
        }
    }

    public void setScrollDuration(final int duration) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** true: scale passes smoothly min -> medium -> max; false: it jumps from min to max half-way. */
    public void setMediumScaled(boolean mediumScaled) {
        this.mediumScaled = mediumScaled;
    }

    public void setMaxPageScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinPageScale(float minScale) {
        this.minScale = minScale;
    }

    /** Distance (px) of each page from the centre when two pages share it half-way through a scroll. */
    public void setCenterPageScaleOffset(float centerOffset) {
        this.centerOffset = centerOffset;
    }

    /** Distance (px) from the pager's edge to the outer edge of the min-scaled side pages. */
    public void setMinPageScaleOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    @Override
    public void transformPage(View page, float position) {
        float d = Math.min(1f, Math.abs(position));
        float scale = mediumScaled ? maxScale - (maxScale - minScale) * d : (d < 0.5f ? maxScale : minScale);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // where the page's centre goes, measured from the pager's centre
        float w = page.getWidth();
        float side = w / 2 - w * minScale / 2 - minOffset;
        float shift = d <= 0.5f ? centerOffset * d * 2 : centerOffset + (side - centerOffset) * (d - 0.5f) * 2;
        page.setTranslationX(Math.signum(position) * shift - position * w);
        page.setTranslationZ(-d); // the centre page is drawn over the side pages
    }
}
