/*
 * Holds one directory's photos, its name, path and cover photo.
 */
package net.torvonia.app.xstapp.activity.photoalbum.model;

import java.util.List;

public class PhotoFolder {
    public String name;
    public String path;
    public PhotoItem cover;
    public List<PhotoItem> photos;
}
