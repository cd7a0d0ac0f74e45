/*
 * Runs every downloader type through DownloadService against a local MockWebServer. It checks the
 * saved bytes, the broadcast sequence, the notification and the failure codes. Before each start,
 * serveData or enqueue fixes what the server answers. Each test builds an Intent with intent and
 * starts it with start, which clears broadcasts first. Results are read through last, saved and
 * DownloadServiceExample.notification.
 */
package idv.neo.utils.download.service;

import static idv.neo.utils.download.service.DownloadServiceExample.FILEPROVIDER_AUTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import idv.neo.utils.download.DownloadObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Starts DownloadService as Android does, through DownloadServiceExample, against MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final int MB = 1024 * 1024;
    private static final int[] DOWNLOADERS = {DownloadService.DOWNLOAD_TYPE_OKHTTP,
            DownloadService.DOWNLOAD_TYPE_RETROFIT, DownloadService.DOWNLOAD_TYPE_RETROFITOKHTTP};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * 3,445,728 bytes in all, which is 3 in whole MB, so the size reports are truncated.
     */
    private final byte[] data = new byte[3 * MB + 300_000];
    private final List<DownloadObject> broadcasts = new ArrayList<>();
    private File store;

    {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(data);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Serves data from the Range that the request asks for; the first response is cut off by firstPolicy. */
    private void serveData(SocketPolicy firstPolicy) {
        // Inside dispatch the count already includes the request being served. It therefore equals
        // first only for the first request after this call, and only that request gets
        // firstPolicy.
        int first = server.getRequestCount() + 1;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Strips every non-digit from a header such as bytes=2097157-, leaving the start
                // offset 2097157. Every downloader sends Range, even for offset 0.
                int from = Integer.parseInt(request.getHeader("Range").replaceAll("\\D", ""));
                SocketPolicy policy = server.getRequestCount() == first ? firstPolicy : SocketPolicy.KEEP_OPEN;
                // Answers 206 with the rest of data from that offset, so a resume gets exactly the
                // missing bytes.
                return new MockResponse().setResponseCode(206).setSocketPolicy(policy)
                        .setBody(new Buffer().write(data, from, data.length - from));
            }
        });
    }

    private Intent intent(int downloader) throws Exception {
        // The store's parent directories do not exist yet; the test expects the service to create
        // them before it saves.
        store = new File(folder.newFolder(), "missing/store");
        return DownloadServiceExample.intent(server.url("/").toString(), "files/a.bin", store)
                .putExtra(DownloadService.DOWNLOAD_BY, downloader);
    }

    private ServiceController<DownloadService> start(Intent intent) {
        broadcasts.clear();
        return DownloadServiceExample.start(intent, broadcasts);
    }

    private DownloadObject last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private File saved() {
        return new File(store, "a.bin");
    }

    /** Checks state 0, then percents and sizes that rise to the whole file, then state 3. */
    private void assertDownloaded(long breakpoint) throws Exception {
        assertArrayEquals(data, Files.readAllBytes(saved().toPath()));
        DownloadObject started = broadcasts.get(0);
        assertEquals(0, started.getDownloadState());
        // For a breakpoint of 2 MB + 5, 2,097,157 × 100 / 3,445,728 gives 60, and the size gives
        // 2. So the first broadcast already counts the saved bytes.
        assertEquals(breakpoint * 100 / data.length, started.getProgress());
        assertEquals(breakpoint / MB, started.getCurrentFileSize());
        assertEquals(data.length / MB, started.getTotalFileSize());
        List<DownloadObject> running = broadcasts.subList(1, broadcasts.size() - 1);
        // More than 10 running updates show that progress was reported during the read, not only
        // at its end.
        assertTrue(running.size() > 10);
        int progress = started.getProgress();
        int current = started.getCurrentFileSize();
        for (DownloadObject d : running) {
            assertEquals(2, d.getDownloadState());
            assertTrue(d.getProgress() >= progress && d.getCurrentFileSize() >= current);
            progress = d.getProgress();
            current = d.getCurrentFileSize();
        }
        // The first running percent stays within 5 of the start, so it does not restart from zero
        // bytes.
        assertTrue(running.get(0).getProgress() < started.getProgress() + 5);
        assertEquals(100, progress);
        assertEquals(data.length / MB, current);
        assertEquals(3, last().getDownloadState());
        assertEquals(100, last().getProgress());
        assertEquals(saved().getAbsolutePath(), last().getFilePath());

        Notification notification = DownloadServiceExample.notification();
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The open action points at the file's canonical path under the provider's root path.
        assertEquals("content://" + FILEPROVIDER_AUTH + "/root" + saved().getCanonicalPath(), open.getData().toString());
        assertEquals("video/*", open.getType());
    }

    @Test
    public void downloadsWholeFileWithEachDownloader() throws Exception {
        serveData(SocketPolicy.KEEP_OPEN);
        for (int downloader : DOWNLOADERS) {
            Intent intent = intent(downloader);
            store.mkdirs();
            // A zero-filled file 10 bytes longer than the download must not survive, or its tail
            // would remain after the new bytes.
            Files.write(saved().toPath(), new byte[data.length + 10]);
            start(intent);
            // Takes each downloader's request so the next pass through the loop reads its own.
            assertEquals("/files/a.bin", server.takeRequest().getPath());
            assertDownloaded(0);
        }
    }

    @Test
    public void resumesFromBreakpointWithEachDownloader() throws Exception {
        serveData(SocketPolicy.KEEP_OPEN);
        int breakpoint = 2 * MB + 5;
        for (int downloader : DOWNLOADERS) {
            Intent intent = intent(downloader).putExtra(DownloadService.DOWNLOAD_BREAKPOINT, (long) breakpoint);
            store.mkdirs();
            // The file holds exactly the first breakpoint bytes, as after an earlier partial run.
            Files.write(saved().toPath(), Arrays.copyOf(data, breakpoint));
            start(intent);
            assertEquals("bytes=" + breakpoint + "-", server.takeRequest().getHeader("Range"));
            assertDownloaded(breakpoint);
        }
    }

    @Test
    public void cutOffBodyGivesCode10AndBreakpointToResumeFrom() throws Exception {
        for (int downloader : DOWNLOADERS) {
            // Set inside the loop so that, for each downloader, only its own first request is cut
            // off.
            serveData(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            Intent intent = intent(downloader).putExtra(DownloadService.DOWNLOADRETRYCOUNT, 0);
            start(intent);
            assertEquals(-3, last().getDownloadState());
            assertEquals(10, last().getDownloadException());
            long breakpoint = last().getDownloadBreakPoint();
            assertTrue(breakpoint > 0 && breakpoint < data.length);
            // The reported breakpoint equals the bytes on disk, so a resume from it needs no other
            // state.
            assertEquals(breakpoint, saved().length());
            assertEquals(breakpoint / MB + " MB / " + data.length / MB + " MB",
                    DownloadServiceExample.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // Resumes from the reported breakpoint. The cut first request has already been served,
            // so this body arrives whole.
            start(intent.putExtra(DownloadService.DOWNLOAD_BREAKPOINT, breakpoint));
            assertDownloaded(breakpoint);
        }
    }

    @Test
    public void failuresGiveStateMinus3WithTheirCode() throws Exception {
        for (int downloader : DOWNLOADERS) {
            server.enqueue(new MockResponse().setResponseCode(404));
            start(intent(downloader));
            assertEquals(-3, last().getDownloadState());
            // An HTTP error gives code 0 and leaves no file, because the status is checked before
            // the file is opened.
            assertEquals(0, last().getDownloadException());
            assertFalse(saved().exists());

            // Headers arrive 3 seconds late against a 1-second timeout, with no retry, and the
            // test expects code 2.
            server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
            start(intent(downloader).putExtra(DownloadService.DOWNLOADTIMEOUT, 1)
                    .putExtra(DownloadService.DOWNLOADRETRYCOUNT, 0));
            assertEquals(2, last().getDownloadException());
        }
        // With the server down the connection is refused, which the test expects as code 7.
        server.shutdown();
        for (int downloader : DOWNLOADERS) {
            start(intent(downloader));
            assertEquals(-3, last().getDownloadState());
            assertEquals(7, last().getDownloadException());
        }
    }

    @Test
    public void sendsAuthRetriesAndLogsAsSet() throws Exception {
        List<LogRecord> logs = new ArrayList<>();
        // Collects the records written to this logger, which show whether the HTTP logging is on.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logs.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (int downloader : DOWNLOADERS) {
            // The first connection is dropped at once. With a retry count of 1, the OkHttp-based
            // downloaders try again and get abc.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
            server.enqueue(new MockResponse().setBody("abc"));
            Intent intent = intent(downloader).putExtra(DownloadService.DOWNLOADAUTH, "Bearer token")
                    .putExtra(DownloadService.DOWNLOADRETRYCOUNT, 1).putExtra(DownloadService.DOWNLOADDEBUG, false);
            start(intent);
            if (downloader == DownloadService.DOWNLOAD_TYPE_RETROFIT) {
                // Retrofit takes no retry count: the first failure ends the download.
                assertEquals(-3, last().getDownloadState());
                start(intent);
            }
            assertEquals(3, last().getDownloadState());
            server.takeRequest(); // cut off before it was read
            assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"));
        }
        // With debug set to false, nothing was logged.
        assertTrue(logs.isEmpty());
        server.enqueue(new MockResponse().setBody("abc"));
        // Without DOWNLOADDEBUG the test expects logging to be on, so a request line appears.
        start(intent(DownloadService.DOWNLOAD_TYPE_OKHTTP));
        assertTrue(logs.stream().anyMatch(record -> record.getMessage().startsWith("--> GET")));
    }

    @Test
    public void taskRemovedClearsBreakpointAndNotification() throws Exception {
        serveData(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        DownloadService service = start(intent(DownloadService.DOWNLOAD_TYPE_OKHTTP)).get();
        // A cut-off body leaves a breakpoint above 0 in the service's mBreakPoints field.
        assertTrue((long) ReflectionHelpers.getField(service, "mBreakPoints") > 0);
        // Removing the task should reset that field to 0 and remove notification 0.
        service.onTaskRemoved(null);
        assertEquals(0L, (long) ReflectionHelpers.getField(service, "mBreakPoints"));
        assertNull(DownloadServiceExample.notification());
    }
}
