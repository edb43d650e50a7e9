/*
 * Reduces a width and height by their greatest common divisor, so sizes of the same shape yield
 * equal keys; instances sort by width divided by height.
 */
package com.youdao.translator.camera.params;

/**
 * A width:height ratio in lowest terms, so that sizes of the same shape compare equal.
 */
public class AspectRatio implements Comparable<AspectRatio> {
    /** The camera's usual 4:3. */
    public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);

    private final int mX;
    private final int mY;

    /**
     * For example, of(1920, 1080) has a gcd of 120 and gives 16:9.
     */
    public static AspectRatio of(int x, int y) {
        int gcd = gcd(x, y);
        return new AspectRatio(x / gcd, y / gcd);
    }

    private AspectRatio(int x, int y) {
        mX = x;
        mY = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AspectRatio)) {
            return false;
        }
        AspectRatio ratio = (AspectRatio) o;
        return mX == ratio.mX && mY == ratio.mY;
    }

    @Override
    public int hashCode() {
        // Rotates mX by 16 bits and XORs it with mY, so swapped values such as 4:3 and 3:4 hash
        // differently.
        return mY ^ ((mX << (Integer.SIZE / 2)) | (mX >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(AspectRatio another) {
        // Sorts by the float quotient, so 4:3 (1.33) comes before 16:9 (1.78).
        return Float.compare((float) mX / mY, (float) another.mX / another.mY);
    }

    /**
     * Euclid's algorithm; gcd(1920, 1080) steps through remainders 840, 240 and 120, then 0, and
     * returns 120.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }
}
