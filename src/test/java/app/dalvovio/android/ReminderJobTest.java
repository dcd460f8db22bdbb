package app.dalvovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
  private static final Properties data = new Properties();
  private static HttpsServer server;
  private Application app;
  private SharedPreferences prefs;
  private NotificationManager notifications;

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
    data.setProperty("session.ben", "Ben");
    data.setProperty(ANA + ".name", "Ana");
    data.setProperty(ANA + ".available", "true");
    data.setProperty(ANA + ".lastVisit", "1000");
    data.setProperty("Ben.name", "Ben");
    data.setProperty("Ben.pair", "ana-ben");
    CookieManager.getInstance().setCookie("https://app-host.example/", "sid=ana; Path=/");
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    DailyReminder.channel(app);
    DailyReminder.profile(app, ANA);
    DailyReminder.setEnabled(app, true, 12 * 60);
    prefs = DailyReminder.prefs(app);
    notifications = app.getSystemService(NotificationManager.class);
  }

  /** Starts the job as the scheduler does and waits until it finishes; false when it did not start. */
  private boolean run() throws Exception {
    ReminderJob job = Robolectric.setupService(ReminderJob.class);
    if (!job.onStartJob(new JobParameters(
        null, null, 1702, new PersistableBundle(), null, null, 0, false, false, false, null, null, null))) {
      return false;
    }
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

  private String text(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void postsOneReminderNamingThePartnerOrAlone() throws Exception {
    data.setProperty(ANA + ".pair", "ana-ben");
    assertTrue(run());
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("daily-moment", posted.get(0).getChannelId());
    assertEquals("Ben is waiting for today's moment with you.", text(posted.get(0)));
    assertEquals(Notification.VISIBILITY_PRIVATE, posted.get(0).visibility);
    assertEquals("Take a moment for today.", text(posted.get(0).publicVersion));
    assertEquals(today(), prefs.getString("handled", ""));
    assertFalse("handled today", run());

    notifications.cancelAll();
    prefs.edit().remove("handled").commit();
    data.remove(ANA + ".pair");
    assertTrue(run());
    assertEquals("Take a moment for today.", text(shadowOf(notifications).getAllNotifications().get(0)));
  }

  @Test
  public void tapOpensMainActivity() throws Exception {
    run();
    shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertTrue(opened.getBooleanExtra("daily_reminder", false));
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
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
    DailyReminder.setEnabled(app, true, 15 * 60);
    assertFalse(run());
    assertEquals(ANA, prefs.getString("profile", ""));

    DailyReminder.setEnabled(app, true, 12 * 60);
    CookieManager.getInstance().removeAllCookies(null);
    assertFalse(run());
    assertEquals("", prefs.getString("profile", ""));
  }
}
