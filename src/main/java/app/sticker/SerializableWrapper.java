/*
 * Wraps any object so it can be used as a Serializable value, turned into Base64 text and read
 * back. The equals and hashCode methods compare wrappers by their wrapped value, so different
 * wrappers around equal values match.
 */
package app.sticker;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableWrapper implements Serializable {
	public SerializableWrapper(final Object item) {
		this.value = item;
	}
	
	/**
	 * Logs the runtime class name, writes the wrapper with Java serialization and returns the
	 * bytes as Base64 text. If writing fails, for example because the wrapped value is not
	 * serializable, the stack trace is printed and null is returned.
	 */
	public static String serialize(final SerializableWrapper item) {
		Log.d("sticker", item.getClass().getSimpleName());
		try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        ObjectOutputStream oos = new ObjectOutputStream(baos);
	        oos.writeObject(item);
	        oos.close();
	        // Base64.DEFAULT adds line breaks to long output, so the text can contain newlines.
	        // deserialize decodes with the same flag, so the round trip still works.
	        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reverses serialize and can return any Serializable, not only a wrapper. Malformed Base64
	 * throws from decode before the try block. Failures while reading the stream or casting the
	 * result print a stack trace and return null.
	 */
	public static Serializable deserialize(final String base64) {
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		Serializable result = null;
		try {
			ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(data));
			result = (Serializable)inputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Object getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares wrapped values only, so two wrappers around equal values are equal. This
		// matches hashCode, which also uses the value alone.
		return o instanceof SerializableWrapper &&
				getValue().equals(((SerializableWrapper)o).getValue());
	}

	@Override
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
	
	@Override
	public String toString() {
		return value.toString();
	}
	
	/**
	 * Package-private and not final, so code in this package can replace the wrapped value
	 * directly. That also changes equals and hashCode for an instance already stored in a hashed
	 * collection.
	 */
	Object value;
}
