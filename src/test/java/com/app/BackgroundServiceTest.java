/*
 * Runs BackgroundService under Robolectric against a local HttpServer at the host, port and path
 * from the web_services property, which answers with whatever status and body the test last set.
 * runJob starts the job and waits for its fetch; the tests then inspect the notification, the
 * default SharedPreferences, the pending job and the log file. Static flags in Util and
 * BackgroundService are cleared first so each test starts like a fresh process.
 */
package com.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;
import com.app.services.MakeLog;
import com.app.services.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest
{
    private HttpServer server;
    private int status;
    private String body;
    private String query;

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    // Starts the job as JobScheduler would and waits for its fetch, which runs on AsyncTask's
    // serial executor ahead of the latch.
    static void runJob() throws InterruptedException
    {
        // setupService runs the service's onCreate first; onStartJob gets null for its
        // JobParameters.
        Robolectric.setupService(BackgroundService.class).onStartJob(null);
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.execute(fetched::countDown);
        assertTrue(fetched.await(20, SECONDS));
    }

    @Before
    public void startServer() throws Exception
    {
        Util.isScheduled = false;
        BackgroundService.isAjaxNotificationFetch_inProgress = false;
        // URI.create throws if web_services is unset, so the property must be passed to the test
        // run.
        URI uri = URI.create(System.getProperty("web_services"));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            // -1 tells HttpServer there is no body; body.length() counts chars, which matches the
            // bytes sent only while bodies stay ASCII, as all bodies here are.
            exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body.getBytes());
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Sets a valid voucher answer with a 30-minute timeout, which the service stores as 30 * 60 =
     * 1800 timeout_seconds.
     */
    private void answer(int id, int timestamp)
    {
        status = 200;
        body = "{\"notificationID\":" + id + ",\"brandName\":\"Acme\",\"notificationMessage\":\"20% off\","
                + "\"timestamp\":" + timestamp + ",\"timeout_minutes\":30}";
    }

    @Test
    public void newVoucherIsShownAndRemembered() throws Exception
    {
        prefs.edit().putString("shownIDS", "12,15").commit();
        answer(21, 100000);

        runJob();

        // The stored ids go to the server unencoded, and the new voucher's id 21 is appended to
        // them afterwards.
        assertEquals("shownIDS=12,15&requestor=dressshop.example", query);
        // The notification is posted under id 12 with channel CH12, whatever the voucher's id.
        Notification shown = shadowOf(notifications).getNotification(12);
        assertEquals("CH12", shown.getChannelId());
        assertEquals("Get your Acme Voucher", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://dressshop.example/vouchers/?id=21", tap.getStringExtra("pushNotifURL"));
        assertEquals("12,15,21", prefs.getString("shownIDS", ""));
        assertEquals(100000, prefs.getInt("lastTimestamp", 0));
        assertEquals(1800, prefs.getInt("timeout_seconds", 0));
        // One pending job shows that the run scheduled the next check, since Util.isScheduled was
        // cleared.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), MakeLog.FILE_NAME).toPath()), "UTF-8");
        assertTrue(log.contains("timestamp valid"));
    }

    @Test
    public void voucherWithinTimeoutIsSkipped() throws Exception
    {
        // 6800 - 5000 = 1800 equals the timeout, so this voucher is skipped but the timeout is
        // still stored; at 6801 the gap exceeds it and lastTimestamp moves on.
        prefs.edit().putInt("lastTimestamp", 5000).commit();
        answer(21, 6800);
        runJob();
        assertNull(shadowOf(notifications).getNotification(12));
        assertEquals(1800, prefs.getInt("timeout_seconds", 0));
        assertEquals(5000, prefs.getInt("lastTimestamp", 0));

        answer(21, 6801);
        runJob();
        assertEquals(6801, prefs.getInt("lastTimestamp", 0));
    }

    @Test
    public void badAnswersPostNothingAndFreeTheNextCheck() throws Exception
    {
        answer(21, 100000);
        String voucher = body;
        // An empty 200 answer, a valid voucher with status 500 and a non-JSON body must each post
        // nothing, write no preference and clear the in-progress flag.
        Object[][] answers = {{200, ""}, {500, voucher}, {200, "no vouchers today"}};
        for (Object[] bad : answers)
        {
            status = (Integer) bad[0];
            body = (String) bad[1];
            runJob();
            // body is the assertion message, naming the case that failed; preferences carry over
            // through the loop, so each case also proves the earlier ones wrote nothing.
            assertNull(body, shadowOf(notifications).getNotification(12));
            assertTrue(body, prefs.getAll().isEmpty());
            assertFalse(body, BackgroundService.isAjaxNotificationFetch_inProgress);
        }
    }
}
