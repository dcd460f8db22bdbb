/*
 * Connects JSON messages from the page to the reminder preferences and dialogs, and reports the
 * current state back through publish as a JSON object with profile and label. message() picks an
 * action; offer() shows a one-time prompt that can lead to settings(). On save, settings() either
 * stores the choice directly or requests POST_NOTIFICATIONS, and the launcher callback registered
 * in the constructor then finishes the save. pendingProfile and pendingMinute carry the choice
 * across that request, and dialogOpen keeps offer and settings from stacking dialogs. The
 * constructor must run before the activity is started, because AndroidX only allows result
 * launchers to be registered then.
 */
package app.dalvovio.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ReminderController {
  private final ComponentActivity activity;
  private final Consumer<String> publish;
  private final ActivityResultLauncher<String> permission;
  /**
   * Empty means no permission request is in flight; otherwise it holds the profile that was stored
   * when the request was launched.
   */
  private String pendingProfile = "";
  private int pendingMinute;
  /**
   * Shared by offer and settings; each dialog's dismiss listener clears it.
   */
  private boolean dialogOpen;

  ReminderController(ComponentActivity activity, Consumer<String> publish) {
    this.publish = publish;
    this.activity = activity;
    permission =
        activity.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
              // The result is ignored when nothing is pending or the stored profile changed during
              // the request, but the status is still published so the page sees the current state.
              if (pendingProfile.isEmpty()
                  || !pendingProfile.equals(DailyReminder.prefs(activity).getString("profile", ""))) {
                pendingProfile = "";
                publishStatus();
                return;
              }
              // A denial still calls setEnabled, passing false together with the chosen minute.
              DailyReminder.setEnabled(activity, granted && DailyReminder.allowed(activity), pendingMinute);
              Toast.makeText(
                      activity,
                      granted ? R.string.reminder_saved : R.string.reminder_permission_off,
                      Toast.LENGTH_LONG)
                  .show();
              pendingProfile = "";
              publishStatus();
            });
    DailyReminder.channel(activity);
    DailyReminder.schedule(activity);
  }

  void message(String raw) {
    // Null input or input over 300 characters is dropped before parsing; bad JSON and any
    // exception raised by a handler are swallowed.
    if (raw == null || raw.length() > 300) return;
    try {
      JSONObject message = new JSONObject(raw);
      // A missing action reads as "", which matches no case, and unknown actions are likewise
      // ignored.
      switch (message.optString("action")) {
        case "profile" -> {
          DailyReminder.profile(activity, message.optString("id", ""));
          publishStatus();
        }
        case "visit" -> DailyReminder.visit(activity);
        // False keeps the stored enabled state in the checkbox.
        case "settings" -> settings(false);
        case "offer" -> offer();
      }
    } catch (Exception ignored) {}
  }

  private void publishStatus() {
    SharedPreferences preferences = DailyReminder.prefs(activity);
    String label = activity.getString(R.string.reminder_settings_title);
    // The label shows a time only when the reminder is enabled and allowed; otherwise it falls
    // back to the settings title.
    if (preferences.getBoolean("enabled", false) && DailyReminder.allowed(activity)) {
      // Minutes since midnight, defaulting to 1080 (1080 / 60 = 18, 1080 % 60 = 0, so 18:00); 1125
      // would format as 18:45.
      int minute = preferences.getInt("minute", 1080);
      java.util.Calendar reminder = java.util.Calendar.getInstance();
      reminder.set(java.util.Calendar.HOUR_OF_DAY, minute / 60);
      reminder.set(java.util.Calendar.MINUTE, minute % 60);
      label =
          activity.getString(
              R.string.reminder_current,
              DateFormat.getTimeFormat(activity).format(reminder.getTime()));
    }
    try {
      JSONObject status = new JSONObject();
      status.put("profile", preferences.getString("profile", ""));
      status.put("label", label);
      publish.accept(status.toString());
    } catch (JSONException ignored) {}
  }

  private void offer() {
    SharedPreferences preferences = DailyReminder.prefs(activity);
    // No prompt appears while a dialog is open, while the activity is finishing, without a
    // profile, or once the prompt has been offered.
    if (dialogOpen
        || activity.isFinishing()
        || preferences.getString("profile", "").isEmpty()
        || preferences.getBoolean("offered", false)) return;
    // Marked before showing, so dismissing the prompt without choosing still counts as offered.
    preferences.edit().putBoolean("offered", true).apply();
    dialogOpen = true;
    // The button only sets this flag, and settings opens from the dismiss listener after
    // dialogOpen is cleared, because settings refuses to open while it is still true.
    boolean[] choose = {false};
    new AlertDialog.Builder(activity)
        .setTitle(R.string.reminder_offer_title)
        .setMessage(R.string.reminder_offer_body)
        .setPositiveButton(R.string.reminder_choose_time, (dialog, which) -> choose[0] = true)
        .setNegativeButton(R.string.reminder_not_now, null)
        .setOnDismissListener(dialog -> {
          dialogOpen = false;
          if (choose[0] && !activity.isFinishing() && !activity.isDestroyed()) settings(true);
        })
        .show();
  }

  private void settings(boolean ensureEnabled) {
    SharedPreferences preferences = DailyReminder.prefs(activity);
    String profile = preferences.getString("profile", "");
    // Requires a stored profile of exactly 32 allowed characters.
    if (dialogOpen || !ReminderPolicy.validProfile(profile) || activity.isFinishing()) return;
    dialogOpen = true;
    // Opening settings directly also counts as offered, so the prompt will not appear later.
    preferences.edit().putBoolean("offered", true).apply();
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Converts 24dp to pixels; at density 2.0 that gives 48px on the sides and 24px on top.
    int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    content.setPadding(pad, pad / 2, pad, 0);
    TextView message = new TextView(activity);
    message.setText(R.string.reminder_settings_body);
    message.setTextSize(16);
    content.addView(message);
    CheckBox enabled = new CheckBox(activity);
    enabled.setText(R.string.reminder_enabled);
    // Coming from the prompt pre-checks the box even when reminders are stored as off.
    enabled.setChecked(ensureEnabled || preferences.getBoolean("enabled", false));
    content.addView(enabled);
    // Held in an array so the picker and label lambdas can update it.
    int[] minute = {preferences.getInt("minute", 1080)};
    Button time = new Button(activity);
    time.setAllCaps(false);
    Runnable updateTime = () -> {
      java.util.Calendar selected = java.util.Calendar.getInstance();
      selected.set(java.util.Calendar.HOUR_OF_DAY, minute[0] / 60);
      selected.set(java.util.Calendar.MINUTE, minute[0] % 60);
      time.setText(
          activity.getString(
              R.string.reminder_time,
              DateFormat.getTimeFormat(activity).format(selected.getTime())));
    };
    updateTime.run();
    time.setOnClickListener(v -> new TimePickerDialog(
                activity,
                (picker, hour, min) -> {
                  // For example, 7:30 gives 7 * 60 + 30 = 450.
                  minute[0] = hour * 60 + min;
                  updateTime.run();
                },
                minute[0] / 60,
                minute[0] % 60,
                DateFormat.is24HourFormat(activity))
            .show());
    content.addView(time);
    // Checked once when the dialog is built and not refreshed while it is open.
    if (!DailyReminder.allowed(activity)) {
      TextView warning = new TextView(activity);
      warning.setText(R.string.reminder_permission_off);
      content.addView(warning);
    }
    new AlertDialog.Builder(activity)
        .setTitle(R.string.reminder_settings_title)
        .setView(content)
        .setPositiveButton(R.string.reminder_save, (dialog, which) -> {
          // The signed-in profile changed while the dialog was open.
          if (!profile.equals(preferences.getString("profile", ""))) return;
          // On API 33 and above, a checked box without the permission defers the save to the
          // launcher callback. Older versions, or an unchecked box, save immediately.
          if (enabled.isChecked()
              && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
            pendingProfile = profile;
            pendingMinute = minute[0];
            permission.launch(Manifest.permission.POST_NOTIFICATIONS);
          } else {
            DailyReminder.setEnabled(activity, enabled.isChecked(), minute[0]);
            publishStatus();
          }
        })
        .setNegativeButton(R.string.reminder_cancel, null)
        .setNeutralButton(
            R.string.reminder_phone_settings,
            (dialog, which) -> activity.startActivity(
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
        .setOnDismissListener(dialog -> dialogOpen = false)
        .show();
  }

}
