package com.jaldevo.form.tool.excel;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MergeData {
    /**
     * A cell range from firstRow to lastRow and firstColumn to lastColumn, all inclusive and
     * counted from 0, filled with content.
     */
    int firstRow;
    int lastRow;
    int firstColumn;
    int lastColumn;
    String content;
    boolean isSetHeaderStyle;
}
