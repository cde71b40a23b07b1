/*
 * Holds the R.id.erv_list resource id as a static constant.
 */
package app.resource.ids;

import xyz.garvira.vxm.R;

public abstract class ResourceIds {
    public static final int resId = R.id.erv_list;
}
