/*
 * The constructor builds one OkHttp client with timeouts, optional header logging and an
 * interceptor that adds the Authorization header and retries. download sends a ranged GET with
 * that client, and save streams the body into the file at the breakpoint. Progress reaches the
 * listener through DownloadProgressResponseBody. Any IOException, from connecting, the status
 * check or reading, goes to listener.exceptionUpdate instead of being thrown.
 */
package idv.neo.utils.progressdownloader;

import idv.neo.utils.download.progress.DownloadProgressResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSource;

/**
 * Downloads one whole URL into a file with OkHttp, synchronously, from a breakpoint (in bytes) on.
 * The Retrofit downloaders extend it for its client and for saving a response.
 */
public class ProgressDownloader {
    /**
     * Protected so the Retrofit subclasses build on this same client, with its header, retries,
     * timeouts and logging.
     */
    protected final OkHttpClient client;
    protected final DownloadProgressResponseBody.ProgressListener listener;
    private final String url;
    private final File file;

    /**
     * timeout is in seconds; a request that fails is tried again up to retryCount times; auth,
     * when set, is sent as the Authorization header.
     */
    public ProgressDownloader(String url, File file, boolean debug, int timeout, int retryCount,
                              String auth, DownloadProgressResponseBody.ProgressListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (auth != null) {
                        request = request.newBuilder().header("Authorization", auth).build();
                    }
                    // A retryCount of 0 gives one attempt, and 2 gives up to three. Only an
                    // IOException from chain.proceed is tried again, so a response with an HTTP
                    // error status is returned at once.
                    for (int retry = 0; ; retry++) {
                        try {
                            return chain.proceed(request);
                        } catch (IOException e) {
                            if (retry >= retryCount) {
                                throw e;
                            }
                        }
                    }
                });
        if (debug) {
            // Added after the retry interceptor, so every attempt that interceptor makes passes
            // through the logger.
            builder.addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS));
        }
        client = builder.build();
    }

    public void download(long breakpoint) {
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + breakpoint + "-").build();
        try {
            Response response = client.newCall(request).execute();
            save(response, response.body(), file, breakpoint);
        } catch (IOException e) {
            listener.exceptionUpdate(request.url(), e);
        }
    }

    /**
     * Writes body into file from breakpoint on, through DownloadProgressResponseBody; an HTTP
     * error status throws and leaves the file as it was. A fresh download (breakpoint 0) drops
     * an older file's bytes.
     */
    protected void save(Response response, ResponseBody body, File file, long breakpoint) throws IOException {
        try (ResponseBody closing = body) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            BufferedSource source = new DownloadProgressResponseBody(response.request().url(), body, listener).source();
            // "rw" creates the file when it is missing, but not its directory; a missing directory
            // makes this throw FileNotFoundException, which is an IOException.
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Cuts off anything past the breakpoint. For a breakpoint of 0, an old file 10
                // bytes longer than the download is emptied, so no stale tail follows the new
                // bytes.
                out.setLength(breakpoint);
                out.seek(breakpoint);
                byte[] buffer = new byte[8192];
                // Reads until -1 so the listener gets its final update with done set.
                for (int read; (read = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
