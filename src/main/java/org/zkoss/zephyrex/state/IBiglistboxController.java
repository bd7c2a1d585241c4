/*
 * Keeps a big-listbox component in step with a MatrixModel: the controller builds an IBiglistbox,
 * renders a scrollable window of cells and headers to strings, and pushes them to the client.
 * Client actions for select, sort, scroll and resize arrive through the action handlers and update
 * cursor fields (_currentX, _currentY, _cols, _rows, _frozenCols). syncModel0 then recomputes the
 * loaded window from those fields. A ListDataListener on the model clamps the cursor, marks the
 * model dirty and posts one onInitRender per execution, which rebuilds the component. smartUpdate
 * sends values to the client only after build() has run, but it always stores them in _auxInfo.
 */
package org.zkoss.zephyrex.state;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.zkoss.lang.Strings;
import org.zkoss.zephyr.action.data.RequestData;
import org.zkoss.zephyr.action.data.SortData;
import org.zkoss.zephyr.annotation.Action;
import org.zkoss.zephyr.function.CheckedConsumer2;
import org.zkoss.zephyr.function.CheckedFunction2;
import org.zkoss.zephyr.ui.Locator;
import org.zkoss.zephyr.ui.UiAgent;
import org.zkoss.zephyr.ui.UiAgentCtrl;
import org.zkoss.zephyr.util.ActionHandler;
import org.zkoss.zephyr.util.Oid;
import org.zkoss.zephyrex.zpr.IBiglistbox;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.ext.Scope;
import org.zkoss.zkmax.zul.MatrixComparatorProvider;
import org.zkoss.zkmax.zul.MatrixModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.Sortable;

/**
 * The generic parameters follow MatrixModel, and the model must also implement Selectable; sorting
 * is used only when it also implements Sortable.
 */
