package com.mellarel.security.mobileaccess;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

final class DateUtils {

    private DateUtils() {}

    /**
     * Parses an ISO 8601 date-time as the cloud sends it, e.g. "2021-03-04T05:06:07Z" or
     * "2021-03-04T05:06:07.123+10:00"; one without an offset is taken as UTC.
     */
    static Date ParseUtcDateTime(String text) throws ParseException {
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                throw new ParseException("Not an ISO 8601 date-time: " + text, e2.getErrorIndex());
            }
        }
    }
}
