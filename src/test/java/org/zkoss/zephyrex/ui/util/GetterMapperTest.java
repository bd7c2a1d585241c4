/*
 * Tests that the getter mapper from ObjectMappers, built for a ClientBindComposer, writes dates
 * and floats as tagged objects with a type under "_@t", a number under "_@n" and a string under
 * "_@s". Beans, maps, list models and tree models each get a "$id$" key that matches the uid
 * helper. Each such object is checked to resolve back to the same instance through the composer's
 * idMappings. List models add their items under "$lc$" and their selection under "$sel$". Tree
 * nodes nest under "$children$" with their "$data$", and carry "$opened$" or "$selected$" only
 * when true.
 */
package org.zkoss.zephyrex.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.zkoss.zephyrex.bind.ClientBindComposer;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;

public class GetterMapperTest {

	public static class Bean {
		public Date when = new Date(5);
		public float amount = 1.5f;
		public Bean inner;
		public Map<String, Object> map = new HashMap<>(Map.of("k", 1));
		public ListModelList<String> list = new ListModelList<>(new ArrayList<>(List.of("a", "b")));
	}

	/** Nodes are their paths in digits: "" the root, "0" and "1" its children, "00" the child of "0". */
	public static class Tree implements TreeModel<String>, TreeSelectableModel, TreeOpenableModel {
		/**
		 * Only "" and "0" have children, so isLeaf is true for "1" and "00".
		 */
		final Map<String, List<String>> kids = Map.of("", List.of("0", "1"), "0", List.of("00"));

		public String getRoot() {
			return "";
		}

		public String getChild(String parent, int index) {
			return kids.get(parent).get(index);
		}

		public int getChildCount(String parent) {
			return kids.get(parent).size();
		}

		public boolean isLeaf(String node) {
			return !kids.containsKey(node);
		}

		public int[] getPath(String node) {
			// Each digit becomes one path index, so "00" gives [0, 0] and "1" gives [1].
			return node.chars().map(c -> c - '0').toArray();
		}

		public boolean isPathSelected(int[] path) {
			// Only nodes at depth two are selected, so "00" is the one selected node.
			return path.length == 2;
		}

		public boolean isPathOpened(int[] path) {
			// Only node "0", with path [0], is opened, which is why the expected JSON puts
			// "$opened$" on it alone.
			return Arrays.equals(path, new int[]{0});
		}
	}

	static String uid(Object o) {
		// Builds the id the mapper is expected to write: the identity hash as an unsigned base-36
		// string.
		return Integer.toUnsignedString(System.identityHashCode(o), 36);
	}

	@Test
	public void writesTaggedValuesAndObjectsWithTheirIds() throws Exception {
		ClientBindComposer<?> composer = new ClientBindComposer<>();
		Bean bean = new Bean();
		bean.inner = new Bean();
		bean.list.setSelection(List.of("b"));
		// The output is reparsed with a plain mapper, so its parts can be checked by JSON pointer.
		JsonNode out = new ObjectMapper().readTree(ObjectMappers.createGetterObjectMapper(composer).writeValueAsString(bean));
		assertEquals("date", out.at("/when/_@t").asText());
		assertEquals(5, out.at("/when/_@n").asLong());
		assertEquals("{\"_@t\":\"float\",\"_@n\":1.5,\"_@s\":\"1.5\"}", out.get("amount").toString());
		// The inner bean gets its own id, and its own null inner field comes out as JSON null.
		assertEquals(uid(bean.inner) + " null", out.at("/inner/$id$").asText() + " " + out.at("/inner/inner"));
		assertEquals("{\"$id$\":\"" + uid(bean.map) + "\",\"k\":1}", out.get("map").toString());
		assertEquals("{\"$id$\":\"" + uid(bean.list) + "\",\"$lc$\":[\"a\",\"b\"],\"$sel$\":[\"b\"]}", out.get("list").toString());
		// Writing registers every object that got an id, so ids sent back by the client map to the
		// same instances.
		for (Object o : List.of(bean, bean.inner, bean.map, bean.list))
			assertSame(o, composer.idMappings.get(uid(o)));
		assertEquals(uid(bean), out.get("$id$").asText());
	}

	@Test
	public void writesTreeFlagsAndTaggedNullDate() throws Exception {
		ObjectMapper mapper = ObjectMappers.createGetterObjectMapper(new ClientBindComposer<>());
		Tree tree = new Tree();
		// The root "" is not written as a node; its children "0" and "1" form "$lc$", and "00"
		// nests under "0".
		assertEquals("{\"$id$\":\"" + uid(tree) + "\",\"$lc$\":[{\"$data$\":\"0\",\"$opened$\":true,\"$children$\":"
				+ "[{\"$data$\":\"00\",\"$selected$\":true}]},{\"$data$\":\"1\"}]}", mapper.writeValueAsString(tree));
		Bean bean = new Bean();
		bean.when = null;
		// A null date is still tagged, with a null number and an empty string.
		assertEquals("{\"_@t\":\"date\",\"_@n\":null,\"_@s\":\"\"}",
				new ObjectMapper().readTree(mapper.writeValueAsString(bean)).get("when").toString());
	}
}