public class IBiglistboxController<Row, Head, Cell, Header> implements
        ItemController<Object, MatrixModel<Row, Head, Cell, Header>, IBiglistbox, String> {

    // Special onInitLater posted
    private static final String ATTR_ON_INIT_RENDER_POSTED = "org.zkoss.zkmax.zul.Biglistbox.onInitLaterPosted";

    /**
     * Null until setModel receives a model; every sync and selection method checks for this first.
     */
    private MatrixModel<Row, Head, Cell, Header> _model;
    private CheckedFunction2<Object, Integer, String> _renderer;
    private IBiglistbox _owner;
    private final Locator _locator;
    /**
     * True once build() has produced a component, and set back to false when the model or renderer
     * changes; smartUpdate and clear look at it to decide whether the client must be told.
     */
    private boolean _isBuilt = false;
    /**
     * Client-side properties cached as they change, handed to the IBiglistbox on each build so a
     * rebuilt component starts from the latest values.
     */
    private final Map<String, Object> _auxInfo;
    private ListDataListener _dataListener;
    private int _preloadsz = 50;
    /**
     * Index of the selected row, or -1 for none.
     */
    private int _jsel = -1;
    /**
     * Scroll cursor as reported by the client: x is the leftmost scrolled column, y is the top
     * row.
     */
    private int _currentX = 0, _currentY = 0;
    /**
     * Offsets of the cursor inside the loaded window (cursor minus window start); 54 and 55 are
     * filled by syncModel0.
     */
    private int _deltaX = 0, _deltaY = 0;
    /**
     * Width and height of the loaded window (window end minus window start).
     */
    private int _deltaX1 = 0, _deltaY1 = 0;
    /**
     * Column last sorted through onSort, or -1 before any sort; it is also used to read back the
     * sort direction.
     */
    private int _sortingColumnIndex = -1;
    /**
     * Visible column count, frozen column count and visible row count; the constructor reads them
     * from the owner and the adjust actions later overwrite them.
     */
    private int _frozenCols, _cols, _rows;

    // handle store temp data
    private String[][] _tmpRowData; //store rowData
    /**
     * Header strings for the scrollable columns, indexed [headRow][col]; the two Fx arrays hold
     * the same kinds of data for the frozen-area columns starting at column 0.
     */
    private String[][] _tmpColData; //store colData
    private String[][] _tmpRowDataFx; //store RowDataFx
    private String[][] _tmpColDataFx; //store ColDataFx

    /**
     * Bit flags for the type argument of syncModel0; they can be OR-ed together, and ALL is their
     * union (1+2+16+32 = 51).
     */
    private static final int COLUMN = 1;
    private static final int ROW = 2;
    private static final int FROZEN_COLUMN = 16;//2^4
    private static final int FROZEN_ROW = 32;//2^5
    private static final int ALL = 51; //2^0+2^1+2^4+2^5

    /**
     * Used when no renderer was set; it turns each value into a string with String.valueOf, so a
     * null becomes "null".
     */
    private static CheckedFunction2<Object, Integer, String> DEFAULT_RENDERER = (value, index) -> String.valueOf(value);

    /**
     * _cols, _rows and _frozenCols are read before setModel because setModel checks _frozenCols
     * against the model's column count.
     */
    private IBiglistboxController(IBiglistbox owner, MatrixModel<Row, Head, Cell, Header> model,
                                  CheckedFunction2<Object, Integer, String> renderer) {
        Objects.requireNonNull(owner);

        final IBiglistbox.Builder builder = new IBiglistbox.Builder().from(owner);

        // The owner gets a generated id when it has none, so _locator and the per-execution
        // onInitRender key both have an id to use.
        if (Strings.isEmpty(owner.getId())) {
            builder.setId(Oid.generate(owner));
        } else {
            builder.setId(owner.getId());
        }
        _cols = owner.getCols();
        _rows = owner.getRows();
        _frozenCols = owner.getFrozenCols();
        // Copied into a LinkedHashMap so this controller can change it without touching the
        // owner's map.
        _auxInfo = new LinkedHashMap<>(owner.getAuxInfo());
        // The rebuilt owner carries handlers bound to this instance, so client actions call
        // methods on this controller.
        _owner = builder.addActions(getActions()).build();
        _locator = Locator.of(_owner);

        setRenderer(renderer);
        setModel(model);
    }

    private ActionHandler[] getActions() {
        return new ActionHandler[]{
                ActionHandler.of(this::doSelect),
                ActionHandler.of(this::doSort),
                ActionHandler.of(this::doScrollY),
                ActionHandler.of(this::doScrollX),
                ActionHandler.of(this::doAdjustRows),
                ActionHandler.of(this::doAdjustCols),
                ActionHandler.of(this::doAdjustFrozenCols)
        };
    }

    @Action(type = "onSelect")
    private void doSelect(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        // The cast fails if the client sends no rowIndex.
        final int index = (Integer) data.get("rowIndex");
        // A repeated or negative index is ignored. _jsel is recorded before the model selection is
        // set so that, if the model reports the change back, doSelectionChanged finds the row
        // already matches.
        if (_jsel != index && index >= 0) {
            _jsel = index;
            getSelectableModel().setSelection(Arrays.asList(_model.getElementAt(index)));
        }
    }

    /**
     * Brings _jsel in line with the model after a SELECTION_CHANGED event by choosing the first
     * selected row in model order.
     */
    private void doSelectionChanged() {
        final Selectable<Object> smodel = getSelectableModel();
        if (smodel == null)
            return;

        // An empty selection clears _jsel only when one was set, which avoids a needless client
        // update.
        if (smodel.isSelectionEmpty()) {
            if (_jsel >= 0) {
                setSelectedIndex(-1);
            }
            return;
        }

        //Since it is called when 'select' is called, set _jsel
        if (_jsel >= 0 && smodel.isSelected(_model.getElementAt(_jsel)))
            return;

        // Walks the whole model, so the cost grows with its size; only the first selected row
        // counts.
        final int sz = _model.getSize();
        for (int i = 0; i < sz; ++i) {
            if (smodel.isSelected(_model.getElementAt(i))) {
                if (i != _jsel) {
                    setSelectedIndex(i);
                }
                return;
            }
        }
        // Rows are marked selected, but none is found among the model's elements.
        setSelectedIndex(-1);
    }

    /**
     * The column index and direction come from the client; the index is kept so updateModelInfo
     * can read the direction back later.
     */
    @Action(type = "onSort")
    public void doSort(SortData sortData) {
        _sortingColumnIndex = sortData.getReferenceIndex();
        sort(sortData.isAscending(), _sortingColumnIndex);
    }

    private void sort(boolean ascending, int columnIndex) {
        // With no comparator provider for the requested direction, sorting is skipped silently.
        final MatrixComparatorProvider cmpr = ascending ? _owner.getSortAscending() : _owner.getSortDescending();
        if (cmpr == null)
            return;

        final Sortable model = getSortableModel();
        if (model != null)
            model.sort(cmpr.getColumnComparator(columnIndex), ascending);
    }


    @Action(type = "onScrollY")
    private void doScrollY(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        // Missing x or y values default to 0; nothing is resynced unless the client asks for a
        // reload.
        final boolean reload = AuRequests.getBoolean(data, "reload");
        _currentY = AuRequests.getInt(data, "y", 0);
        _currentX = AuRequests.getInt(data, "x", 0);
        if (reload) {
            // When the cursor is past the visible column count of a component with frozen columns,
            // FROZEN_COLUMN is added to the flags.
            if (_frozenCols > 0 && _currentX > _cols) {
                syncModel0(FROZEN_COLUMN | ROW);//consider the frozen column
            } else {
                syncModel0(ROW);
            }

            //clean temp data
            cleanTempData();
        }
    }

    /**
     * Same as doScrollY, but the reload also includes COLUMN, and x and y are read by direct cast.
     */
    @Action(type = "onScrollX")
    private void doScrollX(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        final boolean reload = AuRequests.getBoolean(data, "reload");
        _currentY = (Integer) data.get("y");
        _currentX = (Integer) data.get("x");
        if (reload) {
            if (_frozenCols > 0 && _currentX > _cols) {
                syncModel0(FROZEN_COLUMN | ROW | COLUMN);//consider the frozen column
            } else {
                syncModel0(ROW | COLUMN);
            }

            //clean temp data
            cleanTempData();
        }
    }

    @Action(type = "onAdjustRows")
    private void doAdjustRows(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        _rows = AuRequests.getInt(data, "", 0);
    }

    @Action(type = "onAdjustCols")
    private void doAdjustCols(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        _cols = AuRequests.getInt(data, "", 0);
    }

    /**
     * When the frozen count changes, the cursor moves with it only if it sat right at the old
     * frozen boundary. For example, frozen 3 to 1 with _currentX 3 gives diff 2, 3-2 = 1, so
     * _currentX becomes 1; frozen 1 to 3 with _currentX 1 gives 3 = 1+2, so _currentX becomes 3.
     */
    @Action(type = "onAdjustFrozenCols")
    private void doAdjustFrozenCols(RequestData requestData) {
        final Map<String, Object> data = requestData.getData();
        int frozenCols = (int) data.get("");
        if (frozenCols < _frozenCols) {
            int diff = _frozenCols - frozenCols;
            if (_currentX - diff == frozenCols) {
                _currentX -= diff;
            }
        } else {
            int diff = frozenCols - _frozenCols;
            if (frozenCols == _currentX + diff) {
                _currentX += diff;
            }
        }

        _frozenCols = frozenCols;
    }


    /**
     * A non-null model must be Selectable and must have at least _frozenCols columns, or a
     * UiException is thrown. Passing the same model again does nothing.
     */
    @Override
    public void setModel(MatrixModel<Row, Head, Cell, Header> model) {
        if (model != null) {
            if (!(model instanceof Selectable)) {
                throw new UiException(model.getClass() + " must implement " + Selectable.class);
            }

            if (_frozenCols > model.getColumnSize()) {
                throw new UiException("FrozenCols cannot be greater than model's getColumnSize()");
            }
            // The listener moves from the old model to the new one, and the cursor is reset so the
            // new model is shown from the top left.
            if (_model != model) {
                if (_model != null) {
                    _model.removeListDataListener(_dataListener);
                    resetInfos();
                }

                _model = model;

                //new _model
                initDataListener();
                // Marks the component as not built, so later smartUpdates only fill _auxInfo until
                // build() runs again.
                _isBuilt = false;
            }
        } else if (_model != null) {
            // Clearing the model detaches the listener and empties the rendered children if the
            // component had been built.
            _model.removeListDataListener(_dataListener);
            _model = null;
            clear();
            _isBuilt = false;
        }

    }

    @Override
    public MatrixModel<Row, Head, Cell, Header> getModel() {
        return _model;
    }

    /**
     * Pushes the selected index, sizes, window offsets and the four cell arrays produced by
     * syncModel0; the array messages carry the window start position first.
     */
    private void updateModelInfo(int type) {
        //update selectedIndex
        _auxInfo.put("selectedIndex", _jsel); //update selectedIndex

        //update rowSize & colSize
        _auxInfo.put("rowSize", _model != null ? _model.getSize() : 0);
        _auxInfo.put("colSize", _model != null ? _model.getColumnSize() : 0);

        //update initial position, which is not left of the frozen columns
        if (_frozenCols != 0 && _currentX < _frozenCols) {
            // Moves the cursor out of the frozen area. For example, with frozen 3, _currentX 0 and
            // preload 50: the cursor becomes 3, initCols is 0 because 3 ≤ 50, and _deltaX is 3.
            _currentX = _frozenCols;
            int initCols = _currentX > _preloadsz ? _currentX - _preloadsz : 0;
            _deltaX = _currentX - initCols;
            _auxInfo.put("_currentX", _currentX);
            _auxInfo.put("_deltaX", _deltaX);
        }

        //update delta
        this.smartUpdate("_deltaX1", _deltaX1);
        this.smartUpdate("_deltaY1", _deltaY1);

        //update cells data
        this.smartUpdate("rowDataFx", new Object[]{0, _currentY, _tmpRowDataFx});//[initCols, initRows, rowData]
        this.smartUpdate("colDataFx", new Object[]{0, _tmpColDataFx}); //[initCols, colData]
        this.smartUpdate("rowData", new Object[]{_currentX, _currentY, _tmpRowData});//[initCols, initRows, rowData]
        this.smartUpdate("colData", new Object[]{_currentX, _tmpColData}); //[initCols, colData]

        //update sort
        final Sortable sm = getSortableModel();
        // The descending comparator for the sorted column is checked first, then the ascending
        // one; sortDirection is stored only when one of them gives a direction other than natural.
        if (sm != null) {
            String direction = "natural";
            MatrixComparatorProvider sortDsc = _owner.getSortDescending();
            MatrixComparatorProvider sortAsc = _owner.getSortAscending();

            if (sortDsc != null) {
                direction = sm.getSortDirection(sortDsc.getColumnComparator(_sortingColumnIndex));
            }
            if ("natural".equals(direction) && sortAsc != null) {
                direction = sm.getSortDirection(sortAsc.getColumnComparator(_sortingColumnIndex));
            }
            if (!"natural".equals(direction)) {
                _auxInfo.put("sortDirection", direction);
            }
        }
    }

    private void resetInfos() {
        _currentX = 0;
        _currentY = 0;
    }

    @SuppressWarnings("unchecked")
    private void initDataListener() {
        // Created once and reused, so the same listener instance is moved between models in
        // setModel.
        if (_dataListener == null) {
            _dataListener = event -> {
                switch (event.getType()) {
                    // A contents change rerenders the current window in place and then drops the
                    // cached arrays.
                    case ListDataEvent.CONTENTS_CHANGED: {
                        smartUpdate("dirtyModel", true);//FULL;
                        syncModel();
                        //meaning _renderer need to re rendered;
                        cleanTempData();
                        return;
                    }

                    // Inserts, removes and structural changes clamp a cursor that now lies past
                    // the model's end. For example, colSize 40, _currentX 60, _cols 10 and frozen
                    // 2 give _currentX = 40 - 8 = 32. These cases fall through to
                    // postOnInitRender.
                    case ListDataEvent.INTERVAL_ADDED://insert
                    case ListDataEvent.INTERVAL_REMOVED://delete
                    case ListDataEvent.STRUCTURE_CHANGED: {
                        // limit cursor and delta position
                        int colSize = _model.getColumnSize();
                        int rowSize = _model.getSize();
                        if (colSize < _currentX) {
                            _currentX = colSize - (_cols - _frozenCols);
                            smartUpdate("currentX", _currentX);
                        }
                        if (rowSize < _currentY) {
                            _currentY = rowSize - _rows;
                            smartUpdate("currentY", _currentY);
                        }
                        smartUpdate("dirtyModel", true);
                        break;
                    }

                    // Selection changes only update _jsel and do not rebuild.
                    case ListDataEvent.SELECTION_CHANGED: {
                        doSelectionChanged();
                        return;
                    }

                    case 6:
                        return;
                }
                // re-render once per execution
                postOnInitRender();
            };
        }

        _model.addListDataListener(_dataListener);
    }

    /**
     * Posts a single onInitRender event per execution to rebuild the component.
     */
    private void postOnInitRender() {
        final Execution current = Executions.getCurrent();
        // The key includes the owner id, so each biglistbox gets at most one onInitRender per
        // execution, however many model events arrive.
        final String key = ATTR_ON_INIT_RENDER_POSTED + _owner.getId();
        if (current.getAttribute(key) != null) return;

        current.setAttribute(key, Boolean.TRUE);

        // The listener removes the key before rebuilding, so a later execution can post again, and
        // it replaces the component at _locator with a fresh build().
        final Component component = _locator.toComponent((CheckedConsumer2<Event, Scope> & Serializable) (event, scope) -> {
            if ("onInitRender".equals(event.getName())) {
                current.removeAttribute(key);
                UiAgent.getCurrent().replaceWith(_locator, build());
            }
        });
        // post onInitRender event
        Events.postEvent("onInitRender", component, null);
    }


    public static <Row, Head, Cell, Header> IBiglistboxController<Row, Head, Cell, Header> of(IBiglistbox owner, MatrixModel<Row, Head, Cell, Header> model) {
        return new IBiglistboxController<>(owner, model, DEFAULT_RENDERER);
    }

    public static <Row, Head, Cell, Header> IBiglistboxController<Row, Head, Cell, Header> of(IBiglistbox owner, MatrixModel<Row, Head, Cell, Header> model, CheckedFunction2<Object, Integer, String> renderer) {
        return new IBiglistboxController<>(owner, model, renderer);
    }

    /**
     * Builds from the current _owner and syncs all data first, so the new component receives the
     * freshly filled _auxInfo.
     */
    private IBiglistbox doInitRender() {
        final IBiglistbox.Builder biglistboxBuilder = new IBiglistbox.Builder().from(_owner);
        syncModel();

        return biglistboxBuilder.setAuxInfo(_auxInfo).build();
    }

    private void syncModel() {
        syncModel0(ALL);
    }

    /**
     * A null renderer set through setRenderer falls back to DEFAULT_RENDERER.
     */
    private CheckedFunction2<Object, Integer, String> getRealRenderer() {
        CheckedFunction2<Object, Integer, String> renderer = getRenderer();
        if (renderer != null) return renderer;
        return DEFAULT_RENDERER;
    }

    private void cleanTempData() {
        _tmpRowDataFx = _tmpColDataFx = _tmpRowData = _tmpColData = null;
    }

    /**
     * Computes the loaded window as the cursor ± preload, clamped to the model, then renders it.
     * For example, preload 50, cursor x 120, 10 visible columns, 2 frozen and 150 columns give
     * initCols 70 and endCols min(120+8+50, 150) = 150, so _deltaX is 50 and _deltaX1 is 80.
     */
    private void syncModel0(final int type) {
        if (_model != null) {
            final int maxColSize = _model.getColumnSize();
            final int preloadsz = _owner.getPreloadSize();
            // The cursor is clamped into [0, column count] before the window is derived from it.
            final int currentX = Math.max(0, Math.min(_currentX, maxColSize));
            int initCols = currentX > preloadsz ? currentX - preloadsz : 0;
            int endCols = currentX + (_cols - _frozenCols) + preloadsz;

            if (endCols > maxColSize) {
                endCols = maxColSize;
            }
            // Keeps the window width from going negative, which could otherwise happen when the
            // model shrank below the preload start.
            if (endCols < initCols) {
                endCols = initCols;
            }

            final int maxRowSize = _model.getSize();
            final int currentY = Math.max(0, Math.min(_currentY, maxRowSize));
            final int initRows = currentY > preloadsz ? currentY - preloadsz : 0;
            int endRows = currentY + _rows + preloadsz;
            if (endRows > maxRowSize) {
                endRows = maxRowSize;
            }
            if (endRows < initRows) {
                endRows = initRows;
            }

            _deltaX = currentX - initCols;
            _deltaY = currentY - initRows;
            _deltaX1 = endCols - initCols;
            _deltaY1 = endRows - initRows;

            //[initCols, initRows, rowData]
            if ((type & ALL) != 0) {
                // The width of the frozen-area arrays is _cols when the window starts past the
                // frozen columns, else _frozenCols, capped at the model's column count.
                final int fxCols = Math.max(0, Math.min(initCols > _frozenCols ? _cols : _frozenCols, maxColSize));
                _tmpRowDataFx = syncRowData(0, fxCols, initRows, endRows);
                _tmpColDataFx = syncColData(0, fxCols); //[initCols, colData]
            }

            //[initCols, colData]
            if ((type & ALL) != 0)
                _tmpColData = syncColData(initCols, endCols);

            //[initCols, initRows, rowData]
            if ((type & ALL) != 0)
                _tmpRowData = syncRowData(initCols, endCols, initRows, endRows);

            // Runs even when no flag matched, so sizes, selection and window offsets are always
            // pushed after a sync.
            updateModelInfo(type);
        }
    }

    /**
     * Returns a [headSize][endCols-initCols] array of rendered header text; any failure in the
     * model or renderer is rethrown wrapped by UiException.Aide.
     */
    private String[][] syncColData(int initCols, int endCols) {
        String[][] tmpColData;
        int colSize = endCols - initCols, headSize = _model.getHeadSize();
        tmpColData = new String[headSize][colSize];
        try {
            CheckedFunction2<Object, Integer, String> realRenderer = getRealRenderer();
            for (int rowIndex = 0; rowIndex < headSize; rowIndex++) {
                final Head value = _model.getHeadAt(rowIndex);
                // col indexes the result array, while colIndex is the model column passed to the
                // model and the renderer.
                for (int col = 0, colIndex = initCols; colIndex < endCols; col++, colIndex++) {
                    tmpColData[rowIndex][col] =
                            realRenderer.apply(Objects.toString(_model.getHeaderAt(value, colIndex)), colIndex);
                }
            }
        } catch (Throwable e) {
            throw UiException.Aide.wrap(e);
        }
        return tmpColData;
    }

    /**
     * Returns a [endRows-initRows][endCols-initCols] array of rendered cells, and also recomputes
     * _jsel.
     */
    private String[][] syncRowData(int initCols, int endCols, int initRows, int endRows) {
        String[][] tmpRowData;
        int colSize = endCols - initCols, rowSize = endRows - initRows;
        tmpRowData = new String[rowSize][colSize];
        try {
            Selectable<Object> smodel = getSelectableModel();
            // _jsel is reset and then set only if a selected row lies inside the loaded window, so
            // a selection outside the window leaves it at -1.
            _jsel = -1;
            CheckedFunction2<Object, Integer, String> realRenderer = getRealRenderer();
            for (int row = 0, rowIndex = initRows; rowIndex < endRows; row++, rowIndex++) {
                final Row value = _model.getElementAt(rowIndex);
                for (int col = 0, colIndex = initCols; colIndex < endCols; col++, colIndex++) {
                    // The first selected row found in row order wins; the check is repeated for
                    // each cell, but only the first match is kept.
                    if ((_jsel < 0) && smodel.isSelected(value)) { //get the first one
                        _jsel = rowIndex;
                    }
                    tmpRowData[row][col] =
                            realRenderer.apply(_model.getCellAt(value, colIndex), colIndex);
                }
            }
        } catch (Throwable e) {
            throw UiException.Aide.wrap(e);
        }
        return tmpRowData;
    }



    /**
     * Changing the renderer marks the component as not built; the new renderer takes effect at the
     * next sync.
     */
    @Override
    public void setRenderer(final CheckedFunction2<Object, Integer, String> renderer) {
        if (_renderer != renderer) {
            this._renderer = renderer;
            this._isBuilt = false;
        }
    }

    @Override
    public CheckedFunction2<Object, Integer, String> getRenderer() {
        return _renderer;
    }

    /**
     * On a first build _isBuilt is still false, so smartUpdates during the sync only fill
     * _auxInfo, which doInitRender then hands to the new component.
     */
    @Override
    public IBiglistbox build() {
        final IBiglistbox iBiglistbox = doInitRender();
        _isBuilt = true;
        return iBiglistbox;
    }

    /**
     * Asks the UI agent to replace the component's children, passing none; it does nothing before
     * the first build.
     */
    @Override
    public void clear() {
        if (_isBuilt) {
            UiAgent.getCurrent().replaceChildren(_locator);
        }
    }

    /**
     * An unchecked cast that setModel's Selectable check makes valid for any non-null model.
     */
    private Selectable<Object> getSelectableModel() {
        return (Selectable) _model;
    }

    private Sortable getSortableModel() {
        return _model instanceof Sortable ? (Sortable) _model : null;
    }

    public int getSelectedIndex() {
        return _jsel;
    }

    public Object getSelectedObject() {
        return _model != null && _jsel > -1 ? _model.getElementAt(_jsel) : null;
    }

    /**
     * Values below -1 clamp to -1, and -1 clears the model selection. The model is changed before
     * _jsel, so a SELECTION_CHANGED event arriving in between runs doSelectionChanged against the
     * old _jsel.
     */
    public void setSelectedIndex(int jsel) {
        if (jsel < -1)
            jsel = -1;

        if (jsel != _jsel) {
            if (_model != null) {
                if (jsel < 0)
                    getSelectableModel().clearSelection();
                else
                    getSelectableModel().setSelection(Arrays.asList(_model.getElementAt(jsel)));
            }
            _jsel = jsel;
            smartUpdate("selectedIndex", _jsel);
        }
    }

    /**
     * Compares by identity and sets only the model selection; _jsel changes only if the model's
     * listener reports SELECTION_CHANGED.
     */
    public void setSelectedObject(final Object item) {
        if (_model != null && getSelectedObject() != item) {
            getSelectableModel().setSelection(Collections.singleton(item));
        }
    }


    /**
     * The value is always cached in _auxInfo so a later build includes it, and it is sent to the
     * client only when the component is built.
     */
    private void smartUpdate(String key, Object value) {
        if (_isBuilt) {
            UiAgentCtrl.smartUpdate(_locator, key, value);
        }
        _auxInfo.put(key, value);
    }
}
