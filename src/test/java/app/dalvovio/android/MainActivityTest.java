package app.dalvovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-6: the app started by the host, and the page's messages through the WebView's bridge. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  private static final String ID = "0123456789abcdefABCDEF_-01234567";
  private static final String PROFILE = "{\"action\":\"profile\",\"id\":\"" + ID + "\"}";
  private MainActivity activity;
  private WebView web;
  private SharedPreferences prefs;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    prefs = DailyReminder.prefs(activity);
  }

  private void send(String message) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("DalvoVioReminder");
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int pendingJobs() {
    return activity.getSystemService(JobScheduler.class).getAllPendingJobs().size();
  }

  @Test
  public void opensThePageWithTheBridgeChannelAndJob() {
    assertEquals("https://app-host.example/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("daily-moment"));
    assertEquals(0, pendingJobs());
    prefs.edit().putBoolean("enabled", true).commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(1, pendingJobs());
  }

  @Test
  public void profileIsStoredAndStatusPublished() throws Exception {
    send(PROFILE);
    assertEquals(ID, prefs.getString("profile", ""));
    String script = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("{\"profile\":\"" + ID + "\",\"label\":\"Daily reminder\"}"));
    // On only while notifications are allowed.
    DailyReminder.setEnabled(activity, true, 18 * 60);
    send(PROFILE);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Daily reminder"));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    send(PROFILE);
    script = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("\"label\":\"Reminder at 6:00"));
  }

  @Test
  public void visitStoresToday() throws Exception {
    send("{\"action\":\"visit\"}");
    assertEquals(ReminderPolicy.day(System.currentTimeMillis(), ZoneId.systemDefault()), prefs.getString("visited", ""));
  }

  @Test
  public void settingsSaveOffAndAskPermissionToSaveOn() throws Exception {
    send("{\"action\":\"settings\"}");
    assertNull("no dialog without a profile", ShadowAlertDialog.getLatestAlertDialog());
    send(PROFILE);
    send("{\"action\":\"settings\"}");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
    assertEquals("the permission warning", 4, content.getChildCount());
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertFalse(prefs.getBoolean("enabled", true));
    assertEquals(1, prefs.getLong("revision", 0));
    assertEquals(0, pendingJobs());

    for (int grant : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
      send("{\"action\":\"settings\"}");
      dialog = ShadowAlertDialog.getLatestAlertDialog();
      content = (ViewGroup) shadowOf(dialog).getView();
      ((CheckBox) content.getChildAt(1)).setChecked(true);
      content.getChildAt(2).performClick();
      TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
      picker.updateTime(7, 30);
      click(picker, DialogInterface.BUTTON_POSITIVE);
      click(dialog, DialogInterface.BUTTON_POSITIVE);
      int code = shadowOf(activity).getLastRequestedPermission().requestCode;
      boolean granted = grant == PackageManager.PERMISSION_GRANTED;
      if (granted) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      }
      activity.onRequestPermissionsResult(
          code, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {grant});
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(granted, prefs.getBoolean("enabled", !granted));
      assertEquals(450, prefs.getInt("minute", 0));
      assertEquals(granted ? 1 : 0, pendingJobs());
      assertEquals(
          activity.getString(granted ? R.string.reminder_saved : R.string.reminder_permission_off),
          ShadowToast.getTextOfLatestToast());
      shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    send("{\"action\":\"settings\"}");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals(
        Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void offerShowsOnceAndLeadsToTickedSettings() throws Exception {
    send("{\"action\":\"offer\"}");
    assertNull("no offer without a profile", ShadowAlertDialog.getLatestAlertDialog());
    send(PROFILE);
    send("{\"action\":\"offer\"}");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    click(offer, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(offer.isShowing());
    assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    send("{\"action\":\"offer\"}");
    assertSame("shown only once", offer, ShadowAlertDialog.getLatestAlertDialog());

    prefs.edit().putBoolean("offered", false).commit();
    send("{\"action\":\"offer\"}");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    ViewGroup content = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertTrue(((CheckBox) content.getChildAt(1)).isChecked());
  }

  @Test
  public void badMessagesChangeNothing() throws Exception {
    send(PROFILE);
    String published = shadowOf(web).getLastEvaluatedJavascript();
    String other = PROFILE.replace(ID, "x".repeat(32));
    for (String message : new String[] {null, other + " ".repeat(301 - other.length()), "profile", "{\"action\":\"x\"}"}) {
      send(message);
    }
    assertEquals(ID, prefs.getString("profile", ""));
    assertEquals(published, shadowOf(web).getLastEvaluatedJavascript());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
