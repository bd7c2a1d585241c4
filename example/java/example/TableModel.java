/*
 * Keeps a head row and its own copy of the data rows, and answers the matrix model's queries by
 * index with exactly one head row. The selection holds row arrays in insertion order; since arrays
 * compare by identity, only the arrays this model hands out will match. setSelection and sort send
 * the change notifications, each firing one ListDataEvent to a snapshot of the listeners. read
 * builds a model by splitting each CSV line on commas, with no quoting.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zkmax.zul.MatrixComparatorProvider;
import org.zkoss.zkmax.zul.MatrixModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.Sortable;

/**
 * A user's matrix model over a table of text (one head row, rows of cells): selectable and
 * sortable, it tells its listeners when its selection or its order changes.
 */
public class TableModel implements MatrixModel<String[], String[], String, String>, Selectable<String[]>,
        Sortable<String[]> {
    private final String[] _head;
    private final List<String[]> _rows;
    /**
     * A hash set of arrays uses identity, so a row with equal cells but a different array is not
     * selected.
     */
    private final Set<String[]> _selection = new LinkedHashSet<>();
    private final List<ListDataListener> _listeners = new ArrayList<>();
    /**
     * The last comparator passed to sort, or null before any sort. _ascending is the flag given
     * with it, not derived from the comparator.
     */
    private Comparator<String[]> _sorting;
    private boolean _ascending;

    public TableModel(String[] head, List<String[]> rows) {
        _head = head;
        // Copied so sort reorders this model's list, not the caller's.
        _rows = new ArrayList<>(rows);
    }

    /** Reads a table from a CSV file: the first line is the head, the others are the rows. */
    public static TableModel read(Path file) throws IOException {
        final List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank())
                lines.add(line.split(","));
        // An empty file throws IndexOutOfBoundsException, and a file with only a head line gives
        // zero rows.
        return new TableModel(lines.get(0), lines.subList(1, lines.size()));
    }

    /** Compares rows by the cells of one column. */
    public record ByColumn(int column, boolean ascending) implements Comparator<String[]> {
        public int compare(String[] a, String[] b) {
            // Cells compare as text, so "10" sorts before "9".
            final int c = a[column].compareTo(b[column]);
            return ascending ? c : -c;
        }
    }

    /** The comparators by column, in either direction. */
    public enum Order implements MatrixComparatorProvider<String[]> {
        ASCENDING, DESCENDING;

        public Comparator<String[]> getColumnComparator(int column) {
            // ByColumn is a record, so comparators for the same column and direction are equal;
            // getSortDirection relies on this.
            return new ByColumn(column, this == ASCENDING);
        }
    }

    public String[] getElementAt(int index) {
        return _rows.get(index);
    }

    public int getSize() {
        return _rows.size();
    }

    public int getColumnSize() {
        return _head.length;
    }

    public int getHeadSize() {
        return 1;
    }

    /**
     * There is one head row, so rowIndex is ignored.
     */
    public String[] getHeadAt(int rowIndex) {
        return _head;
    }

    public String getCellAt(String[] row, int columnIndex) {
        return row[columnIndex];
    }

    public String getHeaderAt(String[] head, int columnIndex) {
        return head[columnIndex];
    }

    public void addListDataListener(ListDataListener listener) {
        _listeners.add(listener);
    }

    public void removeListDataListener(ListDataListener listener) {
        _listeners.remove(listener);
    }

    public Set<String[]> getSelection() {
        return Collections.unmodifiableSet(_selection);
    }

    public void setSelection(Collection<? extends String[]> selection) {
        // The sets are compared, so a selection in a different order or with duplicates of the
        // current rows fires nothing.
        if (!_selection.equals(new LinkedHashSet<>(selection))) {
            _selection.clear();
            _selection.addAll(selection);
            fire(ListDataEvent.SELECTION_CHANGED);
        }
    }

    public boolean isSelected(Object row) {
        return _selection.contains(row);
    }

    public boolean isSelectionEmpty() {
        return _selection.isEmpty();
    }

    public void clearSelection() {
        // Fires only if something was selected.
        setSelection(Collections.emptySet());
    }

    public void sort(Comparator<String[]> cmpr, boolean ascending) {
        // List.sort is stable, so rows with equal cells keep their previous order. The direction
        // comes from the comparator; ascending is only recorded.
        _rows.sort(cmpr);
        _sorting = cmpr;
        _ascending = ascending;
        fire(ListDataEvent.STRUCTURE_CHANGED);
    }

    public String getSortDirection(Comparator<String[]> cmpr) {
        // Any comparator other than the last one used gives "natural". For example, after sort(new
        // ByColumn(2, true), true), an equal ByColumn(2, true) gives "ascending".
        return !cmpr.equals(_sorting) ? "natural" : _ascending ? "ascending" : "descending";
    }

    private void fire(int type) {
        // A snapshot, so a listener may remove itself in onChange without breaking the loop.
        for (ListDataListener listener : new ArrayList<>(_listeners))
            listener.onChange(new ListDataEvent(this, type));
    }
}
