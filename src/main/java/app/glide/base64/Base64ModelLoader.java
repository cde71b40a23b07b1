package app.glide.base64;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import app.decrypt.MessengerUtils;

public final class Base64ModelLoader implements ModelLoader {
	
	@Override
	public boolean handles(final Object model) {
    	String modelAsString = (String) model;
    	return isBase64(modelAsString);
  	}

  	@Override
  	public LoadData buildLoadData(final Object model, final int width, final int height, final Options options) {
    	String modelAsString = (String) model;
    	return buildLoadData(modelAsString, width, height, options);
  	}

  	public LoadData buildLoadData(final String model, final int width, final int height, final Options options) {
    	Base64DataFetcher fetcher = new Base64DataFetcher(model);
    	return new LoadData(new ObjectKey(model), fetcher);
  	}

  	public boolean isBase64(final String model) {
    	return MessengerUtils.isBase64(model);
  	}
}
