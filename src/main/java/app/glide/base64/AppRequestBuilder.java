package app.glide.base64;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.h_2;
import com.bumptech.glide.k_2;
import com.bumptech.glide.l_2;

import d2.j_2;

import java.io.File;

import k2.n_2;

public class AppRequestBuilder extends k_2 {
	AppRequestBuilder(
			final com.bumptech.glide.c_2 glide,
			final l_2 requestManager,
			final Class modelClass,
			final Context context) {
		super(glide, requestManager, modelClass, context);
	}

	@Override
	public AppRequestBuilder t0(final t2.e_2 options) {
		return (AppRequestBuilder) super.t0(options);
	}

	@Override
	public AppRequestBuilder b(final t2.a_2 options) {
		return (AppRequestBuilder) super.b(options);
	}

	@Override
	public AppRequestBuilder clone() {
		return (AppRequestBuilder) super.clone();
	}

	@Override
	public AppRequestBuilder h(final Class clazz) {
		return (AppRequestBuilder) super.h(clazz);
	}

	@Override
	public AppRequestBuilder j(final j_2 compression) {
		return (AppRequestBuilder) super.j(compression);
	}

	@Override
	public AppRequestBuilder k(final n_2 encodeFormat) {
		return (AppRequestBuilder) super.k(encodeFormat);
	}

	@Override
	public AppRequestBuilder J0(t2.e_2 requestListener) {
		return (AppRequestBuilder) super.J0(requestListener);
	}

	@Override
	public AppRequestBuilder K0(final Uri uri) {
		return (AppRequestBuilder) super.K0(uri);
	}

	@Override
	public AppRequestBuilder L0(final File file) {
		return (AppRequestBuilder) super.L0(file);
	}

	@Override
	public AppRequestBuilder M0(final Integer integer) {
		return (AppRequestBuilder) super.M0(integer);
	}

	@Override
	public AppRequestBuilder N0(final Object model) {
		return (AppRequestBuilder) super.N0(model);
	}

	@Override
	public AppRequestBuilder O0(final String string) {
		return (AppRequestBuilder) super.O0(string);
	}

	@Override
	public AppRequestBuilder P0(final byte[] model) {
		return (AppRequestBuilder) super.P0(model);
	}

	@Override
	public AppRequestBuilder U() {
		return (AppRequestBuilder) super.U();
	}

	@Override
	public AppRequestBuilder V() {
		return (AppRequestBuilder) super.V();
	}

	@Override
	public AppRequestBuilder W() {
		return (AppRequestBuilder) super.W();
	}

	@Override
	public AppRequestBuilder X() {
		return (AppRequestBuilder) super.X();
	}

	@Override
	public AppRequestBuilder a0(final int width, final int height) {
		return (AppRequestBuilder) super.a0(width, height);
	}

	@Override
	public AppRequestBuilder b0(final int placeholderResId) {
		return (AppRequestBuilder) super.b0(placeholderResId);
	}

	@Override
	public AppRequestBuilder c0(final Drawable drawable) {
		return (AppRequestBuilder) super.c0(drawable);
	}

	@Override
	public AppRequestBuilder d0(final h_2 priority) {
		return (AppRequestBuilder) super.d0(priority);
	}

	@Override
	public AppRequestBuilder k0(final b2.g_2 option, final Object value) {
		return (AppRequestBuilder) super.k0(option, value);
	}

	@Override
	public AppRequestBuilder l0(b2.f_2 signature) {
		return (AppRequestBuilder) super.l0(signature);
	}

	@Override
	public AppRequestBuilder m0(float sizeMultiplier) {
		return (AppRequestBuilder) super.m0(sizeMultiplier);
	}

	@Override
	public AppRequestBuilder n0(boolean skipMemoryCache) {
		return (AppRequestBuilder) super.n0(skipMemoryCache);
	}

	@Override
	public AppRequestBuilder o0(b2.l_2 transformation) {
		return (AppRequestBuilder) super.o0(transformation);
	}

	@Override
	public AppRequestBuilder s0(boolean isTransformationRequired) {
		return (AppRequestBuilder) super.s0(isTransformationRequired);
	}
}
