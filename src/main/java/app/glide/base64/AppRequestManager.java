/*
 * Supplies the builders and options used for every request made through this manager. as() builds
 * AppRequestBuilder directly, so each asX and load call on the superclass flows through it and can
 * be cast back. setRequestOptions converts any plain RequestOptions into AppRequestOptions before
 * storing them, so every option object the manager holds is the app subtype.
 */
package app.glide.base64;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {
	public AppRequestManager(
			final Glide glide,
			final Lifecycle lifecycle,
			final RequestManagerTreeNode treeNode,
			final Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public AppRequestBuilder as(final Class clazz) {
		// Glide's asDrawable, asFile, asGif and load methods build their builders through as(),
		// which is why the casts in those overrides hold.
		return new AppRequestBuilder(glide, this, clazz, context);
	}

	@Override
	protected void setRequestOptions(RequestOptions options) {
		// A plain RequestOptions is copied into a fresh AppRequestOptions via apply, so its
		// settings are kept while the stored type changes. Options that are already
		// AppRequestOptions are stored as they are.
		if (!(options instanceof AppRequestOptions))
			options = new AppRequestOptions().apply(options);
		
		super.setRequestOptions(options);
	}

  	@Override
  	public AppRequestBuilder asDrawable() {
    	return (AppRequestBuilder) super.asDrawable();
  	}

	@Override
	public AppRequestBuilder asFile() {
		return (AppRequestBuilder) super.asFile();
	}

	@Override
	public AppRequestBuilder asGif() {
    	return (AppRequestBuilder) super.asGif();
  	}

  	@Override
  	public AppRequestBuilder load(final Uri uri) {
    	return (AppRequestBuilder) super.load(uri);
  	}

  	@Override
  	public AppRequestBuilder load(final File file) {
    	return (AppRequestBuilder) super.load(file);
  	}

  	@Override
  	public AppRequestBuilder load(final Integer resourceId) {
    	return (AppRequestBuilder) super.load(resourceId);
	}

	@Override
	public AppRequestBuilder load(final Object model) {
    	return (AppRequestBuilder) super.load(model);
  	}

  	@Override
  	public AppRequestBuilder load(final String string) {
    	return (AppRequestBuilder) super.load(string);
  	}
}
