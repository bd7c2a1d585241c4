/*
 * Builds two Jackson ObjectMappers for client binding: a per-composer one that writes server
 * values to JSON, and a shared static one that reads JSON back into Java types. The writing mapper
 * wraps floats, doubles and date/time values in an object with a type tag "_@t", a number "_@n"
 * and a coerced string "_@s". It writes ZK list, tree, groups, step and matrix models as objects
 * keyed by an "$id$" string, which is also stored in the composer's idMappings. Bean, collection,
 * array and map serializers are wrapped so the composer takes part in their output. The reading
 * mapper's deserializers accept either the wrapped form or a bare value, and convert sends
 * arbitrary data through it.
 */
package org.zkoss.zephyrex.ui.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.ByteArraySerializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;
import com.fasterxml.jackson.databind.ser.std.StdArraySerializers;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

import org.zkoss.lang.Classes;
import org.zkoss.lang.Generics;
import org.zkoss.util.Pair;
import org.zkoss.util.TimeZones;
import org.zkoss.zephyrex.bind.ClientBindComposer;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.OperationException;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zkmax.zul.MatrixModel;
import org.zkoss.zkmax.zul.StepModel;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.TreeNode;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;

public class ObjectMappers {

	/**
	 * Each call returns a fresh mapper whose serializers, modifiers and proxy handlers all capture
	 * the given composer. Two composers therefore never share idMappings through this mapper.
	 * Turning off FAIL_ON_EMPTY_BEANS makes a bean with no visible properties come out as an empty
	 * object instead of throwing.
	 */
	public static final ObjectMapper createGetterObjectMapper(final ClientBindComposer composer) {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		objectMapper.registerModule(new SimpleModule() {
			// SimpleModule.setupModule registers only the serializers that exist when it runs.
			// Every serializer here is added after that call, so they are handed to the context
			// explicitly once all of them are added.
			public void setupModule(SetupContext context) {
				super.setupModule(context);
				addSerializer(float.class, new JsonSerializer<Float>(){

					@Override
					public void serialize(Float value, JsonGenerator gen, SerializerProvider serializerProvider)
							throws IOException {
						// A float becomes {"_@t":"float","_@n":number,"_@s":text}, where the text
						// comes from Classes.coerce. The numeric deserializers below read "_@n"
						// back out of this shape.
						gen.writeStartObject();
						gen.writeStringField("_@t", "float");
						gen.writeNumberField("_@n", value.floatValue());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(double.class, new JsonSerializer<Double>(){

					@Override
					public void serialize(Double value, JsonGenerator gen, SerializerProvider serializerProvider)
							throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "double");
						gen.writeNumberField("_@n", value.doubleValue());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(Date.class, new JsonSerializer<Date>(){

					@Override
					public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date");
						// "_@n" is epoch milliseconds from getTime, so new Date(0) is written with
						// "_@n" 0 and reads back as the same instant.
						gen.writeNumberField("_@n", value.getTime());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(LocalDate.class, new JsonSerializer<LocalDate>(){
					
					@Override
					public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						// "_@n" is local midnight of that date in the JVM default zone, with the
						// offset that applies on that date, as the deserializer reads it back.
						gen.writeStringField("_@t", "date$ld");
						gen.writeNumberField("_@n", value.atStartOfDay(ZoneId.systemDefault())
								.toInstant().toEpochMilli());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(LocalDateTime.class, new JsonSerializer<LocalDateTime>(){
					
					@Override
					public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						// The default zone's offset on that date is used here too, as for LocalDate.
						gen.writeStringField("_@t", "date$ldt");
						gen.writeNumberField("_@n", value
								.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(LocalTime.class, new JsonSerializer<LocalTime>() {
					
					@Override
					public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$lt");
						// The time is placed on today's date, and the offset now in effect in the
						// JVM default zone is applied. At +02:00, for example, 09:00 becomes
						// today's 07:00 UTC in milliseconds. The deserializer turns the millis
						// back into a time of day in the default zone.
						gen.writeNumberField("_@n", value
								.atDate(LocalDate.now())
								.toInstant(OffsetDateTime.now().getOffset()).toEpochMilli());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(ZonedDateTime.class, new JsonSerializer<ZonedDateTime>() {
					
					@Override
					public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$zdt");
						// Only the instant is written to "_@n"; the zone is not. On reading, the
						// deserializer attaches the zone from TimeZones.getCurrent() instead.
						gen.writeNumberField("_@n", value.toInstant().toEpochMilli());
						gen.writeStringField("_@s", (String)Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});
				addSerializer(ListModel.class, new JsonSerializer<ListModel>() {

					@Override
					public void serialize(ListModel listModel, JsonGenerator gen,
							SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						{
							// The identity hash is printed unsigned in base 36, so a negative hash
							// gets no minus sign. A hash of 35 gives "z" and 36 gives "10".
							// Writing the same model again puts the same key and object back into
							// idMappings.
							int hash = System.identityHashCode(listModel);
							String encodedHash = Integer.toUnsignedString(hash, 36);
							composer.idMappings.put(encodedHash, listModel);
							gen.writeStringField("$id$", encodedHash);
							// The composer chooses which elements and selection go out, starting
							// from index 0. The list part becomes the "$lc$" array, and the set
							// becomes "$sel$" only when it is not null.
							Pair<List, Set> pair = composer.getPartialFromListModel(listModel, 0);
							List partialData = pair.x;
							Set partialSelection = pair.y;
							gen.writeFieldName("$lc$");
							gen.writeStartArray();
							for(Object data : partialData) {
								gen.writeObject(data);
							}
							gen.writeEndArray();
							if(partialSelection != null) {
								gen.writeFieldName("$sel$");
								gen.writeStartArray();
								for(Object o : partialSelection) {
									gen.writeObject(o);
								}
								gen.writeEndArray();
							}
						}
						gen.writeEndObject();
					}
				});
				addSerializer(TreeModel.class, new JsonSerializer<TreeModel>() {

					@Override
					public void serialize(TreeModel treeModel, JsonGenerator gen,
							SerializerProvider serializers) throws IOException {
						
						// Only a model with a root is written. When the root is null, this
						// serializer emits nothing at all. The root itself never appears; its
						// direct children make up the top-level "$lc$" array.
						final Object root = treeModel.getRoot();
						if (root != null) {
							gen.writeStartObject();

							int hash = System.identityHashCode(treeModel);
							String encodedHash = Integer.toUnsignedString(hash, 36);
							composer.idMappings.put(encodedHash, treeModel);
							gen.writeStringField("$id$", encodedHash);

							gen.writeFieldName("$lc$");
							int cnt = treeModel.getChildCount(root);
							gen.writeStartArray();
							for(int i=0; i<cnt; i++) {
								final Object node = treeModel.getChild(root, i);
								writeNode(treeModel, node, gen, serializers);
							}
							gen.writeEndArray();
							
							gen.writeEndObject();
						}
					}
					
					// Recurses depth first through writeChildrenNodes. Each node becomes an object
					// holding its data under "$data$". "$selected$" and "$opened$" are added only
					// when true, and "$children$" only for non-leaf nodes.
					private void writeNode(TreeModel treeModel, Object node, JsonGenerator jgen,
							SerializerProvider provider) throws IOException, JsonGenerationException {
						
						//deal with leaf node
						final boolean isLeaf = treeModel.isLeaf(node);
						jgen.writeStartObject();
						jgen.writeObjectField("$data$", node);
						//check selection
						final boolean treeSelectable = treeModel instanceof TreeSelectableModel;
						final boolean selectable = treeModel instanceof Selectable;
						// The path is looked up once and reused for both the selection check and
						// the open check.
						final int[] path = treeModel.getPath(node);
						if (treeSelectable || selectable) {
							// A node counts as selected if either interface reports it, whether
							// through its path or through the node object itself.
							boolean selected = false;
							if(treeSelectable) {
								final TreeSelectableModel treeSelectableModel = Generics.cast(treeModel);
								selected = treeSelectableModel.isPathSelected(path);
							}
							if(selectable) {
								final Selectable selectableModel = Generics.cast(treeModel);
								selected = selected || selectableModel.isSelected(node);
							}
							if(selected) {
								jgen.writeObjectField("$selected$", true);
							}
						}
						//check opened
						if(treeModel instanceof TreeOpenableModel) {
							final TreeOpenableModel treeOpenableModel = Generics.cast(treeModel);
							if(treeOpenableModel.isPathOpened(path)) {
								jgen.writeObjectField("$opened$", true);
							}
						}

						if (!isLeaf) {
							writeChildrenNodes(treeModel, node, jgen, provider);
						}
						jgen.writeEndObject();
					}
					
					private void writeChildrenNodes(TreeModel treeModel, Object node, JsonGenerator jgen,
							SerializerProvider provider) throws IOException, JsonGenerationException {
						// Every child is written, whatever its depth, so the whole subtree under a
						// non-leaf node ends up in the JSON.
						int childCount = treeModel.getChildCount(node);
						jgen.writeArrayFieldStart("$children$");
						for (int i = 0; i < childCount; i++) {
							writeNode(treeModel, treeModel.getChild(node, i), jgen, provider);
						}
						jgen.writeEndArray();
					}
				});
				addSerializer(GroupsModel.class, new JsonSerializer<GroupsModel>() {

					@Override
					public void serialize(GroupsModel groupsModel, JsonGenerator gen, SerializerProvider serializers)
							throws IOException {
						gen.writeStartObject();
						{
							// The output is {"$id$", "groups":[...]}, where each group holds its
							// "value", its "$children$" and its "$foot$". No selection is written
							// for groups.
							int hash = System.identityHashCode(groupsModel);
							String encodedHash = Integer.toUnsignedString(hash, 36);
							composer.idMappings.put(encodedHash, groupsModel);
							gen.writeStringField("$id$", encodedHash);
							int groupCount = groupsModel.getGroupCount();
							gen.writeArrayFieldStart("groups");
							for(int i = 0; i < groupCount; i++) {
								gen.writeStartObject();
								gen.writeObjectField("value", groupsModel.getGroup(i));
								gen.writeArrayFieldStart("$children$");
								int childCount = groupsModel.getChildCount(i);
								for(int j = 0; j < childCount; j++) {
									gen.writeObject(groupsModel.getChild(i, j));
								}
								gen.writeEndArray();
								gen.writeObjectField("$foot$", groupsModel.getGroupfoot(i));
								gen.writeEndObject();
							}
							gen.writeEndArray();
						}
						gen.writeEndObject();
					}
				});
				addSerializer(StepModel.class, new JsonSerializer<StepModel>() {

					@Override
					public void serialize(StepModel stepModel, JsonGenerator gen,
							SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						{
							int hash = System.identityHashCode(stepModel);
							String encodedHash = Integer.toUnsignedString(hash, 36);
							composer.idMappings.put(encodedHash, stepModel);
							gen.writeStringField("$id$", encodedHash);
							// Unlike the list model, every step is written here, not a part chosen
							// by the composer. The steps sit alongside the active index.
							gen.writeNumberField("activeIndex", stepModel.getActiveIndex());
							ListModel steps = stepModel.getSteps();
							int size = steps.getSize();
							gen.writeArrayFieldStart("$lc$");
							for(int i = 0; i < size; i++) {
								gen.writeObject(steps.getElementAt(i));
							}
							gen.writeEndArray();
						}
						gen.writeEndObject();
					}
				});
				addSerializer(MatrixModel.class, new JsonSerializer<MatrixModel>() {

					@Override
					public void serialize(MatrixModel matrixModel, JsonGenerator gen,
							SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						{
							int hash = System.identityHashCode(matrixModel);
							String encodedHash = Integer.toUnsignedString(hash, 36);
							composer.idMappings.put(encodedHash, matrixModel);
							gen.writeStringField("$id$", encodedHash);
							// "heads" holds getHeadSize arrays, each with getColumnSize header
							// values. "rows" holds getSize arrays of getColumnSize cells. With 2
							// heads and 3 columns, for example, "heads" is [[h,h,h],[h,h,h]].
							gen.writeArrayFieldStart("heads");
							int headSize = matrixModel.getHeadSize();
							int columnSize = matrixModel.getColumnSize();
							for(int i = 0; i < headSize; i++) {
								gen.writeStartArray();
								Object head = matrixModel.getHeadAt(i);
								for(int j = 0; j < columnSize; j++) {
									gen.writeObject(matrixModel.getHeaderAt(head, j));
								}
								gen.writeEndArray();
							}
							gen.writeEndArray();
							gen.writeArrayFieldStart("rows");
							int rowSize = matrixModel.getSize();
							for(int i = 0; i < rowSize; i++) {
								gen.writeStartArray();
								Object row = matrixModel.getElementAt(i);
								for(int j = 0; j < columnSize; j++) {
									gen.writeObject(matrixModel.getCellAt(row, j));
								}
								gen.writeEndArray();
							}
							gen.writeEndArray();
						}
						gen.writeEndObject();
					}
				});
				addSerializer(WebApp.class, new JsonSerializer<WebApp>(){

					@Override
					public void serialize(WebApp webApp, JsonGenerator jgen, SerializerProvider serializerProvider)
							throws IOException {
						// WebApp, Session, Desktop and Page are each written as their toString
						// text, so their properties are never walked as beans.
						jgen.writeString(webApp.toString());
					}
				});
				addSerializer(Session.class, new JsonSerializer<Session>(){

					@Override
					public void serialize(Session session, JsonGenerator jgen, SerializerProvider serializerProvider)
							throws IOException {
						jgen.writeString(session.toString());
					}
				});
				addSerializer(Desktop.class, new JsonSerializer<Desktop>(){
					
					@Override
					public void serialize(Desktop desktop, JsonGenerator jgen, SerializerProvider serializerProvider)
							throws IOException {
						jgen.writeString(desktop.toString());
					}
				});
				addSerializer(Page.class, new JsonSerializer<Page>(){
					
					@Override
					public void serialize(Page page, JsonGenerator jgen, SerializerProvider serializerProvider)
							throws IOException {
						jgen.writeString(page.toString());
					}
				});
				// Primitive arrays are bound directly to Jackson's standard array serializers.
				addSerializer(boolean[].class, new StdArraySerializers.BooleanArraySerializer());
				addSerializer(byte[].class, new ByteArraySerializer());
				addSerializer(char[].class, new StdArraySerializers.CharArraySerializer());
				addSerializer(short[].class, new StdArraySerializers.ShortArraySerializer());
				addSerializer(int[].class, new StdArraySerializers.IntArraySerializer());
				addSerializer(long[].class, new StdArraySerializers.LongArraySerializer());
				addSerializer(float[].class, new StdArraySerializers.FloatArraySerializer());
				addSerializer(double[].class, new StdArraySerializers.DoubleArraySerializer());
				// Registers every serializer added above, because super.setupModule ran before any
				// of them existed.
				context.addSerializers(_serializers);
				context.addBeanSerializerModifier(new BeanSerializerModifier() {
					// Serializers derived from BeanSerializerBase are wrapped in
					// ExtraFieldSerializer, with the composer set as its owner. Any other bean
					// serializer is returned unchanged.
					public JsonSerializer<?> modifySerializer(SerializationConfig config, 
							BeanDescription beanDesc, JsonSerializer<?> serializer) {
						if(serializer instanceof BeanSerializerBase) {
							final ExtraFieldSerializer extraFieldSerializer = new ExtraFieldSerializer((BeanSerializerBase)serializer);
							extraFieldSerializer.owner = composer;
							return extraFieldSerializer;
						}
						return serializer;
					}
					
					@Override
					public JsonSerializer<?> modifyCollectionSerializer(SerializationConfig config,
							CollectionType valueType,
							BeanDescription beanDesc,
							JsonSerializer<?> serializer) {
						// The base modifier hands back Jackson's own collection serializer. That
						// serializer is then given to the proxy handler together with the
						// composer.
						final JsonSerializer<?> collectionSerializer = super.modifyCollectionSerializer(config, valueType, beanDesc, serializer);
						
						// javassist builds a runtime subclass of JsonSerializer, and each call on
						// the instance is routed to the handler set below.
						// setUseWriteReplace(false) keeps javassist from adding a writeReplace
						// method to the proxy class. If instantiation fails, the error is rethrown
						// as a UiException.
						ProxyFactory factory = new ProxyFactory();
						factory.setUseWriteReplace(false);
						factory.setSuperclass(JsonSerializer.class);
						Class<?> proxyClass = factory.createClass();
						Object proxy = null;
						try {
							proxy = proxyClass.newInstance();
						} catch (Exception e) {
							throw UiException.Aide.wrap(e);
						}
						((Proxy) proxy).setHandler(new PartialCollectionSerializerProxyHandler(collectionSerializer, composer));
						return (JsonSerializer<?>) proxy;
					}
					
					@Override
					public JsonSerializer<?> modifyArraySerializer(SerializationConfig config, ArrayType valueType,
							BeanDescription beanDesc, JsonSerializer<?> serializer) {
						// Arrays get the same proxy arrangement as collections, but with
						// PartialArraySerializerProxyHandler around Jackson's array serializer.
						final JsonSerializer<?> arraySerializer = super.modifyArraySerializer(config, valueType, beanDesc, serializer);
						
						ProxyFactory factory = new ProxyFactory();
						factory.setUseWriteReplace(false);
						factory.setSuperclass(JsonSerializer.class);
						Class<?> proxyClass = factory.createClass();
						Object proxy = null;
						try {
							proxy = proxyClass.newInstance();
						} catch (Exception e) {
							throw UiException.Aide.wrap(e);
						}
						((Proxy) proxy).setHandler(new PartialArraySerializerProxyHandler(arraySerializer, composer));
						return (JsonSerializer<?>) proxy;
					}

					@Override
					public JsonSerializer<?> modifyMapSerializer(SerializationConfig config, MapType valueType,
							BeanDescription beanDesc, JsonSerializer<?> serializer) {
						// Only a MapSerializer is wrapped, in ExtraMapEntrySerializer with the
						// composer as owner. Any other map serializer passes through unchanged.
						if(serializer instanceof MapSerializer) {
							final ExtraMapEntrySerializer extraEntrySerializer = new ExtraMapEntrySerializer((MapSerializer)serializer);
							extraEntrySerializer.owner = composer;
							return extraEntrySerializer;
						}
						return serializer;
					}
				});
			}
		});
		objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			
			// On any TreeNode implementation, members named getChildren, getParent, getModel,
			// getChildCount or isLeaf are ignored. A node's "$data$" then does not follow links
			// back to its parent, children or model. All other members fall through to Jackson's
			// normal ignore rules.
			public boolean hasIgnoreMarker(final AnnotatedMember m) {
				if(TreeNode.class.isAssignableFrom(m.getDeclaringClass())) {
					String name = m.getName();
					switch (name) {
					case "getChildren":
					case "getParent":
					case "getModel":
					case "getChildCount":
					case "isLeaf":
						return true;
					}
				}
				return super.hasIgnoreMarker(m);
			}
		});
		return objectMapper;
	}
	
	/**
	 * The class match is exact through equals, so a subclass such as java.sql.Timestamp gets a
	 * plain JSON null. For the five listed classes it writes the wrapped form with a null "_@n"
	 * and an empty "_@s". The tag carries the same suffix as the serializers above; LocalTime, for
	 * example, gives "date$lt".
	 */
	static void serializeNULLObject(Class clz, JsonGenerator gen) throws IOException {
		if (clz.equals(Date.class) || clz.equals(LocalDate.class) || clz.equals(LocalDateTime.class)
				|| clz.equals(LocalTime.class) || clz.equals(ZonedDateTime.class)) {
			String type = "date";
			if (clz.equals(LocalDate.class)) {
				type += "$ld";
			} else if (clz.equals(LocalDateTime.class)) {
				type += "$ldt";
			} else if (clz.equals(LocalTime.class)) {
				type += "$lt";
			} else if (clz.equals(ZonedDateTime.class)) {
				type += "$zdt";
			}
			
			gen.writeStartObject();
			gen.writeStringField("_@t", type);
			gen.writeNullField("_@n");
			gen.writeStringField("_@s", "");
			gen.writeEndObject();
		} else {
			gen.writeNull();
		}
	}
	
	/**
	 * One static mapper is shared by every caller. With FAIL_ON_UNKNOWN_PROPERTIES off, extra keys
	 * such as "_@t" and "_@s" inside a bean are skipped instead of failing the read.
	 */
	public static final ObjectMapper SETTER_OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.registerModule(new SimpleModule() {
				@Override
				public void setupModule(SetupContext context) {
					super.setupModule(context);
					addDeserializer(java.sql.Timestamp.class, new JsonDeserializer<Timestamp>() {
						@Override
						public Timestamp deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							// Timestamp, Time and Date are all built straight from the epoch
							// milliseconds that readDateLongValueInAny returns.
							return new Timestamp(readDateLongValueInAny(p));
						}
					});
					addDeserializer(java.sql.Time.class, new JsonDeserializer<Time>() {
						@Override
						public Time deserialize(JsonParser p, DeserializationContext ctxt) 
								throws IOException, JsonProcessingException {
							return new Time(readDateLongValueInAny(p));
						}
					});
					addDeserializer(Date.class, new JsonDeserializer<Date>() {
						@Override
						public Date deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							return new Date(readDateLongValueInAny(p));
						}
					});
					addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
						@Override
						public LocalDate deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							// Timestamp.toLocalDateTime reads the milliseconds in the JVM default
							// zone. The local midnight written by the LocalDate serializer
							// therefore maps back to the same date.
							return new Timestamp(readDateLongValueInAny(p)).toLocalDateTime().toLocalDate();
						}
					});
					addDeserializer(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
						@Override
						public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							return new Timestamp(readDateLongValueInAny(p)).toLocalDateTime();
						}
					});
					addDeserializer(LocalTime.class, new JsonDeserializer<LocalTime>() {
						@Override
						public LocalTime deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							// Only the time of day in the default zone is kept; the date part of
							// the milliseconds is dropped.
							return new Timestamp(readDateLongValueInAny(p)).toLocalDateTime().toLocalTime();
						}
					});
					addDeserializer(ZonedDateTime.class, new JsonDeserializer<ZonedDateTime>() {
						@Override
						public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							// The instant is shown in the zone from TimeZones.getCurrent().
							return new Timestamp(readDateLongValueInAny(p)).toInstant().atZone(ZoneId.of(TimeZones.getCurrent().getID()));
						}
					});
					// Floats and doubles go through helpers that accept the wrapped object, a bare
					// integer, a numeric string or another numeric node.
					addDeserializer(float.class, new JsonDeserializer<Float>() {
						@Override
						public Float deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							return readFloatValueInAny(p);
						}
					});
					addDeserializer(double.class, new JsonDeserializer<Double>() {
						@Override
						public Double deserialize(JsonParser p, DeserializationContext ctxt)
								throws IOException, JsonProcessingException {
							return readDoubleValueInAny(p);
						}
					});
					// These deserializers were added after super.setupModule, so they must be
					// registered here or they would never be used.
					context.addDeserializers(_deserializers);
				}
			});

	/**
	 * Reads the whole current value as a tree. If it is an object with "_@n", that field supplies
	 * the number; otherwise the tree is treated as a bare value. For example, {"_@n":2} gives
	 * 2.0f, the text "3.5" gives 3.5f, and an empty string gives 0. An IOException from the read
	 * is rethrown as an OperationException.
	 */
	private static Float readFloatValueInAny(JsonParser p) throws IOException {
		Float val;
		try {
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			// On a non-object node, get returns null, so a bare number or string drops through to
			// the later branches.
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if(node != null) {
				if(node instanceof IntNode) {
					val = ((IntNode) node).floatValue();
				}else {
					val = ((NumericNode) node).floatValue();
				}
			}else if(treeNode instanceof IntNode) {
				val = ((IntNode) treeNode).floatValue();
			}else if(treeNode instanceof TextNode) {
				String textVal = ((TextNode) treeNode).asText();
				val = textVal.isEmpty() ? 0 : Float.parseFloat(textVal);
			}else {
				val = ((NumericNode) treeNode).floatValue();
			}
		} catch (IOException e) {
			throw new OperationException("Fail to read float value", e);
		}
		return val;
	}

	/**
	 * Follows the same order as readFloatValueInAny but yields a Double. The empty string maps to
	 * 0.0, and "1e3" gives 1000.0 through Double.parseDouble.
	 */
	private static Double readDoubleValueInAny(JsonParser p) throws IOException {
		Double val;
		try {
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if(node != null) {
				if(node instanceof IntNode) {
					val = ((IntNode) node).doubleValue();
				}else {
					val = ((DoubleNode) node).doubleValue();
				}
			}else if(treeNode instanceof IntNode) {
				val = ((IntNode) treeNode).doubleValue();
			}else if(treeNode instanceof TextNode) {
				String textVal = ((TextNode) treeNode).asText();
				val = textVal.isEmpty() ? 0 : Double.parseDouble(textVal);
			}else {
				val = ((DoubleNode) treeNode).doubleValue();
			}
		} catch (IOException e) {
			throw new OperationException("Fail to read double value", e);
		}
		return val;
	}
	
	/**
	 * Returns epoch milliseconds for the date and time deserializers. "_@n" may be any numeric
	 * node, while a bare value must be an int or a long node. Any other kind, such as a text node,
	 * raises an OperationException that names the node class. For example, {"_@n":86400000} gives
	 * 86400000, one day after the epoch.
	 */
	private static Long readDateLongValueInAny(JsonParser p) throws IOException {
		Long val;
		try {
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if(node != null) {
				val = ((NumericNode) node).longValue();
			}else if(treeNode instanceof IntNode) {
				val = ((IntNode) treeNode).longValue();
			}else if(treeNode instanceof LongNode){
				val = ((LongNode) treeNode).longValue();
			}else {
				throw new OperationException("Unkown node type to read long value: " + treeNode.getClass().getName());
			}
		} catch (IOException e) {
			throw new OperationException("Fail to read long value", e);
		}
		return val;
	}

	/**
	 * Passes data through SETTER_OBJECT_MAPPER.convertValue, so the custom deserializers above
	 * apply to it. Converting {"_@n":0} to Date, for example, yields the epoch. The result is cast
	 * to T without a check.
	 */
	public static <T> T convert(Object data, Class<? extends T> type) {
		return (T) SETTER_OBJECT_MAPPER.convertValue(data, TypeFactory.rawClass(type));
	}
}
