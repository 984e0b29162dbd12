package org.talmero.discordbansn.Managers;

import java.util.concurrent.TimeUnit;

public class parseDuration {

    // A number and a unit: 30s, 10m, 2h, 7d. Returns milliseconds, or -1 when the text is no duration
    public long ParseDuration(String duration) {
        if (duration == null || !duration.matches("\\d+[smhd]")) {
            return -1;
        }
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        return switch (duration.charAt(duration.length() - 1)) {
            case 's' -> TimeUnit.SECONDS.toMillis(amount);
            case 'm' -> TimeUnit.MINUTES.toMillis(amount);
            case 'h' -> TimeUnit.HOURS.toMillis(amount);
            default -> TimeUnit.DAYS.toMillis(amount);
        };
    }
}
