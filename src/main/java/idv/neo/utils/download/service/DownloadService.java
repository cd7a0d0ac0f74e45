/*
 * Runs one file download per received intent, taking the URL, save location, timeout, retry count,
 * resume offset and notification texts from string-keyed extras. onHandleIntent posts a first
 * notification, then picks one of three downloader wrappers by the DOWNLOAD_BY value and gives it
 * a listener. That listener keeps the shared byte counters (breakpoint, bytes received, full
 * length) in fields, turns them into MiB sizes and a percent, and reports each state as a
 * DownloadObject broadcast through LocalBroadcastManager while it updates notification 0. On
 * completion the counters are reset and the notification gets an action that opens the saved file.
 * On a ProtocolException the breakpoint moves to the bytes received so far and is sent in the
 * broadcast.
 */
package idv.neo.utils.download.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import idv.neo.utils.download.DownloadObject;
import idv.neo.utils.download.progress.DownloadProgressResponseBody;
import idv.neo.utils.progressdownloader.ProgressDownloader;
import idv.neo.utils.progressdownloader.RetrofitOkhttpProgressDownloader;
import idv.neo.utils.progressdownloader.RetrofitProgressDownloader;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;

/**
 * IntentService hands queued intents to onHandleIntent one after another, so the counter fields
 * below describe a single download at a time and are reassigned at the start of each one.
 */
