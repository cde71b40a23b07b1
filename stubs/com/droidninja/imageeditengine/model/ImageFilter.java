// Stand-in for the image-edit engine's ImageFilter: the filter a photo is processed with, by name.
package com.droidninja.imageeditengine.model;

public class ImageFilter {
    public String filterName;

    public ImageFilter(String filterName) { this.filterName = filterName; }
}
