// Stand-in for Matisse's MimeType.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Matisse also lists WEBP, MPEG, QUICKTIME and more.
 */
public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/x-ms-bmp"),
    MP4("video/mp4"), THREEGPP("video/3gpp"), THREEGPP2("video/3gpp2");

    final String mimeTypeName;

    MimeType(String mimeTypeName) { this.mimeTypeName = mimeTypeName; }

    public static Set<MimeType> of(MimeType type, MimeType... rest) { return EnumSet.of(type, rest); }

    @Override public String toString() { return mimeTypeName; }
}
