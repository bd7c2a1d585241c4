package org.zkoss.zephyrex.ui.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;

import javassist.util.proxy.MethodHandler;

import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * The handler behind the proxy of a collection serializer: every call goes to the serializer it wraps,
 * except that a collection the composer holds as a render-on-demand model (in its modelToListModel or
 * modelRodSizeMap) is written in its partial form, as a list model is: its "$id$", kept in the
 * composer's idMappings, and "$lc$" holding the composer's partial data of it for offset 0.
 */
public class PartialCollectionSerializerProxyHandler implements MethodHandler {

	private final JsonSerializer<?> _serializer;

	private final ClientBindComposer _composer;

	public PartialCollectionSerializerProxyHandler(JsonSerializer<?> serializer, ClientBindComposer composer) {
		_serializer = serializer;
		_composer = composer;
	}

	@Override
	public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
		// held as that very object: another collection of equal elements is written plainly
		if ("serialize".equals(thisMethod.getName()) && Stream.concat(_composer.modelToListModel.keySet().stream(),
				_composer.modelRodSizeMap.keySet().stream()).anyMatch(model -> model == args[0])) {
			writePartial(args[0], (JsonGenerator) args[1]);
			return null;
		}
		try {
			return thisMethod.invoke(_serializer, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private void writePartial(Object model, JsonGenerator gen) throws Exception {
		gen.writeStartObject();
		String encodedHash = Integer.toUnsignedString(System.identityHashCode(model), 36);
		_composer.idMappings.put(encodedHash, model);
		gen.writeStringField(ClientBindComposer.BEAN_UID, encodedHash);
		// the partial data is a collection, or the model itself (an array, too) when no page of it is known
		Object partial = _composer.getPartialFromModel(model, 0);
		gen.writeArrayFieldStart("$lc$");
		if (partial instanceof Collection) {
			for (Object element : (Collection<?>) partial) {
				gen.writeObject(element);
			}
		} else {
			for (int i = 0, size = Array.getLength(partial); i < size; i++) {
				gen.writeObject(Array.get(partial, i));
			}
		}
		gen.writeEndArray();
		gen.writeEndObject();
	}
}
