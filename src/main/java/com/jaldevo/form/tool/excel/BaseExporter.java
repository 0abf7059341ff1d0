/*
 * Builds Excel sheet data from a list of stored form rows and writes it to a stream. exportConvert
 * turns each row into a map of prefixed plain columns plus the parsed form fields. makeHeaders
 * expands field definitions into ordered column keys and titles. makeSheetData combines the
 * caller's headers with those titles to fill one main sheet and one sheet per sub-table, and
 * exportAndCloseStream passes the result to ExcelOuter.writer. The prefix and the id and record
 * column names all come from the shared EformTool.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.jaldevo.form.tool.EformTool;
import com.jaldevo.form.tool.parse.FormComponents;
import com.jaldevo.form.tool.parse.ParseField;
import com.jaldevo.form.tool.parse.ParseFieldRecord;
import com.jaldevo.form.tool.parse.ParseFormRecord;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors, and chained setters return this, which lets callers write
 * setList(...).setDefHeaders(...) before exporting.
 */
@Data
@Accessors(chain = true)
public class BaseExporter {
  protected EformTool tool;
  /**
   * 主表字段顺序和映射
   */
  protected LinkedHashMap<String, String> defHeaders;
  /**
   * 子表字段顺序和映射
   */
  protected LinkedHashMap<String, String> defSubHeaders;
  protected List list;
  /**
   * 禁止组装指定类型子表数据
   */
  protected List<String> excludeType = Collections.emptyList();


  public BaseExporter(EformTool tool) {
    this.tool = tool;
  }

  public void exportAndCloseStream(OutputStream out) {
    // A null or empty list becomes an empty list, so the export still writes a main sheet with
    // only its header row.
    if (CollectionUtils.isEmpty(list)) {
      list = Collections.emptyList();
    }
    LinkedHashMap<String, SheetData> excel = makeSheetData();
    ExcelOuter.writer(out, excel);
  }


  //取生成表格头和数据体
  protected LinkedHashMap<String, SheetData> makeSheetData() {

    // Sheets are kept in insertion order by name: the main sheet first, then one per sub-table.
    LinkedHashMap<String, SheetData> excel = new LinkedHashMap<>();
    //主表头部顺序要根据给定规则重新组装
    LinkedHashMap<String, String> main_headers = new LinkedHashMap<>();
    if (MapUtils.isNotEmpty(defHeaders)) {
      defHeaders.forEach((k, v) -> {
        // Caller keys are normalised like handler keys, so "name" becomes "M_name" and matches the
        // keys built in exportConvert.
        String key = k.startsWith(tool.prefix) ? k : tool.prefix + k;
        main_headers.put(key, v);
      });
    }
    //子表头部顺序要根据给定规则重新组装
    LinkedHashMap<String, String> sub_headers = new LinkedHashMap<>();
    if (MapUtils.isNotEmpty(defSubHeaders)) {
      defSubHeaders.forEach((k, v) -> {
        String key = k.startsWith(tool.prefix) ? k : tool.prefix + k;
        sub_headers.put(key, v);
      });
    }

    List<Map<String, ParseFieldRecord>> records = exportConvert(list);

    //主表数据-data数据级需要加上序号
    SheetData main = new SheetData();
    excel.put(tool.getParseForm().getFormName(), main);
    // Caller headers come first and form field headers are appended; a form key equal to a caller
    // key keeps the caller's position but takes the form's title.
    main_headers.putAll(makeHeaders(tool.getParseForm().getLabels()));
    main.headers.add("序号");
    main.headers.addAll(main_headers.values());
    AtomicInteger main_order = new AtomicInteger(0);
    // Each row is built in header-key order and then gets its 1-based number at index 0, matching
    // the 序号 header.
    main.data.addAll(records.stream().map(item -> {
      List<String> rowData = main_headers.keySet().stream().map(f -> exportValue(f, item)).collect(Collectors.toList());
      //加入主表序号
      rowData.add(0, (main_order.incrementAndGet()) + "");
      return rowData;
    }).collect(Collectors.toList()));

    tool.getParseForm().getTables().values().forEach(table -> {
      if (excludeType.contains(table.getType())) {
        return;
      }
      SheetData table_sheet = new SheetData();

      // Slashes are removed from the table name, and a taken name gets a counter: a second table
      // named "Items" becomes "Items1" and a third "Items2", as does a table named like the form.
      String base_name = table.getName().replace("/", "");
      String sheet_name = base_name;
      //子表表名称要避免重复
      int index = 1;
      while (excel.containsKey(sheet_name)) {
        sheet_name = base_name + (index++);
      }
      excel.put(sheet_name, table_sheet);
      //子表头部=主表头部+子表头部
      LinkedHashMap<String, String> tableHeaders = new LinkedHashMap<>();
      // Sub-table columns are the prefixed main columns from sub_headers followed by the
      // sub-table's own fields.
      tableHeaders.putAll(sub_headers);
      tableHeaders.putAll(makeHeaders(table.getTable_labels()));
      table_sheet.headers.add("序号");
      table_sheet.headers.addAll(tableHeaders.values());
      AtomicInteger table_main_order = new AtomicInteger(0);
      records.forEach(sheetRecord -> {
        //子表数据存储格式是数组，需要挨个拆解出来
        List<LinkedHashMap<String, ParseFieldRecord>> row_table = sheetRecord.get(table.getKey()).getValues();
        AtomicInteger table_order = new AtomicInteger(0);
        // Counted for every main record, even one with no sub rows, so the number before the dot
        // matches that record's number on the main sheet.
        int record_order = table_main_order.incrementAndGet();
        row_table.forEach(row_record -> {
          List<String> row = new ArrayList<>();
          //子表cols里的主表字段
          sub_headers.keySet().forEach(subKey -> row.add(exportValue(subKey, sheetRecord)));
          //子表cols里的子表字段
          tableHeaders.keySet().forEach(headerKey -> {
            // Prefixed keys are the main columns already added from sub_headers, so they are
            // skipped here.
            if (headerKey.startsWith(tool.prefix)) {
              return;
            }
            row.add(exportValue(headerKey, row_record));
          });
          //加入子表序号,子表序号的“.”拼接主表的 :主表序号 父级数据
          row.add(0, record_order + "." + (table_order.incrementAndGet()));
          table_sheet.data.add(row);
        });
      });

    });
    return excel;
  }

