/*
 * Stand-in for CarouselView (a view library not served here): a FrameLayout holding a ViewPager
 * of image pages. Once both the image listener and the page count are set (in either order), it
 * makes one ImageView per page and has the listener fill each of them.
 */
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private ImageListener imageListener;
    private int pageCount;

    public CarouselView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's CarouselView, this stub draws no page indicator and never advances
     * pages by itself; pages change only when the ViewPager is swiped or set.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        fillPages();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        fillPages();
    }

    private void fillPages() {
        final List<ImageView> pages = new ArrayList<>();
        if (imageListener != null) {
            for (int position = 0; position < pageCount; position++) {
                ImageView page = new ImageView(getContext());
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageListener.setImageForPosition(position, page);
                pages.add(page);
            }
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
