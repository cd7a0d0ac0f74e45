/*
 * Counts the bytes read from a response body and reports them to a ProgressListener, passing the
 * bytes on unchanged. The counting source is built once, on the first call to source(). So
 * onPreExecute fires once, and every later read goes through the same counter.
 */
package idv.neo.utils.download.progress;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response's body and tells a ProgressListener how the reading goes: onPreExecute before
 * the first bytes, then update after each read, with done once the body has ended.
 */
public class DownloadProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void onPreExecute(HttpUrl httpUrl, long contentLength);

        void update(HttpUrl httpUrl, long totalBytes, long contentLength, boolean done, Exception exception);

        void exceptionUpdate(HttpUrl httpUrl, Exception exception);
    }

    private final HttpUrl httpUrl;
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    /**
     * Null until source() is first called; later calls return this same source, so the count never
     * restarts.
     */
    private BufferedSource bufferedSource;

    public DownloadProgressResponseBody(HttpUrl httpUrl, ResponseBody responseBody, ProgressListener progressListener) {
        this.httpUrl = httpUrl;
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        // OkHttp gives -1 when the length is unknown, and that value reaches the listener as it
        // is.
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            progressListener.onPreExecute(httpUrl, contentLength());
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                // Counts only this body's bytes. For a ranged request from a breakpoint, both this
                // total and contentLength cover only the part after the breakpoint.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // The caller has saved every earlier read when it asks for more, so done
                    // (the end of the body) comes after the last byte has reached the file.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Runs after every read, including the final read that returns -1. A caller
                    // that reads to the end therefore gets exactly one update with done true.
                    progressListener.update(httpUrl, totalBytesRead, contentLength(), bytesRead == -1, null);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
