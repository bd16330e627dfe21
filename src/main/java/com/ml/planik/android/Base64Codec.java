package com.ml.planik.android;

import android.util.Base64;

import com.ml.planik.platform.Platform;

/**
 * Platform.ByteCodec on Android's Base64; encode writes one line (NO_WRAP).
 */
public class Base64Codec implements Platform.ByteCodec {
	@Override
	public byte[] decode(String string) {
		return Base64.decode(string, Base64.DEFAULT);
	}

	@Override
	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
