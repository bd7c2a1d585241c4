package org.zkoss.zephyrex.ui.util;

import java.lang.reflect.Method;

import com.fasterxml.jackson.databind.JsonSerializer;

import javassist.util.proxy.MethodHandler;

import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * The handler behind the proxy of a array serializer: every call goes to the serializer it wraps.
 * The partial form of render-on-demand models comes with the serialization issue.
 */
public class PartialArraySerializerProxyHandler implements MethodHandler {

	private final JsonSerializer<?> _serializer;

	private final ClientBindComposer _composer;

	public PartialArraySerializerProxyHandler(JsonSerializer<?> serializer, ClientBindComposer composer) {
		_serializer = serializer;
		_composer = composer;
	}

	@Override
	public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
		return thisMethod.invoke(_serializer, args);
	}
}
