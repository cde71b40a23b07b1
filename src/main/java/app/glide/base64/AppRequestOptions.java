package app.glide.base64;

import android.graphics.drawable.Drawable;

import b2.l_2;

import com.bumptech.glide.h_2;

import d2.j_2;

import k2.n_2;

public final class AppRequestOptions extends t2.f_2 {
  @Override
  public AppRequestOptions e() {
    return (AppRequestOptions) super.e();
  }

  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions h(final Class decodeClass) {
    return (AppRequestOptions) super.h(decodeClass);
  }

  @Override
  public AppRequestOptions j(final j_2 compression) {
    return (AppRequestOptions) super.j(compression);
  }

  @Override
  public AppRequestOptions k(final n_2 encodeFormat) {
    return (AppRequestOptions) super.k(encodeFormat);
  }

  @Override
  public AppRequestOptions l() {
    return (AppRequestOptions) super.l();
  }

  @Override
  public AppRequestOptions U() {
    return (AppRequestOptions) super.U();
  }

  @Override
  public AppRequestOptions V() {
    return (AppRequestOptions) super.V();
  }

  @Override
  public AppRequestOptions W() {
    return (AppRequestOptions) super.W();
  }

  @Override
  public AppRequestOptions X() {
    return (AppRequestOptions) super.X();
  }

  @Override
  public AppRequestOptions a0(final int width, final int height) {
    return (AppRequestOptions) super.a0(width, height);
  }

  @Override
  public AppRequestOptions b0(final int placeholderId) {
    return (AppRequestOptions) super.b0(placeholderId);
  }

  @Override
  public AppRequestOptions c0(final Drawable placeholderDrawable) {
    return (AppRequestOptions) super.c0(placeholderDrawable);
  }

  @Override
  public AppRequestOptions d0(final h_2 priority) {
    return (AppRequestOptions) super.d0(priority);
  }

  @Override
  public AppRequestOptions k0(final b2.g_2 option, final Object value) {
    return (AppRequestOptions) super.k0(option, value);
  }

  @Override
  public AppRequestOptions l0(final b2.f_2 key) {
    return (AppRequestOptions) super.l0(key);
  }

  @Override
  public AppRequestOptions m0(final float sizeMultiplier) {
    return (AppRequestOptions) super.m0(sizeMultiplier);
  }

  @Override
  public AppRequestOptions n0(final boolean skipMemoryCache) {
    return (AppRequestOptions) super.n0(skipMemoryCache);
  }

  @Override
  public AppRequestOptions o0(final l_2 transformation) {
    return (AppRequestOptions) super.o0(transformation);
  }

  @Override
  public AppRequestOptions s0(final boolean isTransformationRequired) {
    return (AppRequestOptions) super.s0(isTransformationRequired);
  }

  @Override
  public AppRequestOptions b(final t2.a_2 options) {
    return (AppRequestOptions) super.b(options);
  }

  @Override
  public AppRequestOptions c() {
    return (AppRequestOptions) super.c();
  }
}
