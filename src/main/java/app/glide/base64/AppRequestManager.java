package app.glide.base64;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.l_2;

import java.io.File;

import q2.r_2;

public class AppRequestManager extends l_2 {
	public AppRequestManager(
			final com.bumptech.glide.c_2 glide,
			final q2.l_2 lifecycle,
			final r_2 treeNode,
			final Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public AppRequestBuilder i(final Class clazz) {
		return new AppRequestBuilder(n, this, clazz, o);
	}

	@Override
	protected void A(t2.f_2 options) {
		if (!(options instanceof AppRequestOptions))
			options = new AppRequestOptions().b(options);
		
		super.A(options);
	}

  	@Override
  	public AppRequestBuilder k() {
    	return (AppRequestBuilder) super.k();
  	}

	@Override
	public AppRequestBuilder l() {
		return (AppRequestBuilder) super.l();
	}

	@Override
	public AppRequestBuilder m() {
    	return (AppRequestBuilder) super.m();
  	}

  	@Override
  	public AppRequestBuilder r(final Uri uri) {
    	return (AppRequestBuilder) super.r(uri);
  	}

  	@Override
  	public AppRequestBuilder s(final File file) {
    	return (AppRequestBuilder) super.s(file);
  	}

  	@Override
  	public AppRequestBuilder t(final Integer resourceId) {
    	return (AppRequestBuilder) super.t(resourceId);
	}

	@Override
	public AppRequestBuilder u(final Object model) {
    	return (AppRequestBuilder) super.u(model);
  	}

  	@Override
  	public AppRequestBuilder v(final String string) {
    	return (AppRequestBuilder) super.v(string);
  	}
}
