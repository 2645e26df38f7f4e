package com.torretor.bmcore.manager.picture;

/**
 * One MediaStore image. Two items are equal when their paths are equal.
 */
public class ImageItem {

    public String imageId;
    public String imagePath;
    /** Last-modified time. */
    public long time;
    public int size;
    public String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        String otherPath = ((ImageItem) o).imagePath;
        return imagePath == null ? otherPath == null : imagePath.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return imagePath == null ? 0 : imagePath.hashCode();
    }
}
