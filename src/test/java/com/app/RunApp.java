/*
 * Launches the app once and runs two voucher checks, printing the launcher's page, the pending
 * job, each notification posted and the page its tap would open.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import com.app.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's example, run only by name (-Dtest=RunApp): the device's part, against the server
// that -Dweb_services names.
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        Activity launcher = Robolectric.setupActivity(NotificationActivity.class);
        System.out.println("launcher shows " + NotificationActivityTest.loadedUrl(launcher));
        System.out.println("pending job: " + launcher.getSystemService(JobScheduler.class).getAllPendingJobs());
        NotificationManager notifications = launcher.getSystemService(NotificationManager.class);
        // The second check sends the ids stored by the first, so the server can answer with a
        // different voucher or with nothing.
        for (int run = 1; run <= 2; run++)
        {
            // Both runs post under id 12, so clearing first keeps the second run from reporting
            // the first run's notification.
            notifications.cancelAll();
            BackgroundServiceTest.runJob();
            Notification shown = shadowOf(notifications).getNotification(12);
            if (shown == null)
            {
                System.out.println("run " + run + " posted nothing");
                continue;
            }
            System.out.println("run " + run + " posted: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
            // Opens the intent saved in the notification's PendingIntent, as a tap would.
            Activity page = Robolectric.buildActivity(NotificationActivity.class,
                    shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
            System.out.println("tap opens " + NotificationActivityTest.loadedUrl(page));
        }
    }
}
