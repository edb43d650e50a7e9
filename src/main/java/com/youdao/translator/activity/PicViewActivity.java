/*
 * Full-screen pager that shows one zoomable image per entry of the image list, loaded with Glide
 * when the pager creates the page and removed when the page is destroyed. It opens at the
 * requested position and keeps an "n/total" label in step with the selected page. Tapping any
 * image closes the screen with a fade.
 */
package com.youdao.translator.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;

import java.util.ArrayList;

/**
 * Swipeable, zoomable viewer of the page's images (extras "image_list" and "image_position").
 */
public class PicViewActivity extends BaseActivity {

    @ViewId(R.id.pic_view_pager)
    private ViewPager mViewPager;
    @ViewId(R.id.tv_pic_index)
    private TextView mIndexView;

    private ArrayList<String> mImages;
    private int mPosition;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic_view;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void readIntent() {
        mImages = getIntent().getStringArrayListExtra("image_list");
        // A missing list becomes empty, so the adapter reports zero pages and the label stays
        // blank.
        if (mImages == null) {
            mImages = new ArrayList<String>();
        }
        // Negative positions are raised to 0. A value past the end is left to setCurrentItem,
        // which clamps it to the last page.
        mPosition = Math.max(0, getIntent().getIntExtra("image_position", 0));
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its image view itself, so the view and the object are
                // the same.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GestureImageView imageView = new GestureImageView(container.getContext());
                Glide.with(PicViewActivity.this).load(mImages.get(position)).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The page is added at full size before being returned as its own key.
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mViewPager.setCurrentItem(mPosition);
        // Reads the pager's actual current item rather than mPosition, so the label matches after
        // clamping; for example, position 9 with 3 images shows "3/3".
        showIndex(mViewPager.getCurrentItem());
    }

    @Override
    protected void setListeners() {
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
    }

    private void showIndex(int position) {
        // Positions are 0-based, so the first of five images reads "1/5".
        mIndexView.setText(mImages.isEmpty() ? "" : (position + 1) + "/" + mImages.size());
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish(), so closing uses a fade instead of the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
