/*
 * Describes a readable input whose byte size is known before it is opened.
 */
package com.ixvovia.common.util;

import java.io.IOException;
import java.io.InputStream;

public interface DataInput {
    public long size();

    public InputStream open() throws IOException;
}
