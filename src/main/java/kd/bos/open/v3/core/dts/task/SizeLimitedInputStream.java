/*
 * Wraps an import file stream and fails with an IOException as soon as the bytes read pass the
 * given limit, so an oversized file stops the import instead of being read whole.
 */
package kd.bos.open.v3.core.dts.task;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.core.engine.SizeLimitInputStream;

public class SizeLimitedInputStream extends SizeLimitInputStream {

    public SizeLimitedInputStream(InputStream inputStream, long maxBytes) {
        super(inputStream, maxBytes);
    }

    @Override
    protected void limitExceeded(long maxBytes) throws IOException {
        // 文件大小超过限制，最大允许%s字节
        String msg = ResManager.loadKDString("文件大小超过限制，最大允许%s字节", "SizeLimitedInputStream_0", "bos-open-v3-core");
        throw new IOException(String.format(msg, maxBytes));
    }
}
