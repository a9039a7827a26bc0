/*
 * Checks NotificationActivity's two kinds of launch under Robolectric: a plain launch loads the
 * shop's home page and leaves one pending job for BackgroundService, while an intent carrying
 * pushNotifURL, as a notification tap sends, loads that URL.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;
import com.app.services.Util;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest
{
    /**
     * The WebView is the only child that setContentView puts under android.R.id.content, and its
     * shadow reports the last URL given to loadUrl; RunApp reuses this.
     */
    static String loadedUrl(Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Before
    public void freshProcess()
    {
        // Cleared so that scheduleJob does not return early on a flag left set by another test.
        Util.isScheduled = false;
    }

    @Test
    public void launcherShowsShopAndSchedulesVoucherCheck()
    {
        Activity activity = Robolectric.setupActivity(NotificationActivity.class);

        // Expects AppConstant.BASED_URL to be dressshop.example.
        assertEquals("https://dressshop.example", loadedUrl(activity));
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(BackgroundService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void notificationTapShowsVoucherPage()
    {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("pushNotifURL", "https://dressshop.example/vouchers/?id=21");

        Activity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();

        assertEquals("https://dressshop.example/vouchers/?id=21", loadedUrl(activity));
    }
}
