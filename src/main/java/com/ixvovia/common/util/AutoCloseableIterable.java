/*
 * Combines Iterable with Closeable, so a source being iterated can be released with close or
 * try-with-resources.
 */
package com.ixvovia.common.util;

import java.io.Closeable;

public interface AutoCloseableIterable<T> extends Closeable, Iterable<T> {
}
