/*
 * Puts the parent's client inside a Retrofit service whose one call fetches a path with a Range
 * header. The raw response then goes to the parent's save, so the file handling and progress match
 * the plain OkHttp downloader.
 */
package idv.neo.utils.progressdownloader;

import idv.neo.utils.download.progress.DownloadProgressResponseBody;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Downloads a path under a base URL with Retrofit, synchronously, from a breakpoint on.
 * A request that fails is not tried again.
 */
public class RetrofitProgressDownloader extends ProgressDownloader {

    interface DownloadApi {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String path, @Header("Range") String range);
    }

    private final DownloadApi api;

    public RetrofitProgressDownloader(String baseUrl, File file, boolean debug, int timeout,
                                      String auth, DownloadProgressResponseBody.ProgressListener listener) {
        this(baseUrl, file, debug, timeout, 0, auth, listener);
    }

    protected RetrofitProgressDownloader(String baseUrl, File file, boolean debug, int timeout, int retryCount,
                                         String auth, DownloadProgressResponseBody.ProgressListener listener) {
        // The parent also keeps baseUrl as its url, so the inherited download would fetch the base
        // URL itself.
        super(baseUrl, file, debug, timeout, retryCount, auth, listener);
        // Retrofit requires baseUrl to end in /, and each call's path is resolved against it.
        api = new Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(DownloadApi.class);
    }

    public void downloadwithBreakPoint(String path, File file, long breakpoint) {
        Call<ResponseBody> call = api.download(path, "bytes=" + breakpoint + "-");
        try {
            Response<ResponseBody> response = call.execute();
            // Retrofit leaves body null for a non-2xx status. save then throws on the status of
            // raw() before it reads anything.
            save(response.raw(), response.body(), file, breakpoint);
        } catch (IOException e) {
            listener.exceptionUpdate(call.request().url(), e);
        }
    }
}
