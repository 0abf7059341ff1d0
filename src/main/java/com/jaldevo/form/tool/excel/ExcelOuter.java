/*
 * Writes one or more sheets of header rows, data rows and merged regions into a single workbook
 * and streams it to the given output. The single-sheet overload wraps its sheet in a one-entry
 * map. The map overload keeps insertion order, so sheets appear in the order they were put. The
 * first sheet creates the writer, and every later sheet reuses it.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.io.IoUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;
import cn.hutool.poi.excel.StyleSet;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ExcelOuter {
    public static void writer(OutputStream out, SheetData sheet, String sheetName) {
        LinkedHashMap<String, SheetData> excel = new LinkedHashMap<>();
        excel.put(sheetName, sheet);
        writer(out, excel);
    }

    public static void writer(OutputStream out, LinkedHashMap<String, SheetData> excel) {
        ExcelWriter writer = null;

        for (Map.Entry<String, SheetData> entry : excel.entrySet()) {
            SheetData sheetData = entry.getValue();
            // The first entry creates the workbook with its sheet name and turns on text wrapping
            // for body and header cells; later entries add or switch to a sheet by name.
            if (writer == null) {
                writer = ExcelUtil.getWriterWithSheet(entry.getKey());
                StyleSet style = writer.getStyleSet();
                style.setWrapText();
                style.getHeadCellStyle().setWrapText(true);
            } else {
                writer.setSheet(entry.getKey());
            }
            // Every header column gets width 30, except column 0 when it is headed 序号, which keeps
            // the default width.
            int i = 0;
            if (CollectionUtils.isNotEmpty(sheetData.headers) && "序号".equals(sheetData.headers.get(0))) {
                i = 1;
            }
            for (; CollectionUtils.isNotEmpty(sheetData.headers) && i < sheetData.headers.size(); i++) {
                writer.setColumnWidth(i, 30);
            }
            if (CollectionUtils.isNotEmpty(sheetData.headers)) {
                writer.writeHeadRow(sheetData.headers);
            }
            if (CollectionUtils.isNotEmpty(sheetData.headers2)) {
                writer.writeHeadRow(sheetData.headers2);
            }
            writer.write(sheetData.data, true);

            // Merges are applied after the rows, using the row and column bounds and the
            // header-style flag carried by each MergeData.
            if (CollectionUtils.isNotEmpty(sheetData.merges)) {
                for (MergeData m : sheetData.merges) {
                    writer.merge(m.firstRow, m.lastRow, m.firstColumn, m.lastColumn, m.content, m.isSetHeaderStyle);
                }
            }
        }


        // With an empty map no writer exists, so nothing is written and out stays open; otherwise
        // this method closes both the writer and out, and callers must not write to out
        // afterwards.
        if (writer != null) {
            writer.flush(out, true);
            // 关闭writer，释放内存
            writer.close();
            // 关闭输出流
            IoUtil.close(out);
        }
    }

}
