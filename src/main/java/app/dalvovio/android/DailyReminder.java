package app.dalvovio.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

/** The stored reminder settings, and the channel and job that deliver the reminder. */
final class DailyReminder {
  private static final int JOB_ID = 1702;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("daily_reminder", Context.MODE_PRIVATE);
  }

  // An empty id clears the profile, which stops reminders until the page signs in again.
  static void profile(Context context, String id) {
    prefs(context).edit().putString("profile", id).apply();
  }

  static void visit(Context context) {
    prefs(context)
        .edit()
        .putString("visited", ReminderPolicy.day(System.currentTimeMillis(), ZoneId.systemDefault()))
        .apply();
  }

  static void setEnabled(Context context, boolean enabled, int minute) {
    SharedPreferences preferences = prefs(context);
    // The new revision makes ReminderJob drop a fetch that started under the old settings.
    preferences
        .edit()
        .putBoolean("enabled", enabled)
        .putInt("minute", minute)
        .putLong("revision", preferences.getLong("revision", 0) + 1)
        .apply();
    schedule(context);
  }

  static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  static void channel(Context context) {
    context
        .getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel(
                "daily-moment",
                context.getString(R.string.reminder_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
  }

  static void schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!prefs(context).getBoolean("enabled", false)) {
      scheduler.cancel(JOB_ID);
      return;
    }
    // Every 30 minutes, so several runs fall inside the two-hour due window.
    scheduler.schedule(
        new JobInfo.Builder(JOB_ID, new ComponentName(context, ReminderJob.class))
            .setPeriodic(TimeUnit.MINUTES.toMillis(30))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build());
  }
}
