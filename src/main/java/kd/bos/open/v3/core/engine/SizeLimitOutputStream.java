/*
 * Wraps another output stream and fails any write that would push the running byte total past a
 * cap with a RestApiException carrying PAYLOAD_TOO_LARGE. The cap defaults to
 * HttpUtil.getMaxPayloadSize(). Each write is counted before it is delegated, so a chunk that
 * crosses the cap never reaches the wrapped stream.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.io.OutputStream;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.rest.HttpUtil;

/**
 * 限制输出大小的正常响应流
 */
public class SizeLimitOutputStream extends OutputStream {

    private final OutputStream outputStream;
    private final long maxBytes;
    /**
     * Holds the running total of all counted bytes, including a chunk that tripped the limit. With
     * maxBytes 10, writes of 6 and 4 reach exactly 10 and pass, and a further 1-byte write makes
     * 11 and throws.
     */
    private long bytesWrite;

    public SizeLimitOutputStream(OutputStream outputStream) {
        this(outputStream, HttpUtil.getMaxPayloadSize());
    }

    public SizeLimitOutputStream(OutputStream outputStream, long maxBytes) {
        this.outputStream = outputStream;
        this.maxBytes = maxBytes;
    }

    @Override
    public void write(int b) throws IOException {
        checkLimit(1);
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // Goes through the three-argument overload, so the array is counted once by checkLimit and
        // not twice.
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkLimit(len);
        outputStream.write(b, off, len);
    }

    private void checkLimit(int length) {
        this.bytesWrite += length;
        if (this.bytesWrite > this.maxBytes) {
            throw new RestApiException("Output payload exceeds maximum allowed size :" + this.maxBytes + " bytes", HttpStatusCode.PAYLOAD_TOO_LARGE);
        }
    }

    @Override
    public void close() throws IOException {
        HttpUtil.close(outputStream);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }
}
