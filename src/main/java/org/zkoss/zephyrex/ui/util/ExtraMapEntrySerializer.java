package org.zkoss.zephyrex.ui.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;

import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * Writes a map as its map serializer does, for the client of the owner composer, with the extra
 * entry "$id$": the map's identity key, kept in the owner's idMappings so that the client's
 * requests find the map again.
 */
public class ExtraMapEntrySerializer extends JsonSerializer<Map<?, ?>> implements ContextualSerializer {

	/**
	 * The composer whose client gets the map.
	 */
	public ClientBindComposer owner;

	private final MapSerializer _serializer;

	public ExtraMapEntrySerializer(MapSerializer serializer) {
		_serializer = serializer;
	}

	@Override
	public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
			throws JsonMappingException {
		final JsonSerializer<?> serializer = _serializer.createContextual(provider, property);
		if (!(serializer instanceof MapSerializer)) {
			return serializer;
		}
		final ExtraMapEntrySerializer contextual = new ExtraMapEntrySerializer((MapSerializer) serializer);
		contextual.owner = owner;
		return contextual;
	}

	@Override
	public boolean isEmpty(SerializerProvider provider, Map<?, ?> value) {
		return _serializer.isEmpty(provider, value);
	}

	@Override
	public void serialize(Map<?, ?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject(value);
		// the same identity key as the model serializers in ObjectMappers write
		String encodedHash = Integer.toUnsignedString(System.identityHashCode(value), 36);
		owner.idMappings.put(encodedHash, value);
		gen.writeStringField(ClientBindComposer.BEAN_UID, encodedHash);
		_serializer.serializeWithoutTypeInfo(value, gen, provider);
		gen.writeEndObject();
	}
}
