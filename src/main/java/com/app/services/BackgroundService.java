/*
 * Fetches at most one voucher notification per job run from the voucher web service and posts it
 * as a high-priority system notification. onStartJob creates the notification channel, starts
 * getNotification on a background thread and asks Util to schedule the next run. getNotification
 * sends the IDs of vouchers already shown, then posts a voucher only when its timestamp is more
 * than the server's timeout past the last one shown. It then records the voucher's ID and
 * timestamp in default shared preferences for the next request. A static flag keeps two fetches
 * from overlapping.
 */
package com.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.app.R;
import com.app.activity.NotificationActivity;
import com.app.constant.AppConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BackgroundService extends JobService
{
    /**
     * Default shared preferences, assigned at the start of each fetch; they hold the keys
     * shownIDS, lastTimestamp and timeout_seconds.
     */
    private SharedPreferences prefs;
    public Context context = this;
    /**
     * Static, so it is shared across every instance of the service; each path through the try
     * block sets it back to false.
     */
    public static Boolean isAjaxNotificationFetch_inProgress = false;

    /**
     * Returning true tells the scheduler that work is still running after this method returns.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        MakeLog.Log(this.getApplicationContext(), "BackgroundService(onStartJob)");
        Log.i("appDebug", "BackgroundService(onStartJob)");

        /* Create notification channel */
        createNotificationChannel();

        // The network call cannot run on the main thread, so the fetch is handed to AsyncTask's
        // executor.
        Runnable runnable = new Runnable() {
            public void run() {
                getNotification();
            }
        };
        AsyncTask.execute(runnable);

        // The flag is cleared before Util is asked to schedule the next run.
        Util.isScheduled = false;
        Util.scheduleJob(getApplicationContext()); // reschedule the job
        return true;
    }

    /**
     * Does nothing if a fetch is already in progress. Otherwise it makes a GET request, compares
     * the reply's timestamp with the stored one and may post the voucher.
     */
    private void getNotification(){

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String result="";

        // A second job run that starts while a request is still pending sends no request.
        if(!isAjaxNotificationFetch_inProgress) {

            isAjaxNotificationFetch_inProgress = true;
            HttpURLConnection httpURLConnection = null;

            try
            {
                MakeLog.Log(this.context, "BackgroundService(getNotification)");
                String requestor = AppConstant.BASED_URL;
                requestor=requestor.replace("https://", "");
                String shownIDSParam = prefs.getString("shownIDS", "");

                String postData = "shownIDS=" + shownIDSParam + "&requestor=" + requestor;

                // For example, with shownIDS "3,7" the request goes to WEB_SERVICES followed by
                // "/?shownIDS=3,7&requestor=dressshop.example".
                String mURL =AppConstant.WEB_SERVICES+ "/?" + postData;

                Log.i("appDebug", "shownIDSParam : " + shownIDSParam);
                Log.i("appDebug", mURL);

                URL url = new URL(mURL);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                // Only a 200 reply is read; any other code ends the fetch without changing the
                // stored values.
                if (httpURLConnection.getResponseCode()==200)
                {
                    Log.i("appDebug", "success");

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        result += line;
                    }
                    bufferedReader.close();
                    // An empty body means there is no voucher to offer.
                    if (result.length() > 0) {

                        // A missing key or bad JSON throws, and the generic catch below resets the
                        // flag, so no preference is changed.
                        JSONObject jsonObj = new JSONObject(result);
                        int timeoutSeconds = jsonObj.getInt("timeout_minutes")*60;
                        int timestamp = jsonObj.getInt("timestamp");
                        int lastTimestamp = prefs.getInt("lastTimestamp", 0);

                        MakeLog.Log(this.context, "new:" + timestamp + " - prev:" + lastTimestamp + " - timeout: "+ timeoutSeconds );
                        Log.i("appDebug", "timestamp compare -- new:" + timestamp + " - prev: " + lastTimestamp + " - timeout: "+ timeoutSeconds);

                        // The timeout is stored before the comparison, so it is saved even when
                        // the voucher is skipped.
                        prefs.edit().putInt("timeout_seconds", timeoutSeconds).commit(); // save timeout selected

                        // For example, timeout_minutes 30 gives 1800 seconds. With lastTimestamp
                        // 1000, a timestamp of 2900 differs by 1900 and is shown, while 2800 is
                        // skipped. On the first run lastTimestamp is 0.
                        if ((timestamp - lastTimestamp) > timeoutSeconds) // otherwise skip notifications for a while
                        {
                            MakeLog.Log(this.context, "timestamp valid");

                            int notificationID = jsonObj.getInt("notificationID"); // use voucher ID as notification ID

                            String brandName = jsonObj.getString("brandName");
                            String notifMessage = jsonObj.getString("notificationMessage");
                            String linkparams = "dressshop.example/vouchers/?id="+notificationID;
                            Log.i("appDebug", "linkaction:" + linkparams);

                            showVoucherNotification("Get your " + brandName + " Voucher", notifMessage,linkparams);
                            // For example, "3,7" with ID 9 becomes "3,7,9", and an empty value
                            // becomes "9".
                            if(shownIDSParam != null && shownIDSParam.length() > 0) shownIDSParam = shownIDSParam + "," + notificationID;  //update shown ids if already set in ajax request
                            else shownIDSParam = Integer.toString(notificationID);

                            prefs.edit().putString("shownIDS", shownIDSParam).commit(); // save shown notification IDs
                            prefs.edit().putInt("lastTimestamp", timestamp).commit(); // save timestamp of shown notification
                            Log.i("appDebug", "done showing notification");
                        }
                        else
                        {
                            Log.i("appDebug", "skip notification");
                        }
                        isAjaxNotificationFetch_inProgress = false;
                    }
                    else {
                        isAjaxNotificationFetch_inProgress = false;
                        Log.i("appDebug", "no available notification");
                    }
                }
                else
                {
                    isAjaxNotificationFetch_inProgress = false;
                    Log.i("appDebug", "else error");
                }
            }
            catch (final IOException e)
            {
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "IO error : "+e.getMessage());
            }
            catch (Exception e)
            {
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "Unknown error : "+e.getMessage());
            }
            finally
            {
                // Runs on every path, including the error paths.
                if (httpURLConnection != null) httpURLConnection.disconnect();
            }
        }
    }


    private void showVoucherNotification(String title, String message,String link)
    {
        try
        {
            Log.d("appDebug","show voucher notification");
            Intent intent = new Intent(this.context, NotificationActivity.class);
            intent.putExtra("pushNotifURL", "https://"+link);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Because the request code is always 0 and FLAG_UPDATE_CURRENT is set, each new
            // voucher replaces the extras of the previous pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CH12")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The notification ID is always 12, so a new voucher replaces any voucher notification
            // still on screen.
            notificationManager.notify(12, builder.build());
        }
        catch (Exception e)
        {
            Log.d("appDebug", e.getMessage());
            throw e; // the caller records the voucher as shown only when it was posted
        }

    }


    /**
     * The channel ID CH12 must match the one passed to the builder above. This runs at the start
     * of each job, and registering a channel that already exists does not create a second one.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "voucherNotification";
            String description = "VoucherNotification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("CH12", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Returning false asks the scheduler not to retry a job that was stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
