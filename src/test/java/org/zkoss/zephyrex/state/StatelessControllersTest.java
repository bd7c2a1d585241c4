/*
 * Checks the stateless IBiglistbox and ICamera controllers through StatelessHost. act delivers a
 * client event with JSON data to a built component, and request runs an action and returns the
 * responses it produced. Biglistbox tests build a 30-by-12 table and a box of 5 rows, 4 columns
 * and preload 2. They then read the row and column windows from the aux info or from setAttr
 * updates, and check sorting, selection and refused setups. Camera tests drive state changes
 * through onStateChange events and check which commands send nothing in each state.
 */
package org.zkoss.zephyrex.state;

import static example.StatelessHost.act;
import static example.StatelessHost.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import example.TableModel;
import org.junit.jupiter.api.Test;
import org.zkoss.zephyrex.zpr.IBiglistbox;
import org.zkoss.zephyrex.zpr.ICamera;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zkmax.zul.MatrixModel;

class StatelessControllersTest {

    /** 30 rows of 12 columns; the cell at (r, c) is (7r + c) mod 30, so column 0 holds each of 0-29 once. */
    private static TableModel table() {
        final List<String[]> rows = new ArrayList<>();
        final String[] head = new String[12];
        for (int r = 0; r < 30; r++) {
            final String[] row = new String[12];
            for (int c = 0; c < 12; c++) {
                // Example: row 1, column 0 gives (7+0) mod 30 = 7, written as "07".
                row[c] = String.format("%02d", (7 * r + c) % 30);
                head[c] = "H" + c;
            }
            rows.add(row);
        }
        return new TableModel(head, rows);
    }

    private static IBiglistbox.Builder box() {
        // Only an ascending order is set; the sort test relies on the missing descending one.
        return new IBiglistbox.Builder().setId("box").setRows(5).setCols(4).setPreloadSize(2)
                .setSortAscending(TableModel.Order.ASCENDING);
    }

    /** The value of the named property update. */
    private static Object sent(List<AuResponse> responses, String name) {
        // Returns the value of the first setAttr whose property name matches.
        for (AuResponse r : responses)
            if (r.getCommand().equals("setAttr") && r.getRawData()[0].equals(name))
                return r.getRawData()[1];
        // A missing property fails the test, listing the responses that did arrive.
        throw new AssertionError("no " + name + " in " + responses);
    }

    /** The given column of a window's rows: [x, y, rows] or [x, heads]. */
    private static List<String> column(Object window, int col) {
        final Object[] w = (Object[]) window;
        // The rows are always the last element of the window, whichever of the two shapes it has.
        return Arrays.stream((String[][]) w[w.length - 1]).map(row -> row[col]).toList();
    }

    /** The given row of a window: [x, y, rows] or [x, heads]. */
    private static List<String> row(Object window, int index) {
        final Object[] w = (Object[]) window;
        return Arrays.asList(((String[][]) w[w.length - 1])[index]);
    }

    @Test
    void biglistboxGivesItsWindowsAndAnotherAfterAScroll() {
        final IBiglistbox built = IBiglistboxController.of(box().build(), table()).build();
        final Map<String, Object> aux = built.getAuxInfo();
        assertEquals(List.of(30, 12), List.of(aux.get("rowSize"), aux.get("colSize")));
        // The 5 visible rows plus 2 preloaded give rows 0 to 6; row 6 is 42 mod 30 = 12.
        assertEquals(List.of("00", "07", "14", "21", "28", "05", "12"), column(aux.get("rowData"), 0));
        // The 4 visible columns plus 2 preloaded give H0 to H5.
        assertEquals(List.of("H0", "H1", "H2", "H3", "H4", "H5"), row(aux.get("colData"), 0));

        final List<AuResponse> responses = request(() -> act(built, "onScrollY", "{\"y\":10,\"reload\":true}"));
        // y=10 yields rows 8 to 16: 2 before, 5 visible, 2 after; row 8 is 56 mod 30 = 26.
        assertEquals(List.of("26", "03", "10", "17", "24", "01", "08", "15", "22"), column(sent(responses, "rowData"), 0));
    }

    @Test
    void scrollWithoutReloadAndWithFrozenColumns() {
        final IBiglistbox built = IBiglistboxController.of(box().setFrozenCols(2).build(), table()).build();
        // Two frozen columns get their own header and row data, and the scrollable part starts at
        // x=2.
        assertEquals(List.of("H0", "H1"), row(built.getAuxInfo().get("colDataFx"), 0));
        assertEquals(List.of("01", "08", "15"), column(built.getAuxInfo().get("rowDataFx"), 1).subList(0, 3));
        assertEquals(2, built.getAuxInfo().get("_currentX"));

        // A scroll without reload sends nothing.
        assertEquals(List.of(), request(() -> act(built, "onScrollY", "{\"x\":6,\"y\":10}")));
        final List<AuResponse> responses = request(() -> act(built, "onScrollX", "{\"x\":6,\"y\":10,\"reload\":true}"));
        // x=6 yields columns 4 to 9: 2 before, 4 visible, 2 after.
        assertEquals(List.of("H4", "H5", "H6", "H7", "H8", "H9"), row(sent(responses, "colData"), 0));
        // The first row is row 8 (from y=10 less 2), and its cells 56+4 to 56+9 mod 30 give 00 to
        // 05.
        assertEquals(List.of("00", "01", "02", "03", "04", "05"), row(sent(responses, "rowData"), 0).subList(0, 6));
        // The row window starts with the new x and y, 6 and 10.
        assertEquals(List.of(6, 10), List.of(((Object[]) sent(responses, "rowData"))).subList(0, 2));
    }

