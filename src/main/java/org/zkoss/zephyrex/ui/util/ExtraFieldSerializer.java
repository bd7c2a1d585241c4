package org.zkoss.zephyrex.ui.util;

import java.io.IOException;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * Writes a bean as its bean serializer does, for the client of the owner composer. The extra
 * fields it adds come with the serialization issue.
 */
public class ExtraFieldSerializer extends BeanSerializerBase {

	/**
	 * The composer whose client gets the bean.
	 */
	public ClientBindComposer owner;

	public ExtraFieldSerializer(BeanSerializerBase src) {
		super(src);
	}

	private ExtraFieldSerializer(ExtraFieldSerializer src, ObjectIdWriter objectIdWriter, Object filterId) {
		super(src, objectIdWriter, filterId);
		owner = src.owner;
	}

	private ExtraFieldSerializer(ExtraFieldSerializer src, Set<String> toIgnore, Set<String> toInclude) {
		super(src, toIgnore, toInclude);
		owner = src.owner;
	}

	private ExtraFieldSerializer(ExtraFieldSerializer src, BeanPropertyWriter[] properties,
			BeanPropertyWriter[] filteredProperties) {
		super(src, properties, filteredProperties);
		owner = src.owner;
	}

	@Override
	public BeanSerializerBase withObjectIdWriter(ObjectIdWriter objectIdWriter) {
		return new ExtraFieldSerializer(this, objectIdWriter, _propertyFilterId);
	}

	@Override
	protected BeanSerializerBase withByNameInclusion(Set<String> toIgnore, Set<String> toInclude) {
		return new ExtraFieldSerializer(this, toIgnore, toInclude);
	}

	@Override
	protected BeanSerializerBase asArraySerializer() {
		// the array shape has no place for the extra fields, so the object shape is kept
		return this;
	}

	@Override
	public BeanSerializerBase withFilterId(Object filterId) {
		return new ExtraFieldSerializer(this, _objectIdWriter, filterId);
	}

	@Override
	protected BeanSerializerBase withProperties(BeanPropertyWriter[] properties,
			BeanPropertyWriter[] filteredProperties) {
		return new ExtraFieldSerializer(this, properties, filteredProperties);
	}

	@Override
	public void serialize(Object bean, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject(bean);
		serializeFields(bean, gen, provider);
		gen.writeEndObject();
	}
}
