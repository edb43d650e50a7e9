package com.youdao.translator.data.ocr;

/**
 * A region's box, parsed from the server's "x,y,width,height"; two boxes are equal when those are.
 */
public class OCRBoundingBox {
    private int x;
    private int y;
    private int width;
    private int height;
    private int expansion;

    public OCRBoundingBox(String boundingBox) {
        // Needs at least four comma-separated integers, spaces allowed, e.g. "10, 20, 300, 40".
        // Fewer parts throw ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] parts = boundingBox.split(",");
        x = Integer.parseInt(parts[0].trim());
        y = Integer.parseInt(parts[1].trim());
        width = Integer.parseInt(parts[2].trim());
        height = Integer.parseInt(parts[3].trim());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** How far, in pixels, the text may grow to the right of the box. */
    public void setExpansion(int expansion) {
        this.expansion = expansion;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OCRBoundingBox)) {
            return false;
        }
        OCRBoundingBox box = (OCRBoundingBox) o;
        // expansion takes no part in equality or the hash, so a box stays equal to its copy after
        // setExpansion.
        return x == box.x && y == box.y && width == box.width && height == box.height;
    }

    @Override
    public int hashCode() {
        // For x 1, y 2, width 3, height 4 this gives ((31 + 2) * 31 + 3) * 31 + 4 = 31810.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
