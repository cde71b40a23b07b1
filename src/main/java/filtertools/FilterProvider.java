/*
 * Each call returns a new list of new filter objects in NAMES order, so bitmaps set on one list
 * never reach another.
 */
package filtertools;

import java.util.ArrayList;
import java.util.List;

import filtermodel.FilterEffect;

/** The filters offered on a photo, the original first. */
public class FilterProvider {
    private static final String[] NAMES = {"Original", "Grayscale", "Sepia", "Invert", "Warm", "Cool", "Bright", "Contrast"};

    public List<FilterEffect> getFilters() {
        List<FilterEffect> filters = new ArrayList<>();
        for (String name : NAMES) filters.add(new FilterEffect(name));
        return filters;
    }
}
