/* Stand-in for the extended edition's MatrixModel: rows of cells under heads of headers. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.ListModel;

public interface MatrixModel<Row, Head, Cell, Header> extends ListModel<Row> {
    int getColumnSize();

    int getHeadSize();

    Head getHeadAt(int rowIndex);

    Cell getCellAt(Row rowData, int columnIndex);

    Header getHeaderAt(Head headData, int columnIndex);
}
