/*
 * Decides reminder timing; days are compared as LocalDate strings in the given zone.
 */
package app.dalvovio.android;

import java.time.Instant;
import java.time.ZoneId;

final class ReminderPolicy {
  static String day(long now, ZoneId zone) {
    return Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toString();
  }

  // Due from the chosen minute for up to two hours, capped at midnight, once per day.
  static boolean due(long now, ZoneId zone, int reminderMinute, String handledDay, String visitedDay) {
    var current = Instant.ofEpochMilli(now).atZone(zone);
    String today = current.toLocalDate().toString();
    int minute = current.getHour() * 60 + current.getMinute();
    // A reminder at 1380 (23:00) gives min(1440, 1500) = 1440, so its window closes at midnight.
    int windowEnd = Math.min(1_440, reminderMinute + 120);
    return reminderMinute >= 0
        && reminderMinute < 1_440
        && minute >= reminderMinute
        && minute < windowEnd
        && !today.equals(handledDay)
        && !today.equals(visitedDay);
  }

  static boolean visitedToday(long lastVisit, long now, ZoneId zone) {
    return lastVisit > 0 && day(lastVisit, zone).equals(day(now, zone));
  }

  static boolean validProfile(String value) {
    // Exactly 32 letters, digits, underscores or hyphens; null fails.
    return value != null && value.matches("[A-Za-z0-9_-]{32}");
  }
}