    @Test
    void sortingThroughTheComparatorProvider() {
        final IBiglistbox ascOnly = IBiglistboxController.of(box().build(), table()).build();
        List<AuResponse> responses = request(() -> act(ascOnly, "onSort", "{\"ascending\":true,\"index\":0}"));
        final Map<String, Object> aux = ((IBiglistbox) replacements(responses).get(0)).getAuxInfo();
        assertEquals(List.of("00", "01", "02", "03", "04", "05", "06"), column(aux.get("rowData"), 0));
        assertEquals("ascending", aux.get("sortDirection"));
        // Without a descending comparator, a descending sort sends nothing.
        assertEquals(List.of(), request(() -> act(ascOnly, "onSort", "{\"ascending\":false,\"index\":0}")));

        final IBiglistbox both = IBiglistboxController.of(box().setSortDescending(TableModel.Order.DESCENDING).build(), table()).build();
        responses = request(() -> {
            act(both, "onSort", "{\"ascending\":true,\"index\":1}");
            act(both, "onSort", "{\"ascending\":false,\"index\":0}");
        });
        // Two sorts in one request yield a single replacement, built from the last sort.
        assertEquals(1, replacements(responses).size());
        final Map<String, Object> last = ((IBiglistbox) replacements(responses).get(0)).getAuxInfo();
        assertEquals(List.of("29", "28", "27"), column(last.get("rowData"), 0).subList(0, 3));
        assertEquals("descending", last.get("sortDirection"));
    }

    private static List<Object> replacements(List<AuResponse> responses) {
        // The replaceWith responses carry the new component as their first raw value.
        return responses.stream().filter(r -> r.getCommand().equals("replaceWith")).map(r -> r.getRawData()[0]).toList();
    }

    @Test
    void selectionByActionByCallAndByTheModel() {
        final TableModel model = table();
        final IBiglistboxController<String[], String[], String, String> ctrl = IBiglistboxController.of(box().build(), model);
        final IBiglistbox built = ctrl.build();
        // A client selection sends nothing back but updates both the controller and the model.
        assertEquals(List.of(), request(() -> act(built, "onSelect", "{\"rowIndex\":3}")));
        assertEquals(3, ctrl.getSelectedIndex());
        assertEquals(Set.<String[]>of(model.getElementAt(3)), model.getSelection());

        assertEquals(5, sent(request(() -> ctrl.setSelectedIndex(5)), "selectedIndex"));
        assertTrue(model.isSelected(model.getElementAt(5)));
        // Selecting through the model alone is also pushed as selectedIndex 8.
        assertEquals(8, sent(request(() -> model.setSelection(List.<String[]>of(model.getElementAt(8)))), "selectedIndex"));
        // -1 clears the selection in the model as well.
        assertEquals(-1, sent(request(() -> ctrl.setSelectedIndex(-1)), "selectedIndex"));
        assertTrue(model.isSelectionEmpty());
    }

    @Test
    void modelsRefused() {
        final MatrixModel<?, ?, ?, ?> unselectable = (MatrixModel<?, ?, ?, ?>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MatrixModel.class}, (proxy, method, args) -> null);
        assertThrows(UiException.class, () -> IBiglistboxController.of(box().build(), unselectable));
        // 13 frozen columns exceed the table's 12 and are refused with a message starting
        // "FrozenCols".
        final UiException past = assertThrows(UiException.class, () -> IBiglistboxController.of(box().setFrozenCols(13).build(), table()));
        assertTrue(past.getMessage().startsWith("FrozenCols"));
    }

    @Test
    void cameraStartsOnceUntilItsStateSaysRecording() {
        final ICameraController ctrl = ICameraController.of(new ICamera.Builder().build());
        final ICamera built = ctrl.build();
        // With no id set, the builder still yields a non-empty one.
        assertFalse(built.getId().isEmpty());
        final List<AuResponse> started = request(ctrl::start);
        assertEquals("invoke " + built.getId() + " [\"start\"]", started.get(0).toString());
        assertEquals(1, started.size());

        request(() -> act(built, "onStateChange", "{\"state\":1}"));
        assertEquals(List.of(), request(ctrl::start));
        assertTrue(ctrl.isRecording());
    }

    @Test
    void cameraCommandsIdleInEachState() {
        final ICameraController ctrl = ICameraController.of(new ICamera.Builder().setId("cam").build());
        // Map.of gives no iteration order, which is why the quiet commands go into a TreeSet
        // before the comparison.
        final Map<String, Runnable> commands = Map.of("start", ctrl::start, "start(1)", () -> ctrl.start(1),
                "stop", ctrl::stop, "pause", ctrl::pause, "resume", ctrl::resume, "requestCamera", ctrl::requestCamera,
                "stopStreaming", ctrl::stopStreaming, "snapshot", ctrl::snapshot, "snapshot(1)", () -> ctrl.snapshot(1));
        // Per state 0 to 3, the commands that produce no response: only stop in 0, both starts in
        // 1, pause in 2, resume in 3.
        final List<Set<String>> idle = List.of(Set.of("stop"), Set.of("start", "start(1)"),
                Set.of("pause"), Set.of("resume"));
        for (int state = 0; state < 4; state++) {
            final String data = "{\"state\":" + state + "}";
            request(() -> act(ctrl.build(), "onStateChange", data));
            final Set<String> quiet = new TreeSet<>();
            commands.forEach((name, command) -> {
                if (request(command).isEmpty())
                    quiet.add(name);
            });
            assertEquals(new TreeSet<>(idle.get(state)), quiet, "state " + state);
            // The flags are checked after every command has run and still follow the last
            // onStateChange: stopped in 0, paused in 2, recording in 1 and 3.
            assertEquals(List.of(state == 0, state == 2, state % 2 == 1),
                    List.of(ctrl.isStopped(), ctrl.isPaused(), ctrl.isRecording()));
        }
    }
}
