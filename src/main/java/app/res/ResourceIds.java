/*
 * Exposes the app theme's style resource id as a constant other code can read.
 */
package app.res;

import xyz.garvira.vxm.R;

public abstract class ResourceIds {
	public final static int themeResId;
	
	static {
		themeResId = R.style.AppTheme;
	}
}
