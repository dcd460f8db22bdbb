package app.dalvovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsServer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHostServer;

/** Job 7 against the stand-in server in stubs/, and job 8: the reminder's tap. */
@RunWith(RobolectricTestRunner.class)
public final class ReminderJobTest {
  private static final String ANA = "AnaAnaAnaAnaAnaAnaAnaAnaAnaAna01";
  private static final String BEN = "BenBenBenBenBenBenBenBenBenBen02";
  private static final Properties data = new Properties();
  private static HttpsServer server;
  private SharedPreferences prefs;
  private NotificationManager notifications;
  private ReminderJob job;

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Before
  public void signIn() throws Exception {
    // Started inside the test's Android environment, whose TLS provider the app's request uses.
    if (server == null) {
      server = AppHostServer.start(
          data, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
    }
    // A zone where it is now 12:xx, so the 12:00 reminder is due whatever the hour of the run.
    int hour = Instant.now().atZone(ZoneOffset.UTC).getHour();
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - hour)));
    data.clear();
    data.setProperty("session.ana", ANA);
    data.setProperty("session.ben", BEN);
    data.setProperty(ANA + ".name", "Ana");
    data.setProperty(ANA + ".available", "true");
    data.setProperty(ANA + ".lastVisit", "1000");
    data.setProperty(BEN + ".name", "Ben");
    data.setProperty(BEN + ".pair", "ana-ben");
    CookieManager.getInstance().setCookie("https://app-host.example/", "sid=ana; Path=/");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    DailyReminder.channel(RuntimeEnvironment.getApplication());
    DailyReminder.profile(RuntimeEnvironment.getApplication(), ANA);
    DailyReminder.setEnabled(RuntimeEnvironment.getApplication(), true, 12 * 60);
    prefs = DailyReminder.prefs(RuntimeEnvironment.getApplication());
    notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  /** Starts the job as the scheduler does and waits for it to finish; false when it did not start. */
  private boolean run() throws Exception {
    job = Robolectric.setupService(ReminderJob.class);
    JobParameters parameters =
        new JobParameters(null, null, 1702, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
    if (!job.onStartJob(parameters)) return false;
    for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(shadowOf(job).getIsJobFinished());
    return true;
  }

  private String today() {
    return ReminderPolicy.day(System.currentTimeMillis(), ZoneId.systemDefault());
  }

  @Test
  public void postsOneReminderNamingThePartnerOrAlone() throws Exception {
    data.setProperty(ANA + ".pair", "ana-ben");
    assertTrue(run());
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    Notification reminder = posted.get(0);
    assertEquals("daily-moment", reminder.getChannelId());
    assertEquals(
        "Ben is waiting for today's moment with you.",
        reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Notification.VISIBILITY_PRIVATE, reminder.visibility);
    assertEquals("Take a moment for today.", reminder.publicVersion.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(today(), prefs.getString("handled", ""));
    assertTrue("handled today", !run());

    notifications.cancelAll();
    prefs.edit().remove("handled").commit();
    data.remove(ANA + ".pair");
    assertTrue(run());
    assertEquals(
        "Take a moment for today.",
        shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void tapOpensMainActivity() throws Exception {
    run();
    shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertTrue(opened.getBooleanExtra("daily_reminder", false));
    Robolectric.buildActivity(MainActivity.class, opened).setup();
  }

  @Test
  public void visitOtherAccountOrFailedFetchPostNothing() throws Exception {
    data.setProperty(ANA + ".lastVisit", Long.toString(System.currentTimeMillis()));
    assertTrue(run());
    assertEquals(today(), prefs.getString("handled", ""));

    prefs.edit().remove("handled").commit();
    data.setProperty(ANA + ".lastVisit", "1000");
    data.remove("session.ana");
    assertTrue(run());
    assertEquals("a 401 keeps the profile", ANA, prefs.getString("profile", ""));

    CookieManager.getInstance().setCookie("https://app-host.example/", "sid=ben; Path=/");
    assertTrue(run());
    assertEquals("", prefs.getString("profile", ""));
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    assertEquals("", prefs.getString("handled", ""));
  }

  @Test
  public void doesNotStartWithoutSessionOrOutsideTheWindow() throws Exception {
    DailyReminder.setEnabled(RuntimeEnvironment.getApplication(), true, 15 * 60);
    assertFalse(run());
    assertEquals(ANA, prefs.getString("profile", ""));

    DailyReminder.setEnabled(RuntimeEnvironment.getApplication(), true, 12 * 60);
    CookieManager.getInstance().removeAllCookies(null);
    assertFalse(run());
    assertEquals("", prefs.getString("profile", ""));
  }
}
