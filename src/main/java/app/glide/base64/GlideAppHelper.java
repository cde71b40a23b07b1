/*
 * Returns the app's request manager for a Context by casting the manager that Glide creates.
 */
package app.glide.base64;

import android.content.Context;

public abstract class GlideAppHelper {
	/**
	 * Get application glide
	 */
	public static AppRequestManager getAppGlide(final Context context) {
		// The cast only succeeds when Glide is set up to create AppRequestManager instances.
		// Otherwise it throws ClassCastException.
		return (AppRequestManager)com.bumptech.glide.Glide.with(context);
	}
}
