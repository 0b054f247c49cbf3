import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** The phone's clock setting: a time zone in which it is now the given hour. */
final class Clock {
    static void setHour(int hour) {
        // The hour difference from UTC is taken mod 24. For example, UTC 20 and hour 23 give
        // offset 3, so the zone is GMT+3.
        int offset = (hour - LocalTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        // Offsets above 12 wrap negative: UTC 8 and hour 23 give 15, so the zone is GMT-9.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }
}
