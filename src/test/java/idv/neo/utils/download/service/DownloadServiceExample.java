/*
 * Builds the Intent an app would send to DownloadService, starts the service under Robolectric,
 * runs its queued work to the end and gathers every DownloadObject it broadcasts.
 * DownloadServiceTest reuses intent, start and notification. Each run needs its own call to start:
 * it registers the receiver, drains the service's looper and then the main looper, and
 * unregisters.
 */
package idv.neo.utils.download.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import idv.neo.utils.download.DownloadObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: Robolectric stands in for Android and starts DownloadService as an app
 * would, then prints each broadcast, notification 0 and the saved file. The README tells how to
 * run it; its inputs are the system properties download.url (ending in /), download.path,
 * download.by, download.breakpoint, download.auth and download.store.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceExample {
    /**
     * The test expects the content URI of the saved file to begin with this authority.
     */
    static final String FILEPROVIDER_AUTH = "idv.neo.utils.download.fileprovider";

    /** The Intent an app sends, with the extras that this example fixes. */
    static Intent intent(String url, String path, File store) {
        // The saved name is the last segment of path, so files/a.bin is saved as a.bin in store.
        // The progress text takes the current and total sizes in MB.
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra(DownloadService.DOWNLOADFILEURL, url)
                .putExtra(DownloadService.DOWNLOADFILEPATH, path)
                .putExtra(DownloadService.DOWNLOADFILESTOREPATH, store.getPath())
                .putExtra(DownloadService.DOWNLOADSAVEFILENAME, new File(path).getName())
                .putExtra(DownloadService.DOWNLOADTITLE, "Downloading")
                .putExtra(DownloadService.DOWNLOADINITCONTENTTEXT, "Asking the server")
                .putExtra(DownloadService.DOWNLOADPROGRESSTEXT, "%d MB / %d MB")
                .putExtra(DownloadService.DOWNLOADCOMPLETETEXT, "Download complete")
                .putExtra(DownloadService.DOWNLOAD_FILEPROVIDER_AUTH, FILEPROVIDER_AUTH);
    }

    /**
     * Does Android's part: creates the service and hands it the Intent through onStartCommand,
     * waits for its worker thread to finish the Intent, then delivers the local broadcasts.
     */
    static ServiceController<DownloadService> start(Intent intent, List<DownloadObject> broadcasts) {
        // Adds broadcasts to the caller's list in arrival order, so the last entry holds the final
        // state.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                broadcasts.add(broadcast.getParcelableExtra(DownloadService.DOWNLOAD_PROGRESS));
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before the service is created, so no early broadcast is missed.
        broadcastManager.registerReceiver(receiver, new IntentFilter(DownloadService.DOWNLOAD_PROGRESS));
        ServiceController<DownloadService> controller =
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Read by reflection because it is a private field of the service. Idling it runs the
        // queued Intent on the calling thread.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the list
        // only after this step.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so a later start does not add to this list.
        broadcastManager.unregisterReceiver(receiver);
        return controller;
    }

    static Notification notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Null when no notification with id 0 is showing; the test expects that after
        // onTaskRemoved.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void download() {
        String path = System.getProperty("download.path");
        File store = new File(System.getProperty("download.store", "target/downloads"));
        // Unset properties give downloader 0, breakpoint 0 and a null auth extra.
        Intent intent = intent(System.getProperty("download.url"), path, store)
                .putExtra(DownloadService.DOWNLOAD_BY, Integer.getInteger("download.by", 0))
                .putExtra(DownloadService.DOWNLOAD_BREAKPOINT, Long.getLong("download.breakpoint", 0))
                .putExtra(DownloadService.DOWNLOADAUTH, System.getProperty("download.auth"));
        List<DownloadObject> broadcasts = new ArrayList<>();
        start(intent, broadcasts);
        for (DownloadObject d : broadcasts) {
            System.out.printf("broadcast: state %d, progress %d, %d MB of %d MB, exception %d, breakpoint %d, file %s%n",
                    d.getDownloadState(), d.getProgress(), d.getCurrentFileSize(), d.getTotalFileSize(),
                    d.getDownloadException(), d.getDownloadBreakPoint(), d.getFilePath());
        }
        Notification n = notification();
        System.out.printf("notification 0: title %s, text %s, progress %d of %d%n",
                n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
                n.extras.getInt(Notification.EXTRA_PROGRESS), n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // actions is null when the notification has no actions.
        for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
            System.out.printf("notification 0 action: %s, %s%n", action.title, shadowOf(action.actionIntent).getSavedIntent().getData());
        }
        // Looks up the saved file the same way the Intent names it.
        File file = new File(store, new File(path).getName());
        System.out.printf("file: %s, %d bytes%n", file.getAbsolutePath(), file.length());
    }
}
