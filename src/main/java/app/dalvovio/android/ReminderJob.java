/*
 * Runs the scheduled reminder check: when the preferences and ReminderPolicy say a reminder is
 * due, it fetches the account state over HTTPS on a worker thread, using the WebView cookie, then
 * posts a notification from the main thread. The generation counter and the stopped flag let
 * onStopJob, or a newer start, invalidate an older worker. The connection field lets onStopJob
 * disconnect a request still in flight. deliver re-checks the preferences because they can change
 * while the fetch runs.
 */
package app.dalvovio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderJob extends JobService {
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the worker thread reads these fields while the main thread writes them.
   */
  private volatile boolean stopped;
  private volatile HttpsURLConnection connection;
  private volatile int generation;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    stopped = false;
    // The worker captures this value and stops as soon as the field moves past it.
    int run = ++generation;
    SharedPreferences preferences = DailyReminder.prefs(this);
    long now = System.currentTimeMillis();
    // Captured so deliver can detect a settings change made during the fetch.
    long revision = preferences.getLong("revision", 0);
    String profile = preferences.getString("profile", "");
    boolean due =
        preferences.getBoolean("enabled", false)
            && ReminderPolicy.validProfile(profile)
            && DailyReminder.allowed(this)
            && ReminderPolicy.due(
                now,
                ZoneId.systemDefault(),
                preferences.getInt("minute", 1080),
                preferences.getString("handled", ""),
                preferences.getString("visited", ""));
    // Returning false tells the scheduler the work is already done, so no jobFinished call is
    // needed.
    if (!due) return false;
    String cookie = CookieManager.getInstance().getCookie("https://app-host.example/");
    if (cookie == null || cookie.isEmpty()) {
      // Without a cookie, an empty profile is passed and the job ends.
      DailyReminder.profile(this, "");
      return false;
    }
    new Thread(
            () -> {
              JSONObject state = null;
              HttpsURLConnection request = null;
              try {
                request = (HttpsURLConnection) new URL("https://app-host.example/api/state").openConnection();
                // A newer run or a stop makes this one obsolete.
                if (stopped || run != generation) return;
                connection = request;
                // A redirect is not followed; its status is not 200, so it counts as a failure.
                request.setInstanceFollowRedirects(false);
                request.setConnectTimeout(5_000);
                request.setReadTimeout(5_000);
                request.setRequestProperty("Cookie", cookie);
                if (request.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException();
                try (InputStream input = request.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                  byte[] buffer = new byte[4096];
                  int count;
                  while ((count = input.read(buffer)) != -1) {
                    // The body is capped at 1,048,576 bytes, and a stop or newer run aborts the
                    // read partway.
                    if (stopped || run != generation || output.size() + count > 1_048_576) {
                      throw new java.io.IOException();
                    }
                    output.write(buffer, 0, count);
                  }
                  state = new JSONObject(output.toString("UTF-8"));
                }
              } catch (Exception ignored) {
              } finally {
                if (request != null) request.disconnect();
                if (connection == request) connection = null;
              }
              // Any failure leaves state null; deliver then returns early, but jobFinished is
              // still called.
              JSONObject result = state;
              main.post(
                  () -> {
                    // A stopped or superseded run neither notifies nor calls jobFinished.
                    if (stopped || run != generation) return;
                    deliver(result, profile, revision);
                    jobFinished(parameters, false);
                  });
            },
            "DalvoVioReminder")
        .start();
    // True means work continues on the worker thread until jobFinished is called.
    return true;
  }

  private void deliver(JSONObject state, String profile, long revision) {
    SharedPreferences preferences = DailyReminder.prefs(this);
    if (state == null
        || !preferences.getBoolean("enabled", false)
        || revision != preferences.getLong("revision", 0)
        || !profile.equals(preferences.getString("profile", ""))
        || !DailyReminder.allowed(this)) return;
    // The server's "me" must match the stored profile; otherwise an empty profile is passed and
    // nothing is shown.
    if (!profile.equals(state.optString("me", ""))) {
      DailyReminder.profile(this, "");
      return;
    }
    long now = System.currentTimeMillis();
    ZoneId zone = ZoneId.systemDefault();
    // Re-checked with a fresh time, since the fetch may have crossed the end of the window.
    if (!ReminderPolicy.due(
        now,
        zone,
        preferences.getInt("minute", 1080),
        preferences.getString("handled", ""),
        preferences.getString("visited", ""))) return;
    JSONObject notifications = state.optJSONObject("notifications");
    // These exits leave "handled" unset, so a later run inside the window can try again.
    if (notifications == null
        || !notifications.optBoolean("available")
        || notifications.optLong("lastVisit", 0) <= 0) return;
    // A visit recorded by the server today marks the day handled without notifying.
    if (ReminderPolicy.visitedToday(notifications.optLong("lastVisit", 0), now, zone)) {
      preferences.edit().putString("handled", ReminderPolicy.day(now, zone)).apply();
      return;
    }
    String partnerName = "";
    JSONArray members = state.optJSONArray("members");
    if (members != null) {
      // Ends with the name of the last member whose id differs from the profile.
      for (int i = 0; i < members.length(); i++) {
        JSONObject member = members.optJSONObject(i);
        if (member != null && !profile.equals(member.optString("id"))) partnerName = member.optString("name", "");
      }
    }
    String body =
        partnerName.isEmpty()
            ? getString(R.string.reminder_body_solo)
            : getString(R.string.reminder_body_pair, partnerName);
    Intent open =
        new Intent(this, MainActivity.class)
            .putExtra("daily_reminder", true)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap =
        PendingIntent.getActivity(
            this,
            1702,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The lock screen shows this solo text, without the partner's name, because the full
    // notification is private.
    Notification publicVersion =
        new Notification.Builder(this, "daily-moment")
            .setSmallIcon(R.drawable.flower_monochrome)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.reminder_body_solo))
            .build();
    Notification notification =
        new Notification.Builder(this, "daily-moment")
            .setSmallIcon(R.drawable.flower_monochrome)
            .setContentTitle(getString(R.string.reminder_title))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build();
    try {
      getSystemService(NotificationManager.class)
          .notify(1702, notification);
      // "handled" is written only after notify succeeds; a SecurityException leaves it unset.
      preferences.edit().putString("handled", ReminderPolicy.day(now, zone)).apply();
    } catch (SecurityException ignored) {}
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    stopped = true;
    // Bumping the counter invalidates the running worker even if it has already passed its stopped
    // check.
    generation++;
    // Read once: the worker may clear the field between a check and the call.
    HttpsURLConnection active = connection;
    if (active != null) active.disconnect();
    return false;
  }
}
