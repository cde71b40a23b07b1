/*
 * Lets Glide treat a String model that MessengerUtils.isBase64 accepts as an image encoded inline.
 * handles decides whether this loader applies to a model. buildLoadData pairs a cache key with a
 * Base64DataFetcher that does the decoding later.
 */
package app.glide.base64;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import app.decrypt.MessengerUtils;

public final class Base64ModelLoader implements ModelLoader {
	
	@Override
	public boolean handles(final Object model) {
    	// The cast assumes the loader is registered for String models only; any other model type
    	// would throw ClassCastException here.
    	return isBase64((String) model);
  	}

  	@Override
  	public LoadData buildLoadData(final Object model, final int width, final int height, final Options options) {
    	return buildLoadData((String) model, width, height, options);
  	}

  	public LoadData buildLoadData(final String model, final int width, final int height, final Options options) {
    	// The whole Base64 string is the cache key, so the same text reuses the same cached image.
    	return new LoadData(new ObjectKey(model), new Base64DataFetcher(model));
  	}

  	public boolean isBase64(final String model) {
    	return MessengerUtils.isBase64(model);
  	}
}
