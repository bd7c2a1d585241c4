package org.zkoss.zephyrex.ui.util;

import com.fasterxml.jackson.databind.JsonSerializer;

import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * The handler behind the proxy of an array serializer: as {@link PartialCollectionSerializerProxyHandler},
 * an array the composer holds as a render-on-demand model is written in its partial form, every other
 * call goes to the serializer it wraps.
 */
public class PartialArraySerializerProxyHandler extends PartialCollectionSerializerProxyHandler {

	public PartialArraySerializerProxyHandler(JsonSerializer<?> serializer, ClientBindComposer composer) {
		super(serializer, composer);
	}
}
