package app.glide.base64;

import android.util.Base64;

import com.bumptech.glide.h_2;
import com.bumptech.glide.load.data.d_2;

import java.nio.ByteBuffer;

public class Base64DataFetcher implements
d_2 {
	private final String data;
	
	Base64DataFetcher(final String data) {
    	this.data = data;
    	log("CREATED");
  	}

  	@Override
  	public Class<ByteBuffer> a() {
    	return ByteBuffer.class;
  	}

  	@Override
  	public b2.a_2 d() {
    	return b2.a_2.LOCAL;
  	}

  	@Override
  	public void e(final h_2 priority, final d_2.a_2 callback) {
    	log("loadData");
    	final ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(data, Base64.DEFAULT));
    	callback.f(byteBuffer);
  	}

  	@Override
  	public void b() {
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
