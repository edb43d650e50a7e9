/*
 * Stand-in for the native part of com.youdao.vision.YDVision (libYDVision.so), which can't be had: Robolectric
 * shadows its one native. For each text box it takes the background colour (the median of the box's border
 * ring), paints the box with it in place, and gives back the text colour of that box (the median of the
 * pixels inside that stand farthest from the background), which the overlay uses for the region's text.
 */
package stubs.natives;

import android.graphics.Rect;

import com.youdao.vision.YDVision;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

@Implements(YDVision.class)
public class ShadowYDVision {

    @Implementation
    protected static int[] removeTextBackgroundByRegion(Vector<Rect> boxList, int[] pixels, int width, int height,
                                                        float textAngle) {
        int[] textColors = new int[boxList.size()];
        for (int b = 0; b < boxList.size(); b++) {
            Rect box = new Rect(boxList.get(b));
            if (!box.intersect(0, 0, width, height) || box.isEmpty()) {
                textColors[b] = 0xffffffff;
                continue;
            }
            List<Integer> ring = new ArrayList<>();
            for (int x = box.left; x < box.right; x++) {
                ring.add(pixels[box.top * width + x]);
                ring.add(pixels[(box.bottom - 1) * width + x]);
            }
            for (int y = box.top; y < box.bottom; y++) {
                ring.add(pixels[y * width + box.left]);
                ring.add(pixels[y * width + box.right - 1]);
            }
            int background = median(ring);
            List<Integer> inside = new ArrayList<>();
            int farthest = 0;
            for (int y = box.top; y < box.bottom; y++) {
                for (int x = box.left; x < box.right; x++) {
                    farthest = Math.max(farthest, distance(pixels[y * width + x], background));
                }
            }
            for (int y = box.top; y < box.bottom; y++) {
                for (int x = box.left; x < box.right; x++) {
                    int p = pixels[y * width + x];
                    if (distance(p, background) * 2 >= farthest) {
                        inside.add(p);
                    }
                    pixels[y * width + x] = background;
                }
            }
            textColors[b] = inside.isEmpty() || farthest == 0 ? (~background | 0xff000000) : median(inside);
        }
        return textColors;
    }

    /** The colour whose luminance is the median. */
    private static int median(List<Integer> colors) {
        List<Integer> sorted = new ArrayList<>(colors);
        Collections.sort(sorted, (a, b) -> Integer.compare(luma(a), luma(b)));
        return sorted.get(sorted.size() / 2) | 0xff000000;
    }

    private static int luma(int c) {
        return ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }
}
