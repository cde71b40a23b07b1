package app.glide.base64;

import b2.h_2;

import h2.m_2;

import codec.DecryptionHelper;

public final class Base64ModelLoader implements m_2 {
	
	@Override
	public boolean a(final Object model) {
    	String modelAsString = (String) model;
    	return isBase64(modelAsString);
  	}

  	@Override
  	public a_2 b(final Object model, final int width, final int height, final h_2 options) {
    	String modelAsString = (String) model;
    	return buildLoadData(modelAsString, width, height, options);
  	}

  	public a_2 buildLoadData(final String model, final int width, final int height, final h_2 options) {
    	Base64DataFetcher fetcher = new Base64DataFetcher(model);
    	return new a_2(new w2.d_2(model), fetcher);
  	}

  	public boolean isBase64(final String model) {
    	return DecryptionHelper.isBase64(model);
  	}
}
