/*
 * Builds the Base64ModelLoader when Glide sets up its loaders. Each build call returns a new
 * loader, and teardown has nothing to release because the loader keeps no state.
 */
package app.glide.base64;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class Base64ModelLoaderFactory implements ModelLoaderFactory {
	@Override
	public ModelLoader build(final MultiModelLoaderFactory multiFactory) {
		return new Base64ModelLoader();
	}

	@Override
	public void teardown() {
	}
}
