/*
 * Wraps an in-memory byte buffer in a GZIP stream whose deflater compresses at the highest level.
 */
package serendipity.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP output stream using the best compression level
 */
public final class BestCompressionGzipStream extends GZIPOutputStream {

    public BestCompressionGzipStream(ByteArrayOutputStream output) throws IOException {
        super(output);
        // The level is set on the inherited deflater before any data is written, so all of the
        // output uses it.
        def.setLevel(Deflater.BEST_COMPRESSION);
    }

}
