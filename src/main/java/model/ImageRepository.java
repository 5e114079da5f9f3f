/*
 * One static, process-wide list: the grid fills it when a bucket is chosen, and other screens read
 * it.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the bucket last shown, newest first. ImageDetailActivity pages over it by index.
 */
public abstract class ImageRepository {

    public static List<ImageItem> images = new ArrayList<>();
}
