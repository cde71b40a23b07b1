package app.glide.base64;

import h2.m_2;
import h2.n_2;
import h2.q_2;

public class Base64ModelLoaderFactory implements n_2 {
	@Override
	public m_2 b(final q_2 multiFactory) {
		return new Base64ModelLoader();
	}
}
