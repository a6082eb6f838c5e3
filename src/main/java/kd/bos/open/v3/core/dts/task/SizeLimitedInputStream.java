/*
 * Wraps an import file stream and fails with an IOException as soon as the bytes read pass the
 * given limit, so an oversized file stops the import instead of being read whole. Skipped bytes
 * count as read.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;

public class SizeLimitedInputStream extends FilterInputStream {

    private final long maxBytes;
    private long bytesRead;

    public SizeLimitedInputStream(InputStream inputStream, long maxBytes) {
        super(inputStream);
        this.maxBytes = maxBytes;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            count(skipped);
        }
        return skipped;
    }

    private void count(long n) throws IOException {
        bytesRead += n;
        if (bytesRead > maxBytes) {
            // 文件大小超过限制，最大允许%s字节
            String msg = ResManager.loadKDString("文件大小超过限制，最大允许%s字节", "SizeLimitedInputStream_0", "bos-open-v3-core");
            throw new IOException(String.format(msg, maxBytes));
        }
    }
}
