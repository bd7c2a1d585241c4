/*
 * An immutable biglistbox description is assembled through a mutable Builder. Build copies the
 * builder's aux-info map and action list and wraps the copies as unmodifiable, so a builder reused
 * after build cannot change an instance it already made. Builder.from loads every field of an
 * existing description, so a changed copy can be derived from it. The preload size starts at 50;
 * the other ints start at 0, and the id and comparators start at null.
 */
package org.zkoss.zephyrex.zpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zephyr.util.ActionHandler;
import org.zkoss.zephyr.zpr.IComponent;
import org.zkoss.zkmax.zul.MatrixComparatorProvider;

/**
 * An immutable description of a biglistbox widget: its visible rows and columns, frozen columns,
 * preload size, sort comparators and the extra information (data windows, sizes, selection) that
 * its controller fills in, built with {@link Builder}.
 */
public class IBiglistbox implements IComponent {
    private final String _id;
    private final int _cols, _rows, _frozenCols, _preloadSize;
    private final MatrixComparatorProvider _sortAscending, _sortDescending;
    private final Map<String, Object> _auxInfo;
    private final List<ActionHandler> _actions;

    private IBiglistbox(Builder builder) {
        _id = builder._id;
        _cols = builder._cols;
        _rows = builder._rows;
        _frozenCols = builder._frozenCols;
        _preloadSize = builder._preloadSize;
        _sortAscending = builder._sortAscending;
        _sortDescending = builder._sortDescending;
        // The copy is taken before wrapping, so later puts on the builder's map stay out of this
        // instance; the values themselves are the same objects, not copies.
        _auxInfo = Collections.unmodifiableMap(new LinkedHashMap<>(builder._auxInfo));
        _actions = Collections.unmodifiableList(new ArrayList<>(builder._actions));
    }

    public String getId() {
        return _id;
    }

    public int getCols() {
        return _cols;
    }

    public int getRows() {
        return _rows;
    }

    public int getFrozenCols() {
        return _frozenCols;
    }

    public int getPreloadSize() {
        return _preloadSize;
    }

    public MatrixComparatorProvider getSortAscending() {
        return _sortAscending;
    }

    public MatrixComparatorProvider getSortDescending() {
        return _sortDescending;
    }

    public Map<String, Object> getAuxInfo() {
        return _auxInfo;
    }

    public List<ActionHandler> getActions() {
        return _actions;
    }

    /**
     * Builds a biglistbox description, from scratch or from another one.
     */
    public static class Builder {
        private String _id;
        /**
         * The preload size is 50 unless setPreloadSize or from sets it; cols, rows and frozen
         * columns start at 0.
         */
        private int _cols, _rows, _frozenCols, _preloadSize = 50;
        private MatrixComparatorProvider _sortAscending, _sortDescending;
        /**
         * This is not final because setAuxInfo and from each replace it with a fresh copy rather
         * than filling it.
         */
        private Map<String, Object> _auxInfo = new LinkedHashMap<>();
        /**
         * This is final and only ever grows: both from and addActions append to it and never clear
         * it.
         */
        private final List<ActionHandler> _actions = new ArrayList<>();

        /**
         * Every scalar field and the aux info are overwritten, but actions are appended. For
         * example, a builder holding action a, given from(box with action b), ends with [a, b].
         */
        public Builder from(IBiglistbox box) {
            _id = box._id;
            _cols = box._cols;
            _rows = box._rows;
            _frozenCols = box._frozenCols;
            _preloadSize = box._preloadSize;
            _sortAscending = box._sortAscending;
            _sortDescending = box._sortDescending;
            // Copied because the box's own map is unmodifiable, and later setAuxInfo or builder
            // edits must not touch it.
            _auxInfo = new LinkedHashMap<>(box._auxInfo);
            _actions.addAll(box._actions);
            return this;
        }

        public Builder setId(String id) {
            _id = id;
            return this;
        }

        public Builder setCols(int cols) {
            _cols = cols;
            return this;
        }

        public Builder setRows(int rows) {
            _rows = rows;
            return this;
        }

        public Builder setFrozenCols(int frozenCols) {
            _frozenCols = frozenCols;
            return this;
        }

        public Builder setPreloadSize(int preloadSize) {
            _preloadSize = preloadSize;
            return this;
        }

        public Builder setSortAscending(MatrixComparatorProvider sortAscending) {
            _sortAscending = sortAscending;
            return this;
        }

        public Builder setSortDescending(MatrixComparatorProvider sortDescending) {
            _sortDescending = sortDescending;
            return this;
        }

        /**
         * The whole map is replaced, so entries set earlier are dropped; copying it means later
         * edits to the caller's map do not reach the builder.
         */
        public Builder setAuxInfo(Map<String, Object> auxInfo) {
            _auxInfo = new LinkedHashMap<>(auxInfo);
            return this;
        }

        /**
         * Actions are appended in the order given, and duplicates are kept; a call with no
         * arguments changes nothing.
         */
        public Builder addActions(ActionHandler... actions) {
            _actions.addAll(Arrays.asList(actions));
            return this;
        }

        /**
         * This can be called more than once; each call gives an independent instance from the
         * builder's current state.
         */
        public IBiglistbox build() {
            return new IBiglistbox(this);
        }
    }
}
