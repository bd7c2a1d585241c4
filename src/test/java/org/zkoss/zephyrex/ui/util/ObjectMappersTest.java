package org.zkoss.zephyrex.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class ObjectMappersTest {

	public static class Values {
		public Date date;
		public float amount;
		public double rate;
	}

	@Test
	public void setterMapperReadsTaggedAndBareForms() throws Exception {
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
}
