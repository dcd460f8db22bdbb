package app.dalvovio.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

public final class ReminderPolicyTest {
  private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

  private static boolean due(String localTime, int minute, String handled, String visited) {
    long now = ZonedDateTime.parse("2026-03-10T" + localTime + "+01:00[Europe/Berlin]").toInstant().toEpochMilli();
    return ReminderPolicy.due(now, ZONE, minute, handled, visited);
  }

  @Test
  public void dueForTwoHoursFromTheMinuteUntilMidnightOncePerDay() {
    assertFalse(due("17:59", 1080, "", ""));
    assertTrue(due("18:00", 1080, "", ""));
    assertTrue(due("19:59", 1080, "", ""));
    assertFalse(due("20:00", 1080, "", ""));
    assertTrue(due("23:59", 1380, "", ""));
    assertFalse("not past midnight", due("00:30", 1380, "", ""));
    assertFalse(due("18:30", 1080, "2026-03-10", ""));
    assertFalse(due("18:30", 1080, "", "2026-03-10"));
    assertTrue("another day's marks", due("18:30", 1080, "2026-03-09", "2026-03-09"));
    assertFalse(due("00:30", -1, "", ""));
  }

  @Test
  public void profileIsExactly32SafeCharacters() {
    assertTrue(ReminderPolicy.validProfile("0123456789abcdefABCDEF_-01234567"));
    assertFalse(ReminderPolicy.validProfile("0123456789abcdefABCDEF_-0123456"));
    assertFalse(ReminderPolicy.validProfile("0123456789abcdefABCDEF_-012345678"));
    assertFalse(ReminderPolicy.validProfile("0123456789abcdefABCDEF_-0123456!"));
    assertFalse(ReminderPolicy.validProfile(null));
  }
}
