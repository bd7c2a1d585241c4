/*
 * Tests that SETTER_OBJECT_MAPPER reads both the tagged objects the getter mapper writes and bare
 * JSON values. It also tests that a LocalDate and a LocalDateTime survive a round trip through the
 * getter and setter mappers when the default zone's offset on that day differs from its offset
 * now.
 */
package org.zkoss.zephyrex.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.zkoss.zephyrex.bind.ClientBindComposer;

public class ObjectMappersTest {

	public static class Values {
		public Date date;
		public float amount;
		public double rate;
		public LocalDate day;
		public LocalDateTime at;
	}

	@Test
	public void setterMapperReadsTaggedAndBareForms() throws Exception {
		// One day in milliseconds; the tagged date's "_@s" of "x" does not change the result,
		// which equals new Date(time).
		long time = 86400000L;
		Values tagged = ObjectMappers.SETTER_OBJECT_MAPPER.readValue("{\"date\":{\"_@t\":\"date\",\"_@n\":" + time
				+ ",\"_@s\":\"x\"},\"amount\":{\"_@t\":\"float\",\"_@n\":1.5},\"rate\":{\"_@t\":\"double\",\"_@n\":2.25}}",
				Values.class);
		assertEquals(new Date(time), tagged.date);
		assertEquals(1.5f, tagged.amount);
		assertEquals(2.25, tagged.rate);

		Values bare = ObjectMappers.SETTER_OBJECT_MAPPER.readValue(
				"{\"date\":1700000000000,\"amount\":2.5,\"rate\":\"\"}", Values.class);
		assertEquals(new Date(1700000000000L), bare.date);
		assertEquals(2.5f, bare.amount);
		assertEquals(0.0, bare.rate);
	}

	@Test
	public void localDatesComeBackTheSameInAnotherSeasonThanNow() throws Exception {
		// a zone whose daylight saving is in force now, and a day of its standard time
		boolean south = ZoneId.of("Australia/Sydney").getRules().isDaylightSavings(Instant.now());
		TimeZone old = TimeZone.getDefault();
		// Sydney is picked when it is in daylight saving now, with a July day; otherwise Berlin,
		// with a January day. Either way the day falls in standard time while now does not, so the
		// offsets differ by an hour. With the time at 00:30, a one-hour shift would move it to
		// 23:30 on the previous day and fail both checks.
		TimeZone.setDefault(TimeZone.getTimeZone(south ? "Australia/Sydney" : "Europe/Berlin"));
		try {
			Values values = new Values();
			values.date = new Date(0);
			values.day = LocalDate.of(2026, south ? 7 : 1, 15);
			values.at = values.day.atTime(0, 30);
			Values back = ObjectMappers.SETTER_OBJECT_MAPPER.readValue(
					ObjectMappers.createGetterObjectMapper(new ClientBindComposer<>()).writeValueAsString(values), Values.class);
			assertEquals(values.day, back.day);
			assertEquals(values.at, back.at);
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(old);
		}
	}
}