  //ps:这里要注意拆分取值的情况，其他的都好说
  protected String exportValue(String field_key, Map<String, ParseFieldRecord> record) {
    String value = "";
    //把地址、行政区分拆的情况单独处理一下
    if (field_key.contains("#")) {
      // A key such as "area#1" picks one space-separated part of that field's value: "A B C" with
      // index 1 gives "B", and an index past the last part leaves the cell empty.
      String[] parts = field_key.split("#");
      String[] values = record.get(parts[0]).getValue().split(" ");
      if (values.length > Integer.valueOf(parts[1])) {
        value = values[Integer.valueOf(parts[1])];
      }
    } else {
      // A key absent from the record yields an empty cell.
      value = record.get(field_key) == null ? "" : record.get(field_key).getValue();
    }
    return value;
  }

  //转换EFROM表单字段顺序
  protected Map<String, String> makeHeaders(LinkedHashMap<String, ParseField> fields) {
    Map<String, String> headers = new LinkedHashMap<>();
    fields.values().forEach(item -> {
      //子表字段的头信息处理，单独处理。
      if (item.isTable() || FormComponents.noNeedExport(item.getType())) {
        return;
      }
      if (excludeType.contains(item.getType())) {
        return;
      }
      //地址、行政区要按 省、市、县区 拆分
      if (FormComponents.region.getKey().equals(item.getType())) {
        Map<String, String> sub = new LinkedHashMap<>();
        // The cases have no break, so a deeper level also adds every shallower one: "area" adds
        // #2, #1 and #0, which MapUtil.sort then orders by key so the province comes first; an
        // unknown level adds nothing.
        switch (item.getTown()) {
          case "address": //5层级
            sub.put(item.getKey() + "#4", item.getName() + "(详细地址)");
          case "street": //4层级
            sub.put(item.getKey() + "#3", item.getName() + "(乡镇街道)");
          case "area": //3层级
            sub.put(item.getKey() + "#2", item.getName() + "(区)");
          case "city": //2层级
            sub.put(item.getKey() + "#1", item.getName() + "(市)");
          case "province": //1层级
            sub.put(item.getKey() + "#0", item.getName() + "(省)");
        }
        headers.putAll(MapUtil.sort(sub));
      } else if (FormComponents.DISTPICKER.getKey().equals(item.getType())) {
        // This picker always produces three columns: province, city and district.
        headers.put(item.getKey() + "#0", item.getName() + "(省)");
        headers.put(item.getKey() + "#1", item.getName() + "(市)");
        headers.put(item.getKey() + "#2", item.getName() + "(区)");
      } else {
        headers.put(item.getKey(), item.getName());
      }

    });
    return headers;
  }


  //转换数据显示格式
  protected List<Map<String, ParseFieldRecord>> exportConvert(List list) {
    //空内容直接返回不处理
    if(CollectionUtils.isEmpty(list)){
      return Collections.emptyList();
    }
    List<Map<String, ParseFieldRecord>> res = new ArrayList<>();
    list.forEach(item -> {

      Map<String, ParseFieldRecord> recordMap = new HashMap<>();
      // Unlike EformTool.parseRecord, a blank id or record here is thrown directly, without being
      // rewrapped.
      Map<String, String> map = JSON.parseObject(JSON.toJSONString(item), new TypeReference<Map<String, String>>() {
      });
      String id = map.get(tool.id_field);
      if (StringUtils.isBlank(id)) {
        throw new RuntimeException("解析表单数据报错：字段" + tool.id_field + " 为空");
      }
      String recordJson = map.get(tool.record_field);
      if (StringUtils.isBlank(recordJson)) {
        throw new RuntimeException("解析表单数据报错：字段" + tool.record_field + " 为空");
      }
      //内存模型-字段都加上标识
      map.forEach((k, v) -> {

        if (tool.record_field.equals(k)) {
          return;
        }
        String new_k = tool.prefix + k;
        String new_v;
        if (tool.exportFieldHandlers.containsKey(new_k)) {
          // A handler's result is turned into text with toString, and a null column becomes an
          // empty string, so every cell holds a non-null value.
          new_v = v != null ? tool.exportFieldHandlers.get(new_k).apply(v).toString() : "";
        } else {
          new_v = v != null ? v : "";
        }
        recordMap.put(new_k, new ParseFieldRecord(new_k, new_v));
      });
      ParseFormRecord desRecord = new ParseFormRecord(id, recordJson, tool);
      // Parsed form fields are added last, so they replace any plain column that has the same key.
      recordMap.putAll(desRecord.getValues());
      res.add(recordMap);
    });
    return res;
  }




}
