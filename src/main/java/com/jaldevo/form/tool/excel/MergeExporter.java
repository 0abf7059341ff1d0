/*
 * Exports the form records as one sheet with the same two-row header layout as the import template
 * plus a leading 序号 column. Each record fills as many sheet rows as its largest subtable needs.
 * Its main cells are copied to every one of those rows and merged vertically. Subtables with
 * several entries use one row per entry, while those with at most one entry are stretched over all
 * rows. Headers and data come from the same ordered walk over the tables, so columns line up.
 */
package com.jaldevo.form.tool.excel;

import com.jaldevo.form.tool.EformTool;
import com.jaldevo.form.tool.parse.ParseField;
import com.jaldevo.form.tool.parse.ParseFieldRecord;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * excel多表头合并导出器
 *
 */
public class MergeExporter extends BaseExporter {

    public MergeExporter(EformTool tool) {
        super(tool);
    }


    @Override
    public void exportAndCloseStream(OutputStream out) {
        // With no records the list becomes empty, so only the header rows are written.
        if(CollectionUtils.isEmpty(list)){
            list = Collections.emptyList();
        }
        SheetData sheetData = makeMergeSheetData();
        ExcelOuter.writer(out, sheetData, tool.parseForm.getFormName());
    }

    /**
     * 合并表头数据构造
     */
    protected SheetData makeMergeSheetData() {
        SheetData main = new SheetData();
        // 添加默认header 此处不添加序号列数据
        LinkedHashMap<String, String> mainHeaders = new LinkedHashMap<>();
        if (MapUtils.isNotEmpty(defHeaders)) {
            defHeaders.forEach((k,v) -> {
                // Default keys are brought to one form starting with tool.prefix; these keys are
                // what exportValue is later given for each record.
                String key = k.startsWith(tool.prefix) ? k : tool.prefix + k;
                mainHeaders.put(key, v);
            });
        }
        // Records are converted once up front; each map is keyed by field key and by subtable key.
        List<Map<String, ParseFieldRecord>> records = exportConvert(list);

        // 主表单列
        mainHeaders.putAll(makeHeaders(tool.parseForm.getLabels()));
        // 添加序号列
        main.headers.add("序号");
        main.headers.addAll(mainHeaders.values());
        // 合并主表单表头
        for (int i = 0; i < main.headers.size(); i++) {
            MergeData m = new MergeData(0, 1, i, i, main.headers.get(i), true);
            main.merges.add(m);
            main.headers2.add("");
        }
        // 子表单列
        for (ParseField table : tool.parseForm.getTables().values()) {
            // 如果是禁止导出的类型 则不整理
            if (excludeType.contains(table.getType())) {
                // Tables excluded here are also skipped in the data loop, keeping data columns
                // under their headers.
                continue;
            }
            // 获取子表单 所有列
            Map<String, String> tableHeaders = makeHeaders(table.getTable_labels());
            // 表头
            main.headers.add(table.getName());
            // 表头的表头
            main.headers2.addAll(tableHeaders.values());
            int size = tableHeaders.values().size();
            // 表头不超过1列则不需要合并
            if (size > 1) {
                int start = main.headers.size() - 1;
                // Same layout as the template: the name sits at start and row 0 is merged across
                // the subtable's columns.
                MergeData m = new MergeData(0, 0, start, start + size - 1, table.getName(), true);
                main.merges.add(m);
                // 第二个标题占用列补空白单元格
                IntStream.range(1,size).forEach(i->{
                    main.headers.add("");
                });
            }
        }
        // 按顺序导出数据并根据数据大小合并列
        AtomicInteger mainOrder = new AtomicInteger(0);
        // Sheet rows 0 and 1 hold the headers, so data starts at row 2; index counts sheet rows
        // while main.data counts data rows only.
        int index = 2;
        for (Map<String, ParseFieldRecord> row : records) {
            // 当前行数据起始下标
            int startDataIndex = main.data.size();
            // 主表单数据导出  !!!!注意下标从0开始
            List<String> rowData = mainHeaders.keySet().stream().map(f->exportValue(f,row)).collect(Collectors.toList());
            // 插入序号
            rowData.add(0, mainOrder.incrementAndGet() + "");
            // 获取子表单最多数据条数 !!!!注意下标从1开始
            int total = row.values().stream().map(n -> n.getValues().size()).max(Integer::compareTo).map(n->n==0?1:n).get();
            // 如果数据条数大于1则需要合并
            if (total > 1) {
                for (int i = 0; i < rowData.size(); i++) {
                    // Every main cell, 序号 included, is merged from index to index + total - 1.
                    MergeData m = new MergeData(index, index + total-1, i, i, rowData.get(i), false);
                    main.merges.add(m);
                }
            }
            // 当前行开始的实际行数
            int startRowIndex = index;
            // 计算下一个行起始位置
            index+=total;
            // 每行均添加主表数据
            for (int i = 0; i < total; i++) {
                // A fresh copy per row is needed because subtable cells are appended to each row
                // separately.
                main.data.add(new ArrayList<>(rowData));
            }
            // 对每个子表整理数据
            tool.parseForm.getTables().values().forEach(currentTable -> {
                // 如果是禁止导出的类型 则不整理
                if (excludeType.contains(currentTable.getType())) {
                    return;
                }
                Map<String, String> subHeaders = makeHeaders(currentTable.getTable_labels());
                // Tables are visited in the same order and with the same exclusions as in the
                // header loop.
                List<LinkedHashMap<String, ParseFieldRecord>> row_table = row.get(currentTable.getKey()).getValues();
                // 将每一行数据填充
                for (int j = 0; j < total; j++) {
                    // 当前行数据序号 = 当前行开始下标 + j
                    List<String> targetRow = main.data.get(startDataIndex + j);
                    // 没有数据则填充空数据
                    if (row_table.size() > j){
                        LinkedHashMap<String, ParseFieldRecord> rowRecord = row_table.get(j);
                        subHeaders.keySet().forEach(headerKey -> targetRow.add(exportValue(headerKey, rowRecord)));
                    }else{
                        // Missing entries are padded with blanks so every row gets the same number
                        // of columns.
                        subHeaders.keySet().forEach(headerKey -> targetRow.add(""));
                    }
                }
                // 将子表单数据合并跨行
                if (row_table.size() <= 1 && total > 1) {
                    // 获取第一个数据的起始列下标值
                    List<String> firstRowData = main.data.get(startDataIndex);
                    // 根据起始列下标进行列合并
                    int startColIndex = firstRowData.size() - subHeaders.size();
                    // This table's cells were just appended, so they are the last
                    // subHeaders.size() columns. Example: a row of 7 cells with 2 subtable columns
                    // gives columns 5 and 6.
                    IntStream.range(startColIndex, startColIndex + subHeaders.size()).forEach(col->{
                        // A subtable with zero or one entry is merged down all rows of the record,
                        // like the main cells.
                        MergeData m = new MergeData(startRowIndex, startRowIndex + total-1, col, col, firstRowData.get(col), false);
                        main.merges.add(m);
                    });
                }
            });
        }
        return main;
    }
}
