/*
 * Builds a two-row header template from the parsed form and turns a filled sheet back into per-row
 * records. buildFields and makeMergeSheetData walk the same fields in the same order, default
 * columns, then main fields, then each non-forbidden subtable, so cells can be matched to keys by
 * position. readExcelInMap checks the header labels, drops both header rows and maps each row to
 * those keys. excelToRecord then runs field handlers, groups keys by "@" into main and subtable
 * parts, and rebuilds "#" address parts. It then optionally checks and converts each value,
 * yielding either an error text or JSON records. The forbidden types, defHeaders and needCheck are
 * shared by all of these steps.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import com.alibaba.fastjson.JSONObject;
import com.jaldevo.form.tool.EformTool;
import com.jaldevo.form.tool.parse.FormComponents;
import com.jaldevo.form.tool.parse.ParseField;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * excel导入器
 *
 */
@Data
@Accessors(chain = true)
public class Importer {

    /**
     * 禁止输入字段类型
     */
    public List<String> forbidden = new ArrayList<>(Arrays.asList(FormComponents.LINK.getKey(),
        FormComponents.ALERT.getKey(), FormComponents.DIVIDER.getKey(), FormComponents.DIVIDERS.getKey(), FormComponents.TEXT.getKey(),
        FormComponents.FILEUPLOAD.getKey(),FormComponents.IMGUPLOAD.getKey(), FormComponents.BLOCK.getKey() , FormComponents.FORM2D.getKey(), FormComponents.TABLE.getKey(), FormComponents.SUBTABLE.getKey()));

    /**
     * 用来对单条记录进行处理及校验的类
     */
    protected EformTool tool;

    /**
     * 默认的列
     */
    protected LinkedHashMap<String, String> defHeaders;

    /**
     * 是否进行校验
     */
    protected boolean needCheck;


    /**
     * Only the tool is set here, so defHeaders stays null and needCheck false (no default columns,
     * no checks) until they are set through the generated chained setters.
     */
    public Importer(EformTool tool) {
        this.tool = tool;
    }


    /**
     * Null or empty input is ignored; duplicates are harmless because the list is only used
     * through contains. Returns this so calls can be chained.
     */
    public Importer addForbiddenFieldType(List<String> forbidden){
        if(CollectionUtils.isNotEmpty(forbidden)){
            this.forbidden.addAll(forbidden);
        }
        return this;
    }

    public void exportAndCloseStream(OutputStream out) {
        // Writes the header-only template, with no data rows, named after the form.
        SheetData sheetData = makeMergeSheetData();
        ExcelOuter.writer(out, sheetData, tool.parseForm.getFormName());
    }