public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";

    /**
     * Values of the DOWNLOAD_BY int extra. 1 selects the Retrofit downloader and 2 the
     * Retrofit-plus-OkHttp one. 0, or any other value, falls through to the plain OkHttp
     * ProgressDownloader.
     */
    public static final int DOWNLOAD_TYPE_OKHTTP = 0;
    public static final int DOWNLOAD_TYPE_RETROFIT = 1;
    public static final int DOWNLOAD_TYPE_RETROFITOKHTTP = 2;

    /**
     * Fallbacks used when the DOWNLOADTIMEOUT and DOWNLOADRETRYCOUNT extras are absent. Both are
     * handed unchanged to the downloader constructors, and the Retrofit-only path takes no retry
     * count at all.
     */
    public static final int DEFAULT_TIMEOUT = 10;
    public static final int DEFAULT_RETRY_COUNT = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadTypeField {}

    /**
     * Serves both as the broadcast action and as the extra key under which each DownloadObject is
     * sent, so a receiver registers for this action and reads this same key.
     */
    public static final String DOWNLOAD_PROGRESS = "download_progress";
    /**
     * Int extra holding one of the DOWNLOAD_TYPE_ values.
     */
    public static final String DOWNLOAD_BY ="DOWNLOAD_BY";
    //for long
    public static final String DOWNLOAD_BREAKPOINT ="DOWNLOAD_BREAKPOINT";
    //for int
    public static final String DOWNLOADICON ="SMALLICON";
    //for CharSequence
    public static final String DOWNLOADTITLE ="CONTENTTITLE";
    //for CharSequence
    public static final String DOWNLOADINITCONTENTTEXT ="INITCONTENTTEXT";
    //for format string, 2 arguments: #1 current size (MB) #2 total size (MB)
    public static final String DOWNLOADPROGRESSTEXT ="DOWNLOAD_PROGRESS_CONTENT_TEXT";
    //for boolean
    public static final String DOWNLOADDEBUG ="CLIENT_DEBG";
    //for int
    public static final String DOWNLOADTIMEOUT ="TIMEOUT";
    //for int
    public static final String DOWNLOADRETRYCOUNT ="RETRYCOUNT";
    /**
     * String extra passed unchanged to whichever downloader constructor is chosen.
     */
    public static final String DOWNLOADAUTH ="AUTH";
    //for Android >= 7.0 api 24
    public static final String DOWNLOAD_FILEPROVIDER_AUTH ="FILEPROVIDER_AUTH";
    //for url
    public static final String DOWNLOADFILEURL ="FILE_URL";
    //for url path
    public static final String DOWNLOADFILEPATH ="FILE_PATH";
    //for CharSequence
    public static final String DOWNLOADFILESTOREPATH ="FILE_STORE_PATH";
    //for CharSequence
    public static final String DOWNLOADSAVEFILENAME ="FILE_NAME";
    //for CharSequence
    public static final String DOWNLOADCOMPLETETEXT ="COMPLETE_TEXT";

    /**
     * Looked up again on every intent before anything is posted.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder = null;

    /**
     * Icon id from the latest intent, kept in a field so onDownloadComplete can reuse it for the
     * open-file action.
     */
    private int mSmalliconresource;

    private ProgressDownloader mDownloaderByOkhttp ;
    private RetrofitProgressDownloader mDownloaderByRetrofit ;
    private RetrofitOkhttpProgressDownloader mDownloaderByRetrofitOkhttp ;

    /**
     * Byte offset in the whole file where the current request starts. ProtocolException handling
     * and the Retrofit update callbacks move it to mTotalBytes, and completion resets it to 0.
     */
    private long mBreakPoints = 0;
    /**
     * Bytes of the whole file received so far, counting the breakpoint.
     */
    private long mTotalBytes;
    /**
     * Full file size in bytes. A value of 0 means onPreExecute has not yet fixed it for this
     * intent.
     */
    private long mContentLength;

    /**
     * Target file of the current download. The completion callback reads its absolute path for the
     * broadcast and for the open intent.
     */
    private File mFinishFile;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent : " + intent);
        // Falls back to the platform download icon when no icon extra is given.
        mSmalliconresource = intent.getIntExtra(DOWNLOADICON, android.R.drawable.stat_sys_download);
        String contenttitle = intent.getStringExtra(DOWNLOADTITLE);
        String initcontent = intent.getStringExtra(DOWNLOADINITCONTENTTEXT);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The builder is created once and reused for every intent this instance handles, so
        // settings from a previous download stay on it; its completion action is cleared here.
        if(mNotificationBuilder == null){
            mNotificationBuilder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true);
        }
        mNotificationBuilder.mActions.clear();

        mNotificationBuilder.setSmallIcon(mSmalliconresource)
                .setContentTitle(contenttitle)
                .setContentText(initcontent);

        //To show the first Notification
        mNotificationManager.notify(0, mNotificationBuilder.build());

        // Debug flag for the downloader, true when the extra is absent.
        boolean isclientdebug = intent.getBooleanExtra(DOWNLOADDEBUG,true);
        int timeout = intent.getIntExtra(DOWNLOADTIMEOUT,DEFAULT_TIMEOUT);
        int retrycount = intent.getIntExtra(DOWNLOADRETRYCOUNT,DEFAULT_RETRY_COUNT);
        // The breakpoint is the byte offset to resume from. It is taken from the intent each time,
        // so it overwrites any value left by an earlier run, as do the two counters below.
        mBreakPoints = intent.getLongExtra(DOWNLOAD_BREAKPOINT,0);
        mTotalBytes = mBreakPoints;
        mContentLength = 0;

        String auth = intent.getStringExtra(DOWNLOADAUTH);
        String fileprovider_auth = intent.getStringExtra(DOWNLOAD_FILEPROVIDER_AUTH);
        String downloadurl = intent.getStringExtra(DOWNLOADFILEURL);
        String downloadpath = intent.getStringExtra(DOWNLOADFILEPATH);

        String statustext = intent.getStringExtra(DOWNLOADPROGRESSTEXT);
        String storepath = intent.getStringExtra(DOWNLOADFILESTOREPATH);
        String savename = intent.getStringExtra(DOWNLOADSAVEFILENAME);

        // Creates any missing folders on the store path before the save file is placed inside it.
        File rootFolder = new File(storepath);
        if (!rootFolder.exists())
            rootFolder.mkdirs();
        // Joined with a literal slash, so savename is taken as a bare name or a path relative to
        // the store folder.
        File savefile = new File(rootFolder.getPath()+"/"+savename);

        String completetext = intent.getStringExtra(DOWNLOADCOMPLETETEXT);

        // A missing extra gives the OkHttp type, and an unknown value reaches the same default
        // branch.
        int type = intent.getIntExtra(DOWNLOAD_BY,DOWNLOAD_TYPE_OKHTTP);
        switch(type){
            case DOWNLOAD_TYPE_RETROFIT:
                initRetrofitDownload(isclientdebug, timeout, auth, fileprovider_auth,
                        downloadurl, downloadpath, statustext,savefile,completetext);
                break;
            case DOWNLOAD_TYPE_RETROFITOKHTTP:
                initRetrofitOkHttpDownload(isclientdebug, timeout, retrycount, auth,
                        fileprovider_auth, downloadurl, downloadpath, statustext,savefile,completetext);
                break;
            default:
                initOKhttpDownload(isclientdebug, timeout, retrycount, auth, fileprovider_auth,
                        downloadurl, downloadpath, statustext,savefile,completetext);
        }
    }

    private void initOKhttpDownload(boolean isclientdebug, int timeout, int retrycount,
                                    String auth, final String fileprovider_auth,
                                    String downloadurl, String downloadpath, final String statustext,
                                    File savefile, final String completetext){
        mFinishFile = savefile;
        // This downloader receives the base URL and path joined into one string, while the two
        // Retrofit variants take the base URL here and the path at the download call.
        mDownloaderByOkhttp = new ProgressDownloader(downloadurl + downloadpath,mFinishFile,isclientdebug,
                timeout,retrycount,auth,
                new DownloadProgressResponseBody.ProgressListener() {
                    @Override
                    public void onPreExecute(HttpUrl httpUrl, long contentLength) {
                        Log.d(TAG, "onPreExecute Show contentLength : " + contentLength);
                        Log.d(TAG, "onPreExecute Show mContentLength : " + mContentLength);
                        // Full file size is fixed once per intent: the bytes fetched in this
                        // request plus the breakpoint.
                        if(mContentLength==0){
                            mContentLength = contentLength+mBreakPoints;
                        }
                        DownloadObject download = new DownloadObject();
                        download.setDownloadState(0);
                        // Whole MiB by integer division. Example: 10,485,760 bytes to fetch with
                        // no breakpoint gives 10.
                        download.setTotalFileSize((int)((contentLength + mBreakPoints) / 1024 / 1024));
                        // The current size starts at the resume offset, so a resumed download does
                        // not begin at 0 MiB.
                        download.setCurrentFileSize((int) (mBreakPoints / 1024 / 1024));
                        // This is the resume position as a percent of the whole file. Example: a
                        // 5 MiB breakpoint plus 5 MiB still to fetch gives 50. With no breakpoint
                        // it is 0. If contentLength plus the breakpoint is 0, the long division
                        // throws ArithmeticException.
                        int progress =  (int)(mBreakPoints*100/(contentLength+mBreakPoints));
                        download.setProgress(progress);
                        download.setDone(false);

                        // Broadcasts the starting state and refreshes the notification with the
                        // same numbers.
                        sendNotification(statustext, download);
                    }

                    @Override
                    public void exceptionUpdate(HttpUrl httpUrl, Exception exception) {
                        Log.e(TAG, "initOKhttpDownload "+httpUrl.toString()+" get exceptionUpdate  "+exception);
                        DownloadObject download = new DownloadObject();
                        // State -3 marks the broadcast as a failure. Only the ProtocolException
                        // branch also fills in the breakpoint and sizes, so every other branch
                        // sends just the state and an error code.
                        download.setDownloadState(-3);
                        // The instanceof checks run in order and the first match wins.
                        // SocketException comes last because BindException, ConnectException,
                        // NoRouteToHostException and PortUnreachableException all extend it, and
                        // checking it earlier would hide their own codes. An exception of none of
                        // these types is sent with state -3 and no code set here.
                        if ((exception instanceof ProtocolException)) {
                            // The resume offset becomes the bytes received so far, and that is the
                            // breakpoint placed in the broadcast. Example: a 4 MiB breakpoint plus
                            // 2 MiB fetched in this request gives a new breakpoint of 6 MiB.
                            mBreakPoints = mTotalBytes;
                            download.setProgress(0);
                            download.setDownloadException(10);
                            download.setDownloadBreakPoint(mBreakPoints);
                            download.setTotalFileSize((int) (mContentLength / 1024 / 1024));
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                        }else if((exception instanceof UnknownHostException)){
                            download.setDownloadException(1);
                        }else if((exception instanceof SocketTimeoutException)){
                            download.setDownloadException(2);
                        }else if((exception instanceof BindException)){
                            download.setDownloadException(3);

                        }else if((exception instanceof ClosedChannelException)){
                            download.setDownloadException(4);

                        }else if((exception instanceof SSLException)){
                            download.setDownloadException(5);
                        }else if((exception instanceof UnknownServiceException)){
                            download.setDownloadException(6);
                        }else if((exception instanceof ConnectException)){
                            download.setDownloadException(7);
                        }else if((exception instanceof NoRouteToHostException)){
                            download.setDownloadException(9);
                        }else if((exception instanceof PortUnreachableException)){
                            download.setDownloadException(12);
                        }else if((exception instanceof SocketException)){
                            download.setDownloadException(11);
                        }
                        sendIntent(download);
                    }

                    @Override
                    public void update(HttpUrl httpUrl, long totalBytes, long contentLength, boolean done, Exception exception) {
                        // The done flag is checked first, and on completion the byte arguments are
                        // ignored.
                        if (done) { // done!
                            // Clearing all three counters lets the next intent start from its own
                            // breakpoint, and the zero length lets its onPreExecute fix the size
                            // again.
                            mBreakPoints = 0;
                            mContentLength = 0;
                            mTotalBytes = 0;
                            onDownloadComplete(mFinishFile.getAbsolutePath(),fileprovider_auth,completetext);
                        } else { // not yet!
                            DownloadObject download = new DownloadObject();
                            // totalBytes counts only this request, so the breakpoint is added
                            // back. Example: a 4 MiB breakpoint and 1 MiB read gives 5 MiB of the
                            // whole file.
                            mTotalBytes = totalBytes+mBreakPoints;
                            download.setDownloadState(2);
                            // Integer division truncates to whole MiB. Example: 15,728,639 bytes
                            // gives 14.
                            int totalfilesize = (int)(mContentLength / 1024 / 1024);
                            Log.d(TAG, "@ update Show totalfilesize : " + totalfilesize);
                            download.setTotalFileSize(totalfilesize);
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                            download.setDone(false);
                            Log.d(TAG, "@ update Show mTotalBytes : "+mTotalBytes);
                            Log.d(TAG, "@ update Show mContentLength : "+mContentLength);
                            int progress =0;
                            if(mContentLength>0) {
                                // Percentage of the whole file: 3 MiB done of 10 MiB gives 30.
                                // mContentLength is 0 before onPreExecute has run, and that is why
                                // the guard above leaves progress at 0.
                                progress = (int) ((mTotalBytes * 100) / mContentLength);
                            }

                            Log.d(TAG, "@ update Show progress : "+progress);
                            download.setProgress(progress);
                            download.setDownloadBreakPoint(mBreakPoints);
                            sendIntent(download);

                            // The bar uses a 0 to 100 scale, which matches the percent computed
                            // above.
                            mNotificationBuilder.setProgress(100, download.getProgress(), false);
                            // statustext must hold two integer placeholders, for the current and
                            // total MiB. If the extra is missing, String.format gets a null format
                            // and throws NullPointerException.
                            mNotificationBuilder.setContentText(
                                    String.format(statustext, download.getCurrentFileSize(), download.getTotalFileSize()));

                            mNotificationManager.notify(0, mNotificationBuilder.build());
                        }
                    }
                });
        // The breakpoint is passed as the start offset, and with 0 the file is fetched from the
        // beginning.
        mDownloaderByOkhttp.download(mBreakPoints);
    }

    private void initRetrofitDownload( boolean isclientdebug, int timeout,
                                       String auth,final String fileprovider_auth,
                                       String downloadurl, String downloadpath,final String statustext,
                                       File savefile, final String completetext){
        mFinishFile = savefile;
        // Receives only the base URL; the path goes in at downloadwithBreakPoint below. This
        // variant takes no retry count.
        mDownloaderByRetrofit = new RetrofitProgressDownloader(downloadurl,mFinishFile,isclientdebug,
                timeout,auth,
                new DownloadProgressResponseBody.ProgressListener() {
                    @Override
                    public void onPreExecute(HttpUrl httpUrl, long contentLength) {
                        Log.d(TAG, "@onPreExecute show ___________initRetrofitDownload :" +" ");
                        Log.d(TAG, "onPreExecute Show mBreakPoints : " + mBreakPoints);
                        Log.d(TAG, "onPreExecute Show contentLength : " + contentLength);
                        Log.d(TAG, "onPreExecute Show mContentLength : " + mContentLength);
                        // As in the OkHttp listener, only the first onPreExecute of an intent sets
                        // the full length, so a later call leaves it unchanged.
                        if(mContentLength==0){
                            mContentLength = contentLength+mBreakPoints;
                        }
                        DownloadObject download = new DownloadObject();
                        download.setDownloadState(0);
                        download.setTotalFileSize((int)((contentLength + mBreakPoints) / 1024 / 1024));
                        download.setCurrentFileSize((int) (mBreakPoints / 1024 / 1024));
                        // Resume position as a percent of the whole file, the same formula as in
                        // the OkHttp listener.
                        int progress =  (int)(mBreakPoints*100/(contentLength+mBreakPoints));
                        Log.d(TAG, "onPreExecute Show mBreakPoints : " + mBreakPoints);
                        Log.d(TAG, "onPreExecute Show contentLength : " + contentLength);
                        Log.d(TAG, "onPreExecute Show mContentLength : " + mContentLength);
                        Log.d(TAG, "onPreExecute Show CurrentFileSize : " + download.getCurrentFileSize());
                        Log.d(TAG, "onPreExecute Show TotalFileSize : " + download.getTotalFileSize());
                        Log.d(TAG, "onPreExecute Show progress : " + progress);
                        download.setProgress(progress);
                        download.setDone(false);

                        //To show the first Notification
                        sendNotification(statustext, download);
                    }

                    @Override
                    public void exceptionUpdate(HttpUrl httpUrl, Exception exception) {
                        Log.e(TAG, "initRetrofitDownload  exceptionUpdate  "+exception);
                        Log.e(TAG, "initRetrofitDownload  exceptionUpdate  httpUrl "+httpUrl.toString());
                        DownloadObject download = new DownloadObject();
                        download.setDownloadState(-3);
                        // Same exception-to-code mapping and order as the OkHttp listener. Only
                        // ProtocolException moves the breakpoint.
                        if ((exception instanceof ProtocolException)) {
                            mBreakPoints = mTotalBytes;
                            download.setProgress(0);
                            download.setDownloadException(10);
                            download.setDownloadBreakPoint(mBreakPoints);
                            download.setTotalFileSize((int) (mContentLength / 1024 / 1024));
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                        }else if((exception instanceof UnknownHostException)){
                            download.setDownloadException(1);
                        }else if((exception instanceof SocketTimeoutException)){
                            download.setDownloadException(2);
                        }else if((exception instanceof BindException)){
                            download.setDownloadException(3);
                        }else if((exception instanceof ClosedChannelException)){
                            download.setDownloadException(4);
                        }else if((exception instanceof SSLException)){
                            download.setDownloadException(5);
                        }else if((exception instanceof UnknownServiceException)){
                            download.setDownloadException(6);
                        }else if((exception instanceof ConnectException)){
                            download.setDownloadException(7);
                        }else if((exception instanceof NoRouteToHostException)){
                            download.setDownloadException(9);
                        }else if((exception instanceof PortUnreachableException)){
                            download.setDownloadException(12);
                        }else if((exception instanceof SocketException)){
                            download.setDownloadException(11);
                        }
                        sendIntent(download);
                    }

                    @Override
                    public void update(HttpUrl httpUrl, long totalBytes, long contentLength, boolean done, Exception exception) {
                        Log.d(TAG, "@update show ___________initRetrofitDownload :" +" ");
                        if (done) { // done!
                            mBreakPoints = 0;
                            mContentLength = 0;
                            mTotalBytes = 0;
                            onDownloadComplete(mFinishFile.getAbsolutePath(),fileprovider_auth,completetext);
                        } else { // not yet!
                            Log.d(TAG, "@ update Show  totalBytes :  " + totalBytes);
                            Log.d(TAG, "@ update Show  contentLength :  " + contentLength);
                            DownloadObject download = new DownloadObject();
                            // When update reports an exception, mTotalBytes keeps its last value
                            // and becomes the resume offset, and the broadcast carries failure
                            // state -3. Otherwise the running total moves forward by this
                            // request's bytes.
                            if (exception!=null){//有例外
                                mBreakPoints = mTotalBytes;
                                download.setDownloadState(-3);
                            }else {
                                mTotalBytes = totalBytes + mBreakPoints;
                                download.setDownloadState(2);
                            }
                            Log.d(TAG, "@ update Show mContentLength : "+mContentLength);
                            Log.d(TAG, "@ update Show mTotalBytes : "+mTotalBytes);

                            download.setDone(false);
                            Log.d(TAG, "@ update Show mContentLength : "+mContentLength);
                            Log.d(TAG, "@ update Show mTotalBytes : "+mTotalBytes);
                            // Dividing by Math.pow makes this a double division, and the int cast
                            // truncates it. Example: 10.9 MiB becomes 10.
                            int totalFileSize = (int) (mContentLength / (Math.pow(1024, 2)));
                            // A rounded MiB value that goes only to the log. The size sent below
                            // truncates instead, so 2.6 MiB logs as 3.0 but is sent as 2.
                            double current = Math.round(mTotalBytes / (Math.pow(1024, 2)));
                            // Depends on onPreExecute having set mContentLength before the first
                            // update that is not final, because with 0 the long division throws
                            // ArithmeticException. Example: 7 MiB of 20 MiB gives 35.
                            int progress = (int) ((mTotalBytes * 100) / mContentLength);
                            Log.d(TAG, "@update show totalFileSize : " + totalFileSize);
                            Log.d(TAG, "@update show current : " + current);
                            Log.d(TAG, "@update show  progress : " + progress);
                            download.setTotalFileSize(totalFileSize);
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                            download.setProgress(progress);
                            download.setDownloadBreakPoint(mBreakPoints);
                            sendIntent(download);

                            mNotificationBuilder.setProgress(100, download.getProgress(), false);
                            mNotificationBuilder.setContentText(
                                    String.format(statustext, download.getCurrentFileSize(), download.getTotalFileSize()));

                            mNotificationManager.notify(0, mNotificationBuilder.build());
                        }
                    }
                });
        // Starts the request for the path under the base URL, writing to savefile from the current
        // breakpoint.
        mDownloaderByRetrofit.downloadwithBreakPoint(downloadpath, savefile, mBreakPoints);
    }

    private void initRetrofitOkHttpDownload( boolean isclientdebug, int timeout, int retrycount,
                                       String auth,final String fileprovider_auth,
                                       String downloadurl, String downloadpath,final String statustext,
                                       File savefile, final String completetext){
        mFinishFile = savefile;
        // Built like the Retrofit downloader, with the base URL and path kept apart, but it also
        // receives the retry count.
        mDownloaderByRetrofitOkhttp = new RetrofitOkhttpProgressDownloader(downloadurl,mFinishFile,isclientdebug,
                timeout, retrycount, auth,
                new DownloadProgressResponseBody.ProgressListener() {
                    @Override
                    public void onPreExecute(HttpUrl httpUrl, long contentLength) {
                        Log.d(TAG, "@onPreExecute show ___________initRetrofitOkHttpDownload :" +" ");
                        Log.d(TAG, "onPreExecute Show mBreakPoints : " + mBreakPoints);
                        Log.d(TAG, "onPreExecute Show contentLength : " + contentLength);
                        Log.d(TAG, "onPreExecute Show mContentLength : " + mContentLength);
                        // Fixes the full length only on the first onPreExecute of this intent, as
                        // in the other two listeners.
                        if(mContentLength==0){
                            mContentLength = contentLength+mBreakPoints;
                        }
                        DownloadObject download = new DownloadObject();
                        download.setDownloadState(0);
                        download.setTotalFileSize((int)((contentLength + mBreakPoints) / 1024 / 1024));
                        download.setCurrentFileSize((int) (mBreakPoints / 1024 / 1024));
                        int progress =  (int)(mBreakPoints*100/(contentLength+mBreakPoints));
                        Log.d(TAG, "onPreExecute Show mBreakPoints : " + mBreakPoints);
                        Log.d(TAG, "onPreExecute Show contentLength : " + contentLength);
                        Log.d(TAG, "onPreExecute Show mContentLength : " + mContentLength);
                        Log.d(TAG, "onPreExecute Show CurrentFileSize : " + download.getCurrentFileSize());
                        Log.d(TAG, "onPreExecute Show TotalFileSize : " + download.getTotalFileSize());
                        Log.d(TAG, "onPreExecute Show progress : " + progress);
                        download.setProgress(progress);
                        download.setDone(false);

                        //To show the first Notification
                        sendNotification(statustext, download);
                    }

                    @Override
                    public void exceptionUpdate(HttpUrl httpUrl, Exception exception) {
                        Log.e(TAG, "initRetrofitOkHttpDownload exceptionUpdate  "+exception);
                        Log.e(TAG, "initRetrofitOkHttpDownload exceptionUpdate  httpUrl "+httpUrl.toString());
                        DownloadObject download = new DownloadObject();
                        download.setDownloadState(-3);
                        // Same ordered mapping as the other listeners. The subclasses of
                        // SocketException must stay ahead of it.
                        if ((exception instanceof ProtocolException)) {
                            mBreakPoints = mTotalBytes;
                            download.setProgress(0);
                            download.setDownloadException(10);
                            download.setDownloadBreakPoint(mBreakPoints);
                            download.setTotalFileSize((int) (mContentLength / 1024 / 1024));
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                        }else if((exception instanceof UnknownHostException)){
                            download.setDownloadException(1);
                        }else if((exception instanceof SocketTimeoutException)){
                            download.setDownloadException(2);
                        }else if((exception instanceof BindException)){
                            download.setDownloadException(3);
                        }else if((exception instanceof ClosedChannelException)){
                            download.setDownloadException(4);
                        }else if((exception instanceof SSLException)){
                            download.setDownloadException(5);
                        }else if((exception instanceof UnknownServiceException)){
                            download.setDownloadException(6);
                        }else if((exception instanceof ConnectException)){
                            download.setDownloadException(7);
                        }else if((exception instanceof NoRouteToHostException)){
                            download.setDownloadException(9);
                        }else if((exception instanceof PortUnreachableException)){
                            download.setDownloadException(12);
                        }else if((exception instanceof SocketException)){
                            download.setDownloadException(11);
                        }
                        sendIntent(download);
                    }

                    @Override
                    public void update(HttpUrl httpUrl, long totalBytes, long contentLength, boolean done, Exception exception) {
                        Log.d(TAG, "@ update show ___________initRetrofitOkHttpDownload :" +" ");
                        if (done) { // done!
                            mBreakPoints = 0;
                            mContentLength = 0;
                            mTotalBytes = 0;
                            onDownloadComplete(mFinishFile.getAbsolutePath(),fileprovider_auth,completetext);
                        } else { // not yet!
                            Log.d(TAG, "@ update Show  totalBytes :  " + totalBytes);
                            Log.d(TAG, "@ update Show  contentLength :  " + contentLength);
                            DownloadObject download = new DownloadObject();
                            // On a reported exception the last total becomes the breakpoint and
                            // the state is -3, as in the Retrofit listener.
                            if (exception!=null){//有例外
                                mBreakPoints = mTotalBytes;
                                download.setDownloadState(-3);
                            }else {
                                mTotalBytes = totalBytes + mBreakPoints;
                                download.setDownloadState(2);
                            }
                            Log.d(TAG, "@ update Show mContentLength : "+mContentLength);
                            Log.d(TAG, "@ update Show mTotalBytes : "+mTotalBytes);

                            download.setDone(false);
                            Log.d(TAG, "@ update Show mContentLength : "+mContentLength);
                            Log.d(TAG, "@ update Show mTotalBytes : "+mTotalBytes);
                            // The same truncating MiB sizes and percent as the Retrofit listener,
                            // and the percent again needs a nonzero mContentLength.
                            int totalFileSize = (int) (mContentLength / (Math.pow(1024, 2)));
                            double current = Math.round(mTotalBytes / (Math.pow(1024, 2)));
                            int progress = (int) ((mTotalBytes * 100) / mContentLength);
                            Log.d(TAG, "@update show totalFileSize : " + totalFileSize);
                            Log.d(TAG, "@update show current : " + current);
                            Log.d(TAG, "@update show  progress : " + progress);
                            download.setTotalFileSize(totalFileSize);
                            download.setCurrentFileSize((int) (mTotalBytes / 1024 / 1024));
                            download.setProgress(progress);
                            download.setDownloadBreakPoint(mBreakPoints);
                            sendIntent(download);

                            mNotificationBuilder.setProgress(100, download.getProgress(), false);
                            mNotificationBuilder.setContentText(
                                    String.format(statustext, download.getCurrentFileSize(), download.getTotalFileSize()));

                            mNotificationManager.notify(0, mNotificationBuilder.build());
                        }
                    }
                });
        // Starts from mBreakPoints, which still holds the intent's value at this point because no
        // callback has run yet.
        mDownloaderByRetrofitOkhttp.downloadwithBreakPoint(downloadpath, savefile, mBreakPoints);
    }

    /**
     * Broadcasts the state first, then shows the same percent and the MiB sizes formatted through
     * statustext on notification 0.
     */
    private void sendNotification(String statustext,DownloadObject download) {

        sendIntent(download);

        mNotificationBuilder.setProgress(100, download.getProgress(), false);
        mNotificationBuilder.setContentText(
                String.format(statustext, download.getCurrentFileSize(), download.getTotalFileSize()));

        mNotificationManager.notify(0, mNotificationBuilder.build());
    }

    private void sendIntent(DownloadObject download) {
        // LocalBroadcastManager delivers the intent only to receivers registered in this app's
        // process.
        Intent intent = new Intent(DOWNLOAD_PROGRESS);
        intent.putExtra(DOWNLOAD_PROGRESS, download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a final done broadcast with progress 100 and state 3, then posts notification 0 again
     * with the completion text and an action that opens the saved file.
     */
    private void onDownloadComplete(String filepath, String fileprovider_auth, String completetext) {

        DownloadObject download = new DownloadObject();
        download.setDone(true);
        download.setFilePath(filepath);
        download.setProgress(100);
        download.setDownloadState(3);

        sendIntent(download);

        // Removes the progress notification. The same id is posted again at the end of this method
        // with the completion content.
        mNotificationManager.cancel(0);
        // Max 0 with a determinate style removes the progress bar from the rebuilt notification.
        mNotificationBuilder.setProgress(0, 0, false);
        mNotificationBuilder.setContentTitle(completetext);
        mNotificationBuilder.setContentText(completetext);
        // Replaces any earlier default flags with lights only.
        mNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        //When the loop is finished, updates the notification

        Intent openintent = new Intent(Intent.ACTION_VIEW);
        File file = new File(download.getFilePath());
        Uri uri = Uri.fromFile(file);
        // Android >= 7.0 (API 24)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(getApplicationContext(),fileprovider_auth, file);
            Log.d(TAG, "Show Share uri : "+uri.toString());
            openintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The MIME type is fixed, so only apps that handle video are offered for the open action.
        openintent.setDataAndType(uri, "video/*");

        // The action reuses the download icon and the completion text, and its pending intent uses
        // request code 0 and no flags.
        mNotificationBuilder.addAction(mSmalliconresource, completetext, PendingIntent.getActivity(getBaseContext(), 0, openintent, 0));

        mNotificationManager.notify(0,mNotificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        mBreakPoints = 0;
        mNotificationManager.cancel(0);
    }
}
