/*
 * Lists, creates, decompresses and deletes files on disk, and walks the entries of zip and
 * gzip-compressed tar archives. The listing methods return an AutoCloseableIterable that holds an
 * open resource (a directory stream, a ZipFile or a decompressing stream), so callers must close
 * it when done. Archive entries come out as NameDataInput objects whose open() reopens the archive
 * file by itself, so each entry stream is independent of the listing and must be closed
 * separately. unzip relies on createNewFile to pick its output name.
 */
package com.ixvovia.common.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {

	private FileUtils() {
		
	}
	
	/*
	 * File listing (ignoring hidden/unreadable files).
	 */
	
	public static AutoCloseableIterable<File> list(final File dir) throws IOException {
		// A missing directory yields an empty iterable whose close does nothing, so callers can
		// loop and close without checking existence first.
		if (!dir.exists()) {
			return new AutoCloseableIterable<File>() {
				
				@Override
				public Iterator<File> iterator() {
					return new Iterator<File>() {
						
						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
						
						@Override
						public File next() {
							throw new NoSuchElementException();
						}
						
						@Override
						public boolean hasNext() {
							return false;
						}
					};
				}
				
				@Override
				public void close() throws IOException {
					
				}
			};
		}
		// The filter drops hidden and unreadable entries. The stream opened here stays open until
		// close() below, and a DirectoryStream hands out its iterator only once, so iterator() on
		// this iterable should be called a single time.
		final DirectoryStream<java.nio.file.Path> s = Files.newDirectoryStream(dir.toPath(), new DirectoryStream.Filter<java.nio.file.Path>() {
			
			@Override
			public boolean accept(java.nio.file.Path p) throws IOException {
				File f = p.toFile();
				return !f.isHidden() && f.canRead();
			}
		});
		return new AutoCloseableIterable<File>() {
			
			@Override
			public Iterator<File> iterator() {
				final Iterator<java.nio.file.Path> i = s.iterator();
				return new Iterator<File>() {
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
					@Override
					public boolean hasNext() {
						return i.hasNext();
					}
					
					@Override
					public File next() {
						return i.next().toFile();
					}
				};
			}
			
			@Override
			public void close() throws IOException {
				s.close();
			}
		};
	}
	
	/**
	 * Counts only failed creations of names that did not exist; names found already existing do
	 * not count.
	 */
	private static int MAX_CREATE_NEW_FILE_TRY = 10;
	
	/**
	 * Tries names of the form prefix + number + suffix, starting from the current time in
	 * milliseconds and counting up until one is free; e.g. prefix "unzip-", empty suffix and a
	 * start of 5000 try unzip-5000, then unzip-5001 if that exists. createNewFile can still return
	 * false when the name is taken between the check and the creation, and the eleventh such
	 * failure throws.
	 */
	public static File createNewFile(File dir, String namePrefix, String suffix) throws IOException {
		int tryCount = 0;
		long t = System.currentTimeMillis();
		while (true) {
			final File file = new File(dir, namePrefix + t + suffix);
			if (!file.exists()) {
				if (file.createNewFile()) {
					return file;
				}
				if (++tryCount > MAX_CREATE_NEW_FILE_TRY) {
					throw new IOException("File could not be created: " + file.getAbsolutePath());
				}
			}
			// Moves to the next number both when the name exists and after a lost creation race.
			t++;
		}
	}
	
	/**
	 * 100 KiB copy buffer for unzip.
	 */
	private static final int UNZIP_BUFFER_SIZE = 100 * 1024;
	
	/**
	 * Decompresses one gzip file (not a zip archive) into a new unzip-<number> file in the system
	 * temp directory and returns it; the caller owns that file. On any IOException the partly
	 * written output is deleted before the exception is rethrown.
	 */
	public static File unzip(File gzipFile) throws IOException {
		final File dir = new File(System.getProperty("java.io.tmpdir"));
		final File f = createNewFile(dir, "unzip-", "");
		try {
			final FileInputStream fileIn = new FileInputStream(gzipFile);
			final InputStream in;
			// GZIPInputStream reads the gzip header in its constructor, so a bad header throws
			// here, and the raw file stream is closed by hand because no wrapper owns it yet.
			try {
				in = new GZIPInputStream(fileIn);
			} catch (IOException e) {
				fileIn.close();
				throw e;
			}
			try {
				final OutputStream out = new FileOutputStream(f);
				try {
					final byte[] b = new byte[UNZIP_BUFFER_SIZE];
					while (true) {
						final int l = in.read(b);
						if (l <= 0) {
							break;
						}
						out.write(b, 0, l);
					}
					out.flush();
				} finally {
					// Output is closed before input, and each close sits in its own finally so
					// both run even when the copy throws.
					out.close();
				}
			} finally {
				in.close();
			}
			return f;
		} catch (IOException e) {
			f.delete();
			throw e;
		}
	}
	
	/**
	 * Deletes dir if it is empty, then repeats on its parent, climbing until a non-empty
	 * directory, one that cannot be listed, or root is reached; root itself is never deleted.
	 * Paths are compared as absolute path strings without normalizing. Example: with root /data
	 * and /data/a holding only an empty b, calling on /data/a/b deletes b, then a, and stops at
	 * /data.
	 */
	public static void deleteIfEmpty(final File root, final File dir) {
		if (dir.getAbsolutePath().equals(root.getAbsolutePath())) {
			return;
		}
		final File[] f = dir.listFiles();
		if (f == null) {
			return;
		}
		if (f.length == 0) {
			// The result of delete is not checked; if dir remains, its parent is not empty and the
			// walk stops there.
			dir.delete();
			deleteIfEmpty(root, dir.getParentFile());
		}
	}
	
	/**
	 * Deletes a file, or a directory after recursively deleting its contents. Failed deletes are
	 * ignored, and a directory whose contents cannot be listed is left in place with everything
	 * under it.
	 */
	public static void deleteCompletely(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			final File[] f = fileOrDirectory.listFiles();
			if (f == null) {
				return;
			}
			for (final File g : f) {
				deleteCompletely(g);
			}
			// Children go first because File.delete removes only an empty directory.
			fileOrDirectory.delete();
		} else {
			fileOrDirectory.delete();
		}
	}
	
	/**
	 * The ZipFile opened here only serves the entry enumeration and is released by the iterable's
	 * close; entry content is read through a separate ZipFile opened in open().
	 */
	public static AutoCloseableIterable<NameDataInput> listZip(final File zip) throws IOException {
		final ZipFile z = new ZipFile(zip);
		return new AutoCloseableIterable<NameDataInput>() {
			
			@Override
			public Iterator<NameDataInput> iterator() {
				// Each call to iterator() starts a fresh enumeration of the same ZipFile.
				final Enumeration<? extends ZipEntry> ez = z.entries();
				return new Iterator<NameDataInput>() {
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
					@Override
					public boolean hasNext() {
						return ez.hasMoreElements();
					}
					
					@Override
					public NameDataInput next() {
						final ZipEntry zz = ez.nextElement();
						final String zzName = zz.getName();
						return new NameDataInput() {
							
							@Override
							public boolean isDirectory() {
								return zz.isDirectory();
							}
							
							@Override
							public long size() {
								// ZipEntry.getSize returns -1 when the size is unknown.
								return zz.getSize();
							}
							
							@Override
							public String getName() {
								// Turns backslashes into slashes and drops one trailing slash, so
								// an entry stored as dir\sub/ is reported as dir/sub.
								String n = zzName.replace('\\', '/');
								if (n.endsWith("/")) {
									n = n.substring(0, n.length() - "/".length());
								}
								return n;
							}
							
							@Override
							public InputStream open() throws IOException {
								// Each stream reopens the zip file; closing the stream closes it
								final ZipFile z = new ZipFile(zip);
								try {
									final Enumeration<? extends ZipEntry> ez = z.entries();
									while (ez.hasMoreElements()) {
										final ZipEntry zz = ez.nextElement();
										if (zz.isDirectory()) {
											continue;
										}
										// Matches the raw stored name, not the normalized one from
										// getName; the first file entry with that name is used.
										if (!zz.getName().equals(zzName)) {
											continue;
										}
										final InputStream i = z.getInputStream(zz);
										// Delegates reads to the entry stream and ties this
										// stream's own ZipFile to it; mark and reset are not
										// supported.
										return new InputStream() {
											
											@Override
											public int read() throws IOException {
												return i.read();
											}
											
											@Override
											public int read(byte[] b) throws IOException {
												return i.read(b);
											}
											
											@Override
											public int read(byte[] b, int off, int len) throws IOException {
												return i.read(b, off, len);
											}
											
											@Override
											public int available() throws IOException {
												return i.available();
											}
											
											@Override
											public void mark(int readlimit) {
												
											}
											
											@Override
											public boolean markSupported() {
												return false;
											}
											
											@Override
											public void reset() throws IOException {
												throw new IOException();
											}
											
											@Override
											public long skip(long n) throws IOException {
												return i.skip(n);
											}
											
											// Closes the entry stream, then its ZipFile, even if
											// the first close throws.
											@Override
											public void close() throws IOException {
												try {
													i.close();
												} finally {
													z.close();
												}
											}
										};
									}
									// Reached when no file entry has this name, including when the
									// name belongs to a directory.
									throw new IOException("Entry not found in zip file");
								} catch (IOException ioe) {
									// The close failure is swallowed so the caller sees the
									// original IOException.
									try {
										z.close();
									} catch (IOException ce) {
									}
									throw ioe;
								}
							}
						};
					}
				};
			}
			
			@Override
			public void close() throws IOException {
				z.close();
			}
		};
	}
	
	/**
	 * InputStream.skip may skip fewer bytes than asked, so it loops; a return of zero or less is
	 * taken as premature end.
	 */
	private static void skipFully(final InputStream in, final long len) throws IOException {
		for (long l = len; l > 0;) {
			final long r = in.skip(l);
			if (r <= 0) {
				throw new IOException();
			}
			l -= r;
		}
	}
	
	/**
	 * Streams through a gzip-compressed tar archive once, decoding each 512-byte header and
	 * skipping the entry data, so only names, sizes and data offsets within the uncompressed
	 * stream are kept. Content is read later by open(), which decompresses the file again from the
	 * start and skips to the recorded offset.
	 */
	public static AutoCloseableIterable<NameDataInput> listTarGz(final File zip) throws IOException {
		final FileInputStream fileIn = new FileInputStream(zip);
		final DataInputStream z;
		try {
			// If the gzip header is bad the chain fails here and the raw file stream is closed
			// before rethrowing.
			z = new DataInputStream(new GZIPInputStream(new BufferedInputStream(fileIn)));
		} catch (IOException e) {
			fileIn.close();
			throw e;
		}
		return new AutoCloseableIterable<NameDataInput>() {
			
			/*
			 * Use z stream without concurrency! :)
			 */
			
			@Override
			public Iterator<NameDataInput> iterator() {
				// Reads one header ahead: the instance initializer loads the first entry, and each
				// next() hands out the current one and loads the following, so hasNext only checks
				// whether a name was read.
				return new Iterator<NameDataInput>() {
					
					private String currentName;
					private long currentSize;
					// Uncompressed offset of the current entry's data, where open() starts
					// reading.
					private long currentOffset;
					// Bytes consumed since the start of the current header, used for 512-byte
					// alignment.
					private long bytesRead = 0;
					// Uncompressed offset of the next header.
					private long offset = 0;
					// Once set, readNext does nothing, so iteration ends after the first failure.
					private boolean errored = false;
					
					{
						readNext();
					}
					
					// Reads a fixed-width field and cuts it at the first zero byte, casting each
					// byte to a char directly.
					private String readString(final int len) throws IOException {
						final byte[] b = new byte[len];
						z.readFully(b);
						bytesRead += len;
						final StringBuilder result = new StringBuilder();
						for (int i = 0; i < b.length; i++) {
							if (b[i] == 0) {
								break;
							}
							result.append((char) b[i]);
						}
						return result.toString();
					}
					
					private void skip(long len) throws IOException {
						skipFully(z, len);
						bytesRead += len;
					}
					
					// Advances to the next multiple of 512 counted from the header start, since
					// tar keeps headers and data in 512-byte blocks.
					private void pad() throws IOException {
						final long p = bytesRead % 512;
						if (p > 0) {
							skip(512 - p);
						}
					}
					
					// Reads the next tar header and skips over the entry data
					private void readNext() {
						if (errored) {
							return;
						}
						try {
							// Restarts at zero so pad() measures from this header's start.
							bytesRead = 0;
							currentName = readString(100);
							// An empty name marks the zero blocks at the end of a tar archive and
							// ends the iteration.
							if (currentName.isEmpty()) {
								currentName = null;
								currentSize = -1;
								return;
							}
							// Skips the mode, owner id and group id fields that precede the size.
							skip(8);
							skip(8);
							skip(8);
							// The size field holds octal digits, so it is trimmed and parsed in
							// base 8; e.g. "00000001750" is 1000 bytes.
							currentSize = Long.parseLong(readString(12).trim(), 8);
							// Skips the remaining header fields, 345 bytes into the header in all,
							// then pads to the end of the 512-byte block.
							skip(12);
							skip(8);
							skip(1);
							skip(100);
							skip(8);
							skip(32);
							skip(32);
							skip(16);
							pad();
							// Example: for the first entry offset is 0 and the padded header gives
							// 512, so the data starts at 512; with size 1000 the data ends at
							// 1512, padding brings bytesRead to 1536, and the next header starts
							// there.
							currentOffset = offset + bytesRead;
							skip(currentSize);
							pad();
							offset += bytesRead;
						} catch (IOException ioe) {
							// Iterator methods cannot throw IOException, so a failure ends the
							// iteration and the entry being read is dropped.
							ioe.printStackTrace();
							errored = true;
							currentName = null;
							currentSize = -1;
						}
					}
					
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
					
					@Override
					public boolean hasNext() {
						return currentName != null;
					}
					
					@Override
					public NameDataInput next() {
						// Captures the current entry before readNext overwrites these fields.
						final String zzName = currentName;
						final long zzSize = currentSize;
						final long zzOffset = currentOffset;
						readNext();
						return new NameDataInput() {
							
							@Override
							public boolean isDirectory() {
								// Only a trailing slash in the name marks a directory, since the
								// type flag is skipped while parsing.
								return zzName.endsWith("/");
							}
							
							@Override
							public long size() {
								return zzSize;
							}
							
							@Override
							public String getName() {
								String n = zzName;
								// Removes every "./", not only a leading one, so "./a/b/" becomes
								// "a/b".
								n = n.replace("./", "");
								if (n.endsWith("/")) {
									n = n.substring(0, n.length() - "/".length());
								}
								return n;
							}
							
							@Override
							public InputStream open() throws IOException {
								if (isDirectory()) {
									throw new IOException("Could not open directory");
								}
								// Decompresses the archive again from the beginning and discards
								// zzOffset bytes to reach the data, so the cost grows with the
								// entry's position.
								final InputStream i = new GZIPInputStream(new BufferedInputStream(new FileInputStream(zip)));
								try {
									for (long l = zzOffset; l > 0;) {
										final long r = i.skip(l);
										if (r <= 0) {
											throw new IOException();
										}
										l -= r;
									}
								} catch (IOException ie) {
									try {
										i.close();
									} catch (IOException ce) {

									}
									throw ie;
								}
								return new InputStream() {
									
									// Bytes handed out so far; reads stop at zzSize so the padding
									// and later entries stay hidden.
									private long count = 0;
									
									@Override
									public int read() throws IOException {
										if (count == zzSize) {
											return -1;
										}
										final int r = i.read();
										count++;
										return r;
									}
									
									@Override
									public int read(byte[] b) throws IOException {
										return read(b, 0, b.length);
									}
									
									@Override
									public int read(byte[] b, int off, int len) throws IOException {
										// Clamps the request to what remains; e.g. with zzSize
										// 1000 and count 900, a request for 512 reads at most 100
										// bytes.
										if (count + len > zzSize) {
											len = (int) (zzSize - count);
										}
										// Reports end of entry once nothing remains.
										if (len == 0) {
											return -1;
										}
										final int r = i.read(b, off, len);
										if (r < 0) {
											return r;
										}
										count += r;
										return r;
									}
									
									@Override
									public int available() throws IOException {
										if (count == zzSize) {
											return 0;
										}
										return i.available();
									}
									
									@Override
									public void mark(int readlimit) {
										
									}
									
									@Override
									public boolean markSupported() {
										return false;
									}
									
									@Override
									public void reset() throws IOException {
										throw new IOException();
									}
									
									@Override
									public long skip(long n) throws IOException {
										// Same clamp as read, so skipping never passes the end of
										// the entry.
										if (count + n > zzSize) {
											n = (int) (zzSize - count);
										}
										if (n == 0) {
											return 0;
										}
										final long r = i.skip(n);
										if (r < 0) {
											return r;
										}
										count += r;
										return r;
									}
									
									@Override
									public void close() throws IOException {
										// Closing the GZIPInputStream also closes the file stream
										// opened in open().
										i.close();
									}
								};
							}
						};
					}
				};
			}
			
			@Override
			public void close() throws IOException {
				// Closes the shared decompressing stream; streams from open() are separate and
				// stay usable.
				z.close();
			}
		};
	}

}
