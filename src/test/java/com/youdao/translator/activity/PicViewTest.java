/*
 * Checks that PicViewActivity, given two image URLs and start position 1, opens on the second page
 * with the index label "2/2", and that moving the pager to page 0 changes the label to "1/2".
 */
package com.youdao.translator.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.youdao.translator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PicViewTest {

    @Test
    public void opensAtTheGivenImageAndSwipes() {
        Intent intent = new Intent().putStringArrayListExtra("image_list", new ArrayList<>(Arrays.asList(
                "http://www.translator.example/a.jpg", "http://www.translator.example/b.jpg")))
                .putExtra("image_position", 1);
        PicViewActivity activity = Robolectric.buildActivity(PicViewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pic_view_pager);
        TextView index = (TextView) activity.findViewById(R.id.tv_pic_index);
        assertEquals(1, pager.getCurrentItem());
        // The label is one-based: position 1 of two images reads "2/2".
        assertEquals("2/2", index.getText().toString());
        // The label is checked right after, with no looper idle, so it must update during
        // setCurrentItem.
        pager.setCurrentItem(0);
        assertEquals("1/2", index.getText().toString());
    }
}
