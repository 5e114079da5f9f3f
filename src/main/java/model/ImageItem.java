/*
 * Holds only a picture's MediaStore id and never changes after construction.
 */
package model;

/**
 * One picture of a bucket, named by its MediaStore id.
 */
public class ImageItem {

    private final long id;

    public ImageItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
