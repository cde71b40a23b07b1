/*
 * Extends Glide's RequestBuilder so that each chained call returns AppRequestBuilder, not the base
 * type. Callers can then keep chaining app-specific builder calls. Every override delegates to the
 * superclass and only narrows the return type by a cast. Instances are created by
 * AppRequestManager, which hands itself and the requested result class to the package-private
 * constructor.
 */
package app.glide.base64;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class AppRequestBuilder extends RequestBuilder {
	/**
	 * Package-private, so AppRequestManager.as is the only place shown that builds one. The Class
	 * argument is the result type passed to as(), not the type of the model that gets loaded.
	 */
	AppRequestBuilder(
			final Glide glide,
			final RequestManager requestManager,
			final Class modelClass,
			final Context context) {
		super(glide, requestManager, modelClass, context);
	}

	/**
	 * Every cast below assumes the superclass returns this same builder, or a copy made from it,
	 * which keeps the runtime class. If a superclass call returned a plain RequestBuilder, the
	 * cast would throw ClassCastException.
	 */
	@Override
	public AppRequestBuilder addListener(final RequestListener requestListener) {
		return (AppRequestBuilder) super.addListener(requestListener);
	}

	@Override
	public AppRequestBuilder apply(final BaseRequestOptions options) {
		return (AppRequestBuilder) super.apply(options);
	}

	/**
	 * Gives an independent builder to configure, so one base request can serve several loads
	 * without later options leaking back into it.
	 */
	@Override
	public AppRequestBuilder clone() {
		return (AppRequestBuilder) super.clone();
	}

	@Override
	public AppRequestBuilder decode(final Class clazz) {
		return (AppRequestBuilder) super.decode(clazz);
	}

	@Override
	public AppRequestBuilder diskCacheStrategy(final DiskCacheStrategy strategy) {
		return (AppRequestBuilder) super.diskCacheStrategy(strategy);
	}

	@Override
	public AppRequestBuilder downsample(final DownsampleStrategy strategy) {
		return (AppRequestBuilder) super.downsample(strategy);
	}

	/**
	 * Unlike addListener above, Glide's listener call replaces any listeners already set rather
	 * than adding to them.
	 */
	@Override
	public AppRequestBuilder listener(RequestListener requestListener) {
		return (AppRequestBuilder) super.listener(requestListener);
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
	public AppRequestBuilder load(final Integer integer) {
		return (AppRequestBuilder) super.load(integer);
	}

	/**
	 * Overloads are chosen at compile time, so a String typed as Object reaches this method rather
	 * than load(String). Either way, Glide picks a model loader from the model's runtime type.
	 */
	@Override
	public AppRequestBuilder load(final Object model) {
		return (AppRequestBuilder) super.load(model);
	}

	@Override
	public AppRequestBuilder load(final String string) {
		return (AppRequestBuilder) super.load(string);
	}

	@Override
	public AppRequestBuilder load(final byte[] model) {
		return (AppRequestBuilder) super.load(model);
	}

	@Override
	public AppRequestBuilder optionalCenterCrop() {
		return (AppRequestBuilder) super.optionalCenterCrop();
	}

	@Override
	public AppRequestBuilder optionalCenterInside() {
		return (AppRequestBuilder) super.optionalCenterInside();
	}

	@Override
	public AppRequestBuilder optionalCircleCrop() {
		return (AppRequestBuilder) super.optionalCircleCrop();
	}

	@Override
	public AppRequestBuilder optionalFitCenter() {
		return (AppRequestBuilder) super.optionalFitCenter();
	}

	/**
	 * Width and height are in pixels and replace the target's measured size when the image is
	 * decoded.
	 */
	@Override
	public AppRequestBuilder override(final int width, final int height) {
		return (AppRequestBuilder) super.override(width, height);
	}

	@Override
	public AppRequestBuilder placeholder(final int placeholderResId) {
		return (AppRequestBuilder) super.placeholder(placeholderResId);
	}

	@Override
	public AppRequestBuilder placeholder(final Drawable drawable) {
		return (AppRequestBuilder) super.placeholder(drawable);
	}

	@Override
	public AppRequestBuilder priority(final Priority priority) {
		return (AppRequestBuilder) super.priority(priority);
	}

	/**
	 * Stores a typed option that decoders and loaders can read, in the same way the loaders
	 * registered for the app would.
	 */
	@Override
	public AppRequestBuilder set(final Option option, final Object value) {
		return (AppRequestBuilder) super.set(option, value);
	}

	@Override
	public AppRequestBuilder signature(Key signature) {
		return (AppRequestBuilder) super.signature(signature);
	}

	@Override
	public AppRequestBuilder sizeMultiplier(float sizeMultiplier) {
		return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public AppRequestBuilder skipMemoryCache(boolean skipMemoryCache) {
		return (AppRequestBuilder) super.skipMemoryCache(skipMemoryCache);
	}

	@Override
	public AppRequestBuilder transform(Transformation transformation) {
		return (AppRequestBuilder) super.transform(transformation);
	}

	@Override
	public AppRequestBuilder useAnimationPool(boolean flag) {
		return (AppRequestBuilder) super.useAnimationPool(flag);
	}
}
