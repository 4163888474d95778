/*
 * Presents a gzip-compressed DataInput as its decompressed content: open() wraps the inner stream
 * in a GZIPInputStream, and size() returns the uncompressed length read once from the gzip trailer
 * by the constructor. The trailer stores that length modulo 2^32, so sizes of 4 GiB and more wrap
 * around.
 */
package com.ixvovia.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipDataInput implements DataInput {
	
	private final DataInput wrappee;
	
	private final long size;

	public GzipDataInput(final DataInput wrappee, final Path path) throws IOException {
		this.wrappee = wrappee;
		this.size = getGzSize(wrappee, path);
		
	}
	
	@Override
	public long size() {
		return size;
	}
	
	@Override
	public InputStream open() throws IOException {
		final InputStream in = wrappee.open();
		try {
			return new GZIPInputStream(in);
		} catch (IOException ioe) {
			try {
				in.close();
			} catch (IOException ce) {
				
			}
			throw ioe;
		}
	}
	
	private static void skipFully(final InputStream in, final long len) throws IOException {
		for (long l = len; l > 0;) {
			final long r = in.skip(l);
			if (r <= 0) {
				throw new IOException();
			}
			l -= r;
		}
	}
	
	// Uncompressed size from the last 4 bytes of the gzip trailer (little-endian)
	private static long getGzSize(final DataInput file, final Path path) throws IOException {
		final long l = file.size();
		if (l < 4) {
			throw new IOException("Incomplete file " + path.toString());
		}
		try (InputStream in = file.open()) {
			// Reaches the trailer by skipping through the whole stream; e.g. trailer bytes 0x10
			// 0x27 0x00 0x00 give 0x2710, which is 10000.
			skipFully(in, l - 4);
			final long b3 = in.read() & 0xFFL;
			final long b2 = in.read() & 0xFFL;
			final long b1 = in.read() & 0xFFL;
			final long b0 = in.read() & 0xFFL;
			return b0 << 24 | b1 << 16 | b2 << 8 | b3;
		}
	}


}
