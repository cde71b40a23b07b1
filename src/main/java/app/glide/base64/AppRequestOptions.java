/*
 * Narrows the return type of Glide's RequestOptions methods to AppRequestOptions so chained option
 * calls keep the subtype. Each override calls the superclass and casts the result. The cast holds
 * because Glide's option methods return the same object, or a clone of it, which keeps the runtime
 * class. AppRequestManager relies on this class when it wraps incoming options, and the class is
 * final so that nothing else changes that behaviour.
 */
package app.glide.base64;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions {
  @Override
  public AppRequestOptions centerCrop() {
    return (AppRequestOptions) super.centerCrop();
  }

  /**
   * Object cloning keeps the runtime class, so the copy is still an AppRequestOptions. Later
   * changes to the copy do not touch this instance.
   */
  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions decode(final Class decodeClass) {
    return (AppRequestOptions) super.decode(decodeClass);
  }

  @Override
  public AppRequestOptions diskCacheStrategy(final DiskCacheStrategy strategy) {
    return (AppRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestOptions downsample(final DownsampleStrategy strategy) {
    return (AppRequestOptions) super.downsample(strategy);
  }

  @Override
  public AppRequestOptions dontAnimate() {
    return (AppRequestOptions) super.dontAnimate();
  }

  /**
   * The optional transforms apply only when the decoded resource type supports them. Unsupported
   * types are left untransformed rather than making the load fail.
   */
  @Override
  public AppRequestOptions optionalCenterCrop() {
    return (AppRequestOptions) super.optionalCenterCrop();
  }

  @Override
  public AppRequestOptions optionalCenterInside() {
    return (AppRequestOptions) super.optionalCenterInside();
  }

  @Override
  public AppRequestOptions optionalCircleCrop() {
    return (AppRequestOptions) super.optionalCircleCrop();
  }

  @Override
  public AppRequestOptions optionalFitCenter() {
    return (AppRequestOptions) super.optionalFitCenter();
  }

  @Override
  public AppRequestOptions override(final int width, final int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  @Override
  public AppRequestOptions placeholder(final int placeholderId) {
    return (AppRequestOptions) super.placeholder(placeholderId);
  }

  @Override
  public AppRequestOptions placeholder(final Drawable placeholderDrawable) {
    return (AppRequestOptions) super.placeholder(placeholderDrawable);
  }

  @Override
  public AppRequestOptions priority(final Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  /**
   * Adds or replaces the value for this option key, and the value becomes part of the request's
   * option set.
   */
  @Override
  public AppRequestOptions set(final Option option, final Object value) {
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  public AppRequestOptions signature(final Key key) {
    return (AppRequestOptions) super.signature(key);
  }

  @Override
  public AppRequestOptions sizeMultiplier(final float sizeMultiplier) {
    return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public AppRequestOptions skipMemoryCache(final boolean skipMemoryCache) {
    return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public AppRequestOptions transform(final Transformation transformation) {
    return (AppRequestOptions) super.transform(transformation);
  }

  @Override
  public AppRequestOptions useAnimationPool(final boolean flag) {
    return (AppRequestOptions) super.useAnimationPool(flag);
  }

  /**
   * Merges the given options into this instance, so values set in the argument overwrite matching
   * ones already set here.
   */
  @Override
  public AppRequestOptions apply(final BaseRequestOptions options) {
    return (AppRequestOptions) super.apply(options);
  }

  /**
   * Marks these options so that a later change on a locked instance works on a clone instead of
   * the shared object.
   */
  @Override
  public AppRequestOptions autoClone() {
    return (AppRequestOptions) super.autoClone();
  }
}
