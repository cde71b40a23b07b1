/*
 * A named filter that also carries its preview bitmap, which stays null until assigned.
 */
package filtermodel;

import android.graphics.Bitmap;

import com.droidninja.imageeditengine.model.ImageFilter;

/** A photo filter by name, with the preview it gave. */
public class FilterEffect extends ImageFilter {
    public Bitmap bitmap;

    public FilterEffect(String name) {
        super(name);
    }
}
