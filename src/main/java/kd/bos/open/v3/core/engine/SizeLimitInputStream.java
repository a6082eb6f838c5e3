/*
 * Wraps a request body stream and fails with a RestApiException carrying PAYLOAD_TOO_LARGE as soon
 * as the bytes read pass the cap, HttpUtil.getMaxPayloadSize(), so a body without a declared
 * length (or with a false one) cannot grow past it. The input counterpart of
 * SizeLimitOutputStream. Skipped bytes count as read. A subclass may set another cap and fail in
 * its own way.
 */
package kd.bos.open.v3.core.engine;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.rest.HttpUtil;

/**
 * 限制读取大小的请求流
 */
public class SizeLimitInputStream extends FilterInputStream {

    private final long maxBytes;
    /**
     * With maxBytes 10, reads of 6 and 4 bytes reach exactly 10 and pass; one more byte throws.
     */
    private long bytesRead;

    public SizeLimitInputStream(InputStream inputStream) {
        this(inputStream, HttpUtil.getMaxPayloadSize());
    }

    protected SizeLimitInputStream(InputStream inputStream, long maxBytes) {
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
            limitExceeded(maxBytes);
        }
    }

    protected void limitExceeded(long maxBytes) throws IOException {
        // 请求报文大小已超过最大允许报文大小：%s字节
        String msg = ResManager.loadKDString("请求报文大小已超过最大允许报文大小：%s字节", "SizeLimitInputStream_0", "bos-open-v3-core");
        throw new RestApiException(String.format(msg, maxBytes), HttpStatusCode.PAYLOAD_TOO_LARGE);
    }
}
