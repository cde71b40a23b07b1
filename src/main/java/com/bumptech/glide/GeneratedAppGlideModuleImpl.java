/*
 * Configures Glide for the app without annotation processing. A String-to-ByteBuffer loader is
 * prepended, so it is tried before Glide's own String loaders. Manifest modules are turned off,
 * and request managers are created as AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

import app.glide.base64.AppRequestManager;
import app.glide.base64.Base64ModelLoaderFactory;

/**
 * The app's Glide module, which Glide looks up under this name (where its annotation processor
 * would write one): images also load from Base64 text, and Glide.with gives the app's own
 * AppRequestManager (GlideAppHelper.getAppGlide).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * The context is unused; Glide builds this module by reflection through this constructor
     * signature.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, ByteBuffer.class, new Base64ModelLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
