package com.ml.planik;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it, for when only a side result of
 * writing is wanted (such as the hash that SaveCommand.writeCompressed returns).
 */
public final class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
