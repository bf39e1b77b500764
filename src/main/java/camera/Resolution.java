/*
 * A pair of pixel dimensions. Two instances are equal when both the width and the height match,
 * which lets CameraHelper.findClosestSize find a wanted size in a list with contains.
 */
package camera;

public class Resolution {

    public int width;
    public int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object object) {
        boolean same = false;
        // Anything that is not a Resolution, null included, is never equal.
        if (!(object instanceof Resolution)) {
            return false;
        }
        if (this == object) return true;
        same = ((Resolution) object).getWidth() == getWidth()
                && ((Resolution) object).getHeight() == getHeight();
        return same;
    }
}
