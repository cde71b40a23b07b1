/*
 * Supplies image bytes to Glide by decoding a Base64 string held in memory. Base64ModelLoader
 * creates one fetcher per request with the model string. When Glide calls loadData, the decoded
 * bytes are wrapped in a ByteBuffer and handed back on the same thread. No work is ever in
 * progress to stop, so cancel and cleanup only log.
 */
package app.glide.base64;

import android.util.Base64;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;

public class Base64DataFetcher implements
DataFetcher {
	/**
	 * The raw Base64 text. It is decoded on every loadData call, not when the fetcher is
	 * constructed.
	 */
	private final String data;
	
	Base64DataFetcher(final String data) {
    	this.data = data;
    	log("CREATED");
  	}

  	@Override
  	public Class<ByteBuffer> getDataClass() {
    	return ByteBuffer.class;
  	}

  	@Override
  	public DataSource getDataSource() {
    	// Reports the bytes as local data, since they come from the model string rather than the
    	// network.
    	return DataSource.LOCAL;
  	}

  	@Override
  	public void loadData(final Priority priority, final DataFetcher.DataCallback callback) {
    	log("loadData");
    	// Decoding with Base64.DEFAULT throws IllegalArgumentException on malformed input. That
    	// exception is not caught here, so it leaves loadData and the callback is not called.
    	callback.onDataReady(ByteBuffer.wrap(Base64.decode(data, Base64.DEFAULT)));
  	}

  	@Override
  	public void cleanup() {
    	log("cleanup");
  	}

  	@Override
  	public void cancel() {
    	log("cancel");
  	}

  	// Logging is disabled; messages are discarded.
  	private static void log(final String msg) {
  	}
}
