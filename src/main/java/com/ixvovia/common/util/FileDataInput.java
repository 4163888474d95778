/*
 * Presents a file as DataInput. Its length is read once at construction, so size stays fixed if
 * the file later changes, and each open returns a new stream that the caller must close.
 */
package com.ixvovia.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileDataInput implements DataInput {
    private final File file;
    private final long size;

    public FileDataInput(final File file) {
        this.file = file;
        this.size = file.length();
    }

    public long size() {
        return this.size;
    }

    public InputStream open() throws IOException {
        return new FileInputStream(this.file);
    }
}
