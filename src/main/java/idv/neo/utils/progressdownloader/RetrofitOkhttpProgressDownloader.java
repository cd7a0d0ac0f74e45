/*
 * Adds only a public constructor that passes a retry count through, since the parent's public
 * constructor fixes that count at 0.
 */
package idv.neo.utils.progressdownloader;

import idv.neo.utils.download.progress.DownloadProgressResponseBody;

import java.io.File;

/**
 * Downloads a path under a base URL with Retrofit over an OkHttp client that tries a failed
 * request again up to retryCount times.
 */
public class RetrofitOkhttpProgressDownloader extends RetrofitProgressDownloader {

    /**
     * A retryCount of 1 means up to two attempts per request.
     */
    public RetrofitOkhttpProgressDownloader(String baseUrl, File file, boolean debug, int timeout, int retryCount,
                                            String auth, DownloadProgressResponseBody.ProgressListener listener) {
        super(baseUrl, file, debug, timeout, retryCount, auth, listener);
    }
}
