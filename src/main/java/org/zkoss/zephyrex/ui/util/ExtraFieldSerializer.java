package org.zkoss.zephyrex.ui.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import org.zkoss.bind.BindUtils;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.zephyrex.bind.ClientBindComposer;

/**
 * Writes a bean as its bean serializer does, for the client of the owner composer, with the extra
 * field "$id$": the bean's identity key, kept in the owner's idMappings so that the client's
 * requests find the bean again. It also records in the owner's dependsOnMap, under that key, which
 * properties depend on which (from @DependsOn on a getter), and writes a null property with
 * {@link ObjectMappers#serializeNULLObject}, so that a null date keeps its type tag.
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
	public void resolve(SerializerProvider provider) throws JsonMappingException {
		// ahead of super.resolve, which gives each property still without one a plain null writer
		for (BeanPropertyWriter prop : _props) {
			final Class<?> type = prop.getType().getRawClass();
			if (!prop.hasNullSerializer()) {
				prop.assignNullSerializer(new JsonSerializer<Object>() {
					@Override
					public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						ObjectMappers.serializeNULLObject(type, gen);
					}
				});
			}
		}
		super.resolve(provider);
	}

	@Override
	public void serialize(Object bean, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject(bean);
		// the same identity key as the model serializers in ObjectMappers write
		String encodedHash = Integer.toUnsignedString(System.identityHashCode(bean), 36);
		owner.idMappings.put(encodedHash, bean);
		gen.writeStringField(ClientBindComposer.BEAN_UID, encodedHash);
		Map<String, Set<String>> dependsOn = getDependsOn(BindUtils.getViewModelClass(bean));
		if (!dependsOn.isEmpty()) {
			owner.dependsOnMap.put(encodedHash, dependsOn);
		}
		serializeFields(bean, gen, provider);
		gen.writeEndObject();
	}

	/**
	 * Maps each property that a @DependsOn getter names to the properties of those getters.
	 */
	private static Map<String, Set<String>> getDependsOn(Class<?> beanClass) {
		Map<String, Set<String>> dependsOn = new HashMap<>();
		for (Method method : beanClass.getMethods()) {
			DependsOn annot = method.getAnnotation(DependsOn.class);
			String name = method.getName();
			int prefix = name.startsWith("is") ? 2 : 3;
			if (annot != null && name.length() > prefix) {
				String prop = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
				for (String source : annot.value()) {
					dependsOn.computeIfAbsent(source, k -> new LinkedHashSet<>()).add(prop);
				}
			}
		}
		return dependsOn;
	}
}