    /**
     * excel字段表头与字段key对应
     * @return
     */
    protected LinkedHashMap<String, String> buildFields() {
        // Key order here must equal the column order of makeMergeSheetData, because readExcelInMap
        // pairs cells with keys by position. Example: main field name and subtable items with qty
        // and price give name, qty@items, price@items.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (MapUtils.isNotEmpty(defHeaders)) {
            map.putAll(defHeaders);
        }
        map.putAll(makeHeaders(tool.parseForm.getLabels()));
        for (ParseField table : tool.parseForm.getTables().values()) {
            // 如果是禁止导出的类型 则不整理
            if (forbidden.contains(table.getType())) {
                continue;
            }
            // 子表单字段key以 字段key@子表单key 表示
            Map<String, String> tableHeaders = makeHeaders(table.getTable_labels());
            tableHeaders.forEach((k,v) -> {
                // excelToRecord later splits this at the last "@" to recover the subtable key and
                // the field key.
                map.put(k + "@" + table.getKey(), v);
            });
        }
        return map;
    }

    /**
     * 读取excel 将所有字段变为一个map
     */
    protected List<Map<String, String>> readExcelInMap(InputStream stream) {
        // The header flag is true, and read() returns every row, header rows included.
        ExcelReader reader = ExcelUtil.getReader(stream, true);
        List<List<Object>> readAll = reader.read();
        reader.close();
        // An empty sheet is rejected before any header lookup.
        if(CollectionUtils.isEmpty(readAll)){
            throw new RuntimeException("模版格式不正确");
        }
        // 此时excel表头字段与key的map 字段与我们初始化生成的应该一致
        LinkedHashMap<String, String> headers = buildFields();
        //  key List  按顺序组装好了
        List<String> keys = new ArrayList<>(headers.keySet());
        // Any key containing "@" means a subtable: its name is on the first header row and its
        // columns on the second. Main columns span both header rows.
        boolean hasTable = keys.stream().anyMatch(s -> s.contains("@"));
        // 校验表头
        try {
            // 如果有子表单 第二行为真正的标题行 否则为第一行
            List<Object> realHeader = hasTable ? readAll.get(1) : readAll.get(0);
            // 获取真正的标题 子标题为空 用主标题补齐
            for (int i = 0; i < realHeader.size(); i++) {
                // Blank cells in the second row sit under main columns that span both rows, so the
                // label is taken from row 0. Example: row 0 [姓名, 明细, ""] and row 1 ["", 数量, 单价]
                // give [姓名, 数量, 单价].
                if(ObjectUtil.isEmpty(realHeader.get(i))){
                    realHeader.set(i, readAll.get(0).get(i));
                }
            }
            // 一定要包含在内 否则导出内容与导入模版不一致
            if(!(realHeader.containsAll(headers.values()) && headers.values().containsAll(realHeader))){
                // The comparison works like a set in both directions, so column order and repeated
                // labels are not checked, only that the same labels appear.
                throw new RuntimeException("模版格式不正确");
            }
        }catch (Exception e){
            // Any failure, such as get(1) on a sheet with a single row, is reported with the same
            // message.
            throw new RuntimeException("模版格式不正确");
        }
        // 移除标题行
        readAll.remove(0);
        readAll.remove(0);
        // 将 excel 输出成对象转为 map 与 key对应
        List<Map<String, String>> res = readAll.stream().map(row -> {
            Map<String, String> record = new LinkedHashMap<>();
            // Bounded by both sizes: a short row yields fewer keys and cells past the known
            // columns are ignored. Null cells become "" and deleteWhitespace strips inner spaces
            // too, so "张 三" becomes "张三".
            for (int j = 0; j < keys.size() && j < row.size(); j++) {
                record.put(keys.get(j), row.get(j) == null ? "" : StringUtils.deleteWhitespace(row.get(j).toString()));
            }
            return record;
        }).collect(Collectors.toList());
        return res;
    }

    /**
     * 读取excel
     */
    public List<ImportParseData> readExcel(InputStream stream) {
        List<ImportParseData> res = new ArrayList<>();
        List<Map<String, String>> excelData = readExcelInMap(stream);
        for (int i = 0; i < excelData.size(); i++) {
            ImportParseData data = excelToRecord(excelData.get(i));
            // num is the 1-based position among data rows, so the first row under the headers gets
            // 1.
            data.setNum(i + 1);
            res.add(data);
        }
        return res;
    }
    /**
     * 将Excel中一行记录转换为记录对象
     */
    protected ImportParseData excelToRecord(Map<String,String> map) {
        ImportParseData data = new ImportParseData();

        // 字段处理
        map.forEach((k, v) -> {
            if (tool.importFieldHandlers.containsKey(k)) {
                // Replacing the value of an existing key does not change the structure of the
                // LinkedHashMap, so doing it inside forEach does not disturb the iteration. A null
                // handler result is stored as "".
                map.put(k, ObjectUtil.defaultIfNull(tool.importFieldHandlers.get(k).apply(v), "").toString());
            }
        });
        // ext keeps the whole row after the handlers, default columns included, even when the row
        // later fails checks.
        data.setExt(map);
        if (MapUtils.isEmpty(map)) {
            // An empty row leaves both records and error unset.
            return data;
        }
        //  将字段及值 按类型分类到每一个表单上
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            // 跳过 忽略的表头字段
            if (defHeaders != null && defHeaders.containsKey(k)) {
                // Default columns are kept only in ext and never reach the converted records.
                return;
            }
            // 判断是否是子表
            if (k.contains("@")) {
                // Example: "qty@items" goes to table items as field qty. Main fields are collected
                // under the empty key "".
                String parentKey = StringUtils.substringAfterLast(k, "@");
                String fieldKey = StringUtils.substringBeforeLast(k, "@");
                Map<String, String> record = tables.computeIfAbsent(parentKey, s -> new LinkedHashMap<>());
                record.put(fieldKey, v);
            } else {
                Map<String, String> record = tables.computeIfAbsent("", s -> new LinkedHashMap<>());
                record.put(k, v);
            }
        });
        JSONObject jo = new JSONObject();
        StringBuilder error = new StringBuilder();
        // 主表与字表
        tables.forEach((tableKey, fieldMap) -> {
            // 当前字段表对应的字段定义
            LinkedHashMap<String, ParseField> fields = StringUtils.isBlank(tableKey) ? tool.parseForm.getLabels() : Optional.ofNullable(tool.parseForm.getLabels().get(tableKey)).map(ParseField::getTable_labels).orElse(null);
            // A subtable's definitions are looked up by its key in the main labels map; when none
            // is found the whole group is dropped without an error.
            if(fields == null){
                return;
            }
            // 每一行的唯一key value 对
            Map<String,Object> record = new LinkedHashMap<>();
            // 每一列的字段及值
            fieldMap.forEach((fieldName,value) -> {
                // 可能是特殊字段 如地址
                if (fieldName.contains("#")) {
                    // Example: "addr#city" gives field addr and part city. All parts of one field
                    // share one map under record, and these values skip checking and conversion,
                    // so empty ones are stored as well.
                    String fieldKey = StringUtils.substringBeforeLast(fieldName, "#");
                    String optionKey = StringUtils.substringAfterLast(fieldName, "#");
                    HashMap<String, Object> fm = (HashMap)record.computeIfAbsent(fieldKey, s -> new HashMap<>());
                    ParseField field = fields.get(fieldKey);
                    // Region parts other than address are stored as {key: "", value}, while
                    // address and DISTPICKER parts stay plain strings. A field of any other type
                    // keeps an empty map.
                    if (FormComponents.region.getKey().equals(field.getType())) {
                        if ("address".equals(optionKey)) {
                            fm.put(optionKey, value);
                        } else {
                            Map<String,String> temp = new HashMap<>();
                            temp.put("key", "");
                            temp.put("value", value);
                            fm.put(optionKey, temp);
                        }
                    } else if (FormComponents.DISTPICKER.getKey().equals(field.getType())) {
                        fm.put(optionKey, value);
                    }
                }else{
                    try{
                        ParseField field = fields.get(fieldName);
                        if(field == null){
                            // 字段可能已经更换，不过仍按照文本处理
                            field = ParseField.inputField(fieldName, fieldName);
                        }
                        // Empty cells are skipped, so the field is absent from the output rather
                        // than stored blank.
                        if(!ObjectUtil.isEmpty(value)){
                            if(needCheck){
                                // 如果需要校验则进行校验，转换前校验
                                FieldChecker.checkBeforeConvert(value, field);
                            }
                            Object converted = FieldConverter.parse(value, field);
                            if(needCheck){
                                // 如果需要校验则进行校验, 转换后校验
                                FieldChecker.checkAfterConvert(converted, field);
                            }
                            // 转换好后 将字段key及值存到集合中
                            if(converted != null){
                                // A null conversion result is left out of the record.
                                record.put(fieldName, converted);
                            }
                        }
                    }catch (CheckException e){
                        // 捕获到异常 则拼接异常信息
                        if(error.length() > 0){
                            // Messages from every failing field of the row are joined by commas,
                            // so all problems are reported together. Exceptions other than
                            // CheckException propagate to the caller.
                            error.append(",");
                        }
                        error.append(e.getMessage());
                    }
                }
            });
            if(StringUtils.isBlank(tableKey)){
                // Main fields are flattened onto the top level of the JSON.
                jo.putAll(record);
            }else{
                // One sheet row carries at most one subtable row, so each subtable becomes a
                // one-element list under its key.
                jo.put(tableKey, Arrays.asList(record));
            }
        });
        if(error.length() > 0){
            // Exactly one of error and records is set, never both.
            data.setError(error.toString());
        }else{
            data.setRecords(jo.toJSONString());
        }
        return data;
    }

    /**
     * 合并表头数据构造
     */
    protected SheetData makeMergeSheetData() {
        // headers becomes sheet row 0 and headers2 row 1; main columns get a blank in headers2 and
        // subtables are padded in headers so the two rows line up.
        SheetData main = new SheetData();
        // 添加默认header 此处不添加序号列数据
        if (MapUtils.isNotEmpty(defHeaders)) {
            main.headers.addAll(defHeaders.values());
        }
        // 主表单列
        main.headers.addAll(makeHeaders(tool.parseForm.getLabels()).values());
        // 合并主表单表头
        for (int i = 0; i < main.headers.size(); i++) {
            // Each main column is merged over rows 0–1. Example: three main fields fill columns
            // 0–2 with blanks beneath.
            MergeData m = new MergeData(0, 1, i, i, main.headers.get(i), true);
            main.merges.add(m);
            main.headers2.add("");
        }
        // 子表单列
        for (ParseField table : tool.parseForm.getTables().values()) {
            // 如果是禁止导出的类型 则不整理
            if (forbidden.contains(table.getType())) {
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
                // start is the column of the table name just added. Example: three main columns
                // and a two-column subtable put the name at column 3 and merge row 0 over columns
                // 3–4.
                MergeData m = new MergeData(0, 0, start, start + size - 1, table.getName(), true);
                main.merges.add(m);
                // 第二个标题占用列补空白单元格
                IntStream.range(1,size).forEach(i->{
                    // Blanks in row 0 keep headers as long as headers2; a single-column subtable
                    // needs no merge and no padding.
                    main.headers.add("");
                });
            }
        }
        return main;
    }
    /**
     * 获取表头 不包括子表
     */
    protected Map<String, String> makeHeaders(LinkedHashMap<String, ParseField> fields) {
        Map<String, String> headers = new LinkedHashMap<>();
        fields.values().forEach(item -> {
            // Table fields get their columns from their own table_labels, so they are skipped
            // here.
            if (item.isTable() || forbidden.contains(item.getType())) {
                return;
            }
            if (FormComponents.region.getKey().equals(item.getType())) {
                Map<String, String> sub = new LinkedHashMap<>();
                // Cases fall through, so the configured level adds itself and every coarser level.
                // Example: "area" adds area, city and province, and "street" adds the "#town"
                // column. Any other value adds no columns.
                switch (item.getTown()) {
                    case "address":
                        sub.put(item.getKey() + "#address", item.getName() + "(详细地址)");
                    case "street":
                        sub.put(item.getKey() + "#town", item.getName() + "(乡镇街道)");
                    case "area":
                        sub.put(item.getKey() + "#area", item.getName() + "(区)");
                    case "city":
                        sub.put(item.getKey() + "#city", item.getName() + "(市)");
                    case "province":
                        sub.put(item.getKey() + "#province", item.getName() + "(省)");
                    default:
                        break;
                }
                List<String> levels = Arrays.asList("province", "city", "area", "town", "address");
                // Fall-through inserts fine to coarse, so the parts are re-sorted by their
                // position in levels to read province first.
                headers.putAll(MapUtil.sort(sub, Comparator.comparingInt(s -> levels.indexOf(StringUtils.substringAfterLast(s, "#")))));
            } else if (FormComponents.DISTPICKER.getKey().equals(item.getType())) {
                // Always three fixed columns; the county suffix is what excelToRecord later
                // receives as the part key.
                headers.put(item.getKey() + "#province", item.getName() + "(省)");
                headers.put(item.getKey() + "#city", item.getName() + "(市)");
                headers.put(item.getKey() + "#county", item.getName() + "(区)");
            } else {
                // Any other field maps its key to its display name as one column.
                headers.put(item.getKey(), item.getName());
            }
        });
        return headers;
    }


}
