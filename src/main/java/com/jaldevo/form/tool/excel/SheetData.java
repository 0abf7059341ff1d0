/*
 * Holds one sheet's header rows, data rows and cell merges, filled by the exporters.
 */
package com.jaldevo.form.tool.excel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SheetData{
    List<String> headers = new ArrayList<>();
    List<String> headers2 = new ArrayList<>();
    List<List<String>> data = new ArrayList<>();
    List<MergeData> merges = new ArrayList<>();
}
