package org.jalrenor.eventing.jfbus.outbox.util;

import java.time.Duration;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for parsing duration strings in both ISO-8601 and simple formats.
 *
 * <p>Supported formats:
 * <ul>
 *   <li>ISO-8601: PT1H (1 hour), PT30M (30 minutes), PT10S (10 seconds)</li>
 *   <li>Simple: 1h, 30m, 10s, 150s, or a bare number of milliseconds (150000)</li>
 * </ul>
 *
 * <p>Supported units:
 * <ul>
 *   <li>h - hours</li>
 *   <li>m - minutes</li>
 *   <li>s - seconds</li>
 *   <li>d - days</li>
 *   <li>no unit - milliseconds</li>
 * </ul>
 */
@UtilityClass
@Slf4j
public class DurationParser {

    /**
     * Parse duration from string, supporting both ISO-8601 and simple formats.
     *
     * @param value        String representation of duration
     * @param defaultValue Default value to return if parsing fails
     * @return Parsed Duration, or defaultValue if parsing fails
     */
    public static Duration parse(String value, Duration defaultValue) {
        // Null or blank input returns the default without logging; other failures below are
        // logged.
        if (value == null || value.isBlank()) {
            return defaultValue;
        }

        try {
            // Try ISO-8601 format first (PT1H, PT30M, etc.)
            if (value.toUpperCase().startsWith("PT") || value.toUpperCase().startsWith("-PT")) {
                // Only values starting with PT or -PT, in any case, take this path. A
                // DateTimeParseException from here lands in the catch below.
                return Duration.parse(value);
            }

            // Try simple format (1h, 30m, 150s, 150000)
            return parseSimpleFormat(value, defaultValue);
        } catch (Exception e) {
            // Catching Exception also covers ArithmeticException from parseSimpleFormat, such as a
            // day count too large for Duration. That exception is not a NumberFormatException, so
            // it reaches here rather than the inner catch.
            log.warn("Failed to parse duration '{}', using default: {}", value, defaultValue, e);
            return defaultValue;
        }
    }

    /**
     * Parse simple duration format (e.g., "1h", "30m", "150s", "150000").
     */
    private static Duration parseSimpleFormat(String value, Duration defaultValue) {
        String trimmed = value.trim().toLowerCase();

        if (trimmed.isEmpty()) {
            return defaultValue;
        }

        // The last character is taken as the unit. A digit there means no unit, so the whole
        // string is the number and the default branch reads it as milliseconds ("5" is 5 ms).
        char unit = trimmed.charAt(trimmed.length() - 1);
        String numberPart = Character.isDigit(unit) ? trimmed : trimmed.substring(0, trimmed.length() - 1);

        try {
            long amount = Long.parseLong(numberPart);

            return switch (unit) {
                case 'd' -> Duration.ofDays(amount);
                case 'h' -> Duration.ofHours(amount);
                case 'm' -> Duration.ofMinutes(amount);
                case 's' -> Duration.ofSeconds(amount);
                // A trailing non-digit other than d/h/m/s, as in "10x", makes this parse throw, so
                // the default is returned.
                default -> Duration.ofMillis(Long.parseLong(trimmed)); // Treat as milliseconds
            };
        } catch (NumberFormatException e) {
            log.debug("Failed to parse '{}' as simple duration format", value);
            return defaultValue;
        }
    }
}
