/*
 * Exercises the form tool end to end against one fixed form definition and one full record. The
 * tests read field metadata, turn raw record JSON into display strings per component type, convert
 * rows under a config, and write Excel workbooks that are read back to check sheet names, headers
 * and cells. The static block pins the default zone to UTC so epoch-millisecond dates print as
 * fixed days, and the one test that changes the zone restores UTC in a finally block. The helpers
 * tool, row and write are shared with the import tests.
 */
package com.jaldevo.form.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import com.jaldevo.form.tool.excel.ExcelOuter;
import com.jaldevo.form.tool.excel.SheetData;
import com.jaldevo.form.tool.parse.ParseFormRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class EformToolTest {

  static {
    // Runs once when the class loads, before any test; without it the date assertions would depend
    // on the machine's zone, since 946684800000 ms shows as 2000-01-01 only in UTC.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Eleven top-level fields, one per component kind under test; the text field tip has no entry in
   * formLabels, the table nests two columns, and the dialog nests one field that surfaces as the
   * key dialog1.remark.
   */
  static final String FORM = "{\"list\":["
    + "{\"type\":\"input\",\"name\":\"姓名\",\"model\":\"name\",\"options\":{\"required\":true},\"rules\":[{\"customerType\":\"phone\"}]},"
    + "{\"type\":\"select\",\"name\":\"爱好\",\"model\":\"hobby\",\"options\":{\"multiple\":true,\"options\":[{\"value\":\"读书\"},{\"value\":\"跑步\"}]}},"
    + "{\"type\":\"date\",\"name\":\"生日\",\"model\":\"birthday\",\"options\":{\"format\":\"yyyy-MM-dd\"}},"
    + "{\"type\":\"date\",\"name\":\"时段\",\"model\":\"period\",\"options\":{\"type\":\"datetimerange\",\"format\":\"yyyy-MM-dd HH:mm:ss\"}},"
    + "{\"type\":\"region\",\"name\":\"地址\",\"model\":\"addr\",\"options\":{\"town\":\"address\"}},"
    + "{\"type\":\"switch\",\"name\":\"在职\",\"model\":\"onJob\",\"options\":{}},"
    + "{\"type\":\"fileUpload\",\"name\":\"附件\",\"model\":\"files\",\"options\":{}},"
    + "{\"type\":\"cascader\",\"name\":\"分类\",\"model\":\"cat\",\"options\":{\"multiple\":true}},"
    + "{\"type\":\"text\",\"name\":\"说明\",\"model\":\"tip\",\"options\":{}},"
    + "{\"type\":\"table\",\"name\":\"明细\",\"model\":\"items\",\"options\":{},\"tableColumns\":["
    + "{\"type\":\"input\",\"name\":\"品名\",\"model\":\"item\",\"options\":{}},"
    + "{\"type\":\"distpicker\",\"name\":\"产地\",\"model\":\"origin\",\"options\":{}}]},"
    + "{\"type\":\"dialog\",\"name\":\"弹窗\",\"model\":\"dialog1\",\"options\":{},\"labelList\":["
    + "{\"type\":\"input\",\"name\":\"备注\",\"model\":\"remark\",\"options\":{}}]}"
    + "],\"config\":{}}";

  /**
   * A record matching FORM: dates as epoch milliseconds, a region object with nested value objects
   * and a free address, file sizes given as a decimal and as a numeric string, a cascader as a
   * list of paths, and two table rows of which the second has no origin.
   */
  static final String RECORD = "{\"name\":\"13800138000\",\"hobby\":[\"读书\",\"跑步\"],\"birthday\":946684800000,"
    + "\"period\":[946684800000,946771200000],"
    + "\"addr\":{\"province\":{\"value\":\"广东省\"},\"city\":{\"value\":\"深圳市\"},\"area\":{\"value\":\"南山区\"},"
    + "\"town\":{\"value\":\"粤海街道\"},\"address\":\"科技园 1号\"},"
    + "\"onJob\":true,\"files\":[{\"url\":\"a.png\",\"size\":100.7},{\"url\":\"b.png\",\"size\":\"20\"}],"
    + "\"cat\":[[\"a\",\"b\"],[\"c\"]],"
    + "\"items\":[{\"item\":\"笔\",\"origin\":{\"province\":\"广东省\",\"city\":\"深圳市\",\"county\":\"南山区\"}},{\"item\":\"纸\"}],"
    + "\"dialog1\":{\"remark\":\"急\"}}";

  /**
   * Builds a fresh tool on each call; the name 测试表单 becomes the main sheet name in exports.
   */
  static EformTool tool() {
    return EformTool.build("f1", "测试表单", FORM);
  }

  /**
   * Uses the default column names id and record; convertsRecordUnderConfig shows other names set
   * through Config.
   */
  static Map<String, Object> row(String id, String record) {
    Map<String, Object> row = new HashMap<>();
    row.put("id", id);
    row.put("record", record);
    return row;
  }

  /**
   * Runs an export into an in-memory stream and returns its bytes, so a workbook can be read back
   * with no file.
   */
  static byte[] write(Consumer<ByteArrayOutputStream> export) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    export.accept(out);
    return out.toByteArray();
  }

  /** Every sheet of a workbook by name, each as its rows. */
  static Map<String, List<List<Object>>> read(byte[] excel) {
    // A linked map keeps sheet order, which exportsMainSheetAndSubTableSheets asserts.
    Map<String, List<List<Object>>> sheets = new LinkedHashMap<>();
    List<String> names = ExcelUtil.getReader(new ByteArrayInputStream(excel)).getSheetNames();
    for (String name : names) {
      // Opens a new reader on a fresh stream over the same bytes for each named sheet; read()
      // returns every row, header rows included.
      ExcelReader reader = ExcelUtil.getReader(new ByteArrayInputStream(excel), name);
      sheets.put(name, reader.read());
    }
    return sheets;
  }

  @Test
  void readsFormDefinition() {
    EformTool tool = tool();
    // Key order follows the form list; tip has no key, and the dialog's inner field is keyed as
    // the dialog model, a dot, then the field model.
    assertEquals(Arrays.asList("name", "hobby", "birthday", "period", "addr", "onJob", "files", "cat", "items", "dialog1.remark"),
      Arrays.asList(tool.formLabels().keySet().toArray()));
    assertEquals("备注", tool.simpleFormLabels().get("dialog1.remark"));
    // Type lookups also reach fields inside a dialog, in form order.
    assertEquals(Arrays.asList("name", "dialog1.remark"), tool.getFieldKeyByType("input"));
    assertEquals(2, tool.getFieldByType("date").size());
    // Index 1 is the second date field, period, whose options.type gives its option type.
    assertEquals("datetimerange", tool.getFieldByType("date").get(1).getOptionType());
    assertEquals(Arrays.asList("读书", "跑步"), tool.getOneFieldByType("select").getOptions());
    // Rules come back as their customerType values.
    assertEquals(Collections.singletonList("phone"), tool.getOneFieldByType("input").getRules());
    assertTrue(tool.getOneFieldByType("input").isRequire());
    assertEquals("{item=品名, origin=产地}", tool.getOneFieldByType("table").getSimpleLabels().toString());
    assertTrue(tool.getParseForm().getDialog_labels().containsKey("dialog1"));
    // An absent type gives null rather than an exception.
    assertEquals(null, tool.getOneFieldByType("rate"));
  }

  @Test
  void refusesEmptyOrBadForm() {
    // A form with an empty list fails with the config message, while text that is not JSON fails
    // with the parse message; both are RuntimeException.
    assertEquals("表单配置解析失败",
      assertThrows(RuntimeException.class, () -> EformTool.build("f", "n", "{\"list\":[],\"config\":{}}")).getMessage());
    assertEquals("表单解析失败", assertThrows(RuntimeException.class, () -> EformTool.build("f", "n", "{not json")).getMessage());
  }

  @Test
  void parsesRecordByComponentType() {
    ParseFormRecord record = tool().parseRecord(row("1", RECORD));
    Map<String, String> values = new HashMap<>();
    record.getValues().forEach((k, v) -> values.put(k, v.getValue()));
    assertEquals("13800138000", values.get("name"));
    assertEquals("读书,跑步", values.get("hobby"));
    // Under UTC the epoch value formats with the field's yyyy-MM-dd pattern.
    assertEquals("2000-01-01", values.get("birthday"));
    // A datetimerange joins its two formatted ends with 至.
    assertEquals("2000-01-01 00:00:00 至 2000-01-02 00:00:00", values.get("period"));
    // Region parts are joined by spaces, and the space inside the free address 科技园 1号 is dropped.
    assertEquals("广东省 深圳市 南山区 粤海街道 科技园1号", values.get("addr"));
    assertEquals("是", values.get("onJob"));
    assertEquals("a.png,b.png", values.get("files"));
    // ext holds the sizes summed as a whole number: 100.7 and "20" give 120.
    assertEquals("120", record.getValues().get("files").getExt());
    // Cascader parts join with / inside a path and with a comma between paths.
    assertEquals("a/b,c", values.get("cat"));
    assertEquals("急", values.get("dialog1.remark"));
    assertEquals("广东省 深圳市 南山区", record.getValues().get("items").getValues().get(0).get("origin").getValue());
    // Collects main and dialog fields first, in form order, then the table's input column row by
    // row.
    assertEquals(Arrays.asList("13800138000", "急", "笔", "纸"), record.getAllValuesByType("input"));
    assertEquals("是", record.getOneValueByType("switch"));
    assertEquals(Arrays.asList("笔", "纸"), record.getMainFieldRecordByType("table").getTableValuesByType("input"));
  }

  @Test
  void refusesBlankIdOrRecord() {
    EformTool tool = tool();
    // A blank id, even a single space, is refused, as is an empty record; convert checks the id
    // the same way, here with null.
    assertTrue(assertThrows(RuntimeException.class, () -> tool.parseRecord(row(" ", RECORD))).getMessage().contains("字段id 为空"));
    assertTrue(assertThrows(RuntimeException.class, () -> tool.parseRecord(row("1", ""))).getMessage().contains("字段record 为空"));
    assertTrue(assertThrows(RuntimeException.class, () -> tool.convert(row(null, RECORD))).getMessage().contains("字段id 为空"));
  }

  @Test
  void parsesTableRowsAndDialogFromParseFormAlone() {
    // Built straight from the parsed form, without the tool, table rows still give simple values,
    // and a row with no origin gives an empty string.
    ParseFormRecord record = new ParseFormRecord("1", RECORD, tool().getParseForm());
    assertEquals("[{item=笔, origin=广东省 深圳市 南山区}, {item=纸, origin=}]",
      record.getValues().get("items").getSimpleValues().toString());
    assertEquals("急", record.getValues().get("dialog1.remark").getValue());
  }

  @Test
  void parsesCalendarDateSentInUtc() {
    EformTool tool = EformTool.build("f3", "日历", "{\"list\":[{\"type\":\"dateCalendar\",\"name\":\"日\",\"model\":\"d\",\"options\":{}}]}");
    // Calendar dates arrive as UTC instants; in UTC+8, 16:00 on Jan 1 falls on Jan 2, and the
    // finally block restores UTC so later tests see the zone set by the static block.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    try {
      // picked as 2020-01-02 in UTC+8
      assertEquals("2020年01月02日", tool.parseRecord(row("1", "{\"d\":\"2020-01-01T16:00:00.000Z\"}")).getValues().get("d").getValue());
    } finally {
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void convertsRecordUnderConfig() {
    // Config renames the id and record columns and puts the prefix F_ on the passed-through
    // columns; the record column itself is left out of the result.
    EformTool.Config config = new EformTool.Config();
    config.setPrefix("F_");
    config.setId_field("rid");
    config.setRecord_field("json");
    // The key handler rewrites the title column's value, so 标题 becomes 《标题》.
    config.addFieldKeyHandler("title", v -> "《" + v + "》");
    Map<String, Object> row = new HashMap<>();
    row.put("rid", 7);
    row.put("title", "标题");
    row.put("json", RECORD);
    Map<String, Object> res = tool().config(config).convert(row);
    // The id keeps its type: 7 stays an Integer under the prefixed key.
    assertEquals(7, res.get("F_rid"));
    assertEquals("《标题》", res.get("F_title"));
    assertFalse(res.containsKey("F_json") || res.containsKey("json"));
    // Form fields go under their model keys, without the prefix.
    assertEquals("2000-01-01", res.get("birthday"));
    // A table field becomes a map that holds the header labels and the data rows.
    Map<String, Object> items = (Map<String, Object>) res.get("items");
    assertEquals("{item=品名, origin=产地}", items.get("header").toString());
    assertEquals("[{item=笔, origin=广东省 深圳市 南山区}, {item=纸, origin=}]", items.get("data").toString());
  }

  @Test
  void unpacksDialogValues() {
    // Flattens an object value one level into dot keys, so dialog1 gives dialog1.remark and
    // dialog1.n with number types kept, while a plain value such as dialog2 stays as it is: four
    // keys in all.
    Map<String, Object> res = EformTool.unpackRecord("{\"dialog1\":{\"remark\":\"急\",\"n\":2},\"name\":\"x\",\"dialog2\":\"y\"}");
    assertEquals("急", res.get("dialog1.remark"));
    assertEquals(2, res.get("dialog1.n"));
    assertEquals("x", res.get("name"));
    assertEquals("y", res.get("dialog2"));
    assertEquals(4, res.size());
  }

  @Test
  void extendsComponentTypes() {
    // The handler is registered on the class, before the form that uses star is built; it gets the
    // raw value as o and writes the display text into r.
    EformTool.addTypeHandler("star", (o, f, r, t) -> r.setValue("★" + o));
    EformTool tool = EformTool.build("f2", "扩展", "{\"list\":["
      + "{\"type\":\"star\",\"name\":\"星级\",\"model\":\"s\",\"options\":{}},"
      + "{\"type\":\"input\",\"name\":\"名称\",\"model\":\"n\",\"options\":{}}]}")
      .addSecondTypeConverter("input", String::toUpperCase);
    ParseFormRecord record = tool.parseRecord(row("1", "{\"s\":3,\"n\":\"abc\"}"));
    assertEquals("★3", record.getValues().get("s").getValue());
    assertEquals("ABC", record.getValues().get("n").getValue());
  }

  /**
   * Row number, the extra id column, then form fields in order with region split into five
   * columns; 附件, 说明 and the table 明细 get no column on the main sheet.
   */
  static final List<Object> MAIN_HEADERS = Arrays.asList("序号", "编号", "姓名", "爱好", "生日", "时段",
    "地址(省)", "地址(市)", "地址(区)", "地址(乡镇街道)", "地址(详细地址)", "在职", "分类", "备注");

  @Test
  void exportsMainSheetAndSubTableSheets() {
    EformTool tool = tool();
    LinkedHashMap<String, String> def = new LinkedHashMap<>();
    def.put("id", "编号");
    // The second record has only a name, so only its row number is checked.
    List<Map<String, Object>> list = Arrays.asList(row("7", RECORD), row("8", "{\"name\":\"13900139000\"}"));
    // The same map is passed for both header arguments.
    Map<String, List<List<Object>>> sheets = read(write(out -> tool.exportAndCloseStream(out, list, def, def)));
    // Each table field gets its own sheet, named after the field, placed after the main sheet.
    assertEquals(Arrays.asList("测试表单", "明细"), Arrays.asList(sheets.keySet().toArray()));
    List<List<Object>> main = sheets.get("测试表单");
    assertEquals(MAIN_HEADERS, main.get(0));
    assertEquals(Arrays.asList("1", "7", "13800138000", "读书,跑步", "2000-01-01", "2000-01-01 00:00:00 至 2000-01-02 00:00:00",
      "广东省", "深圳市", "南山区", "粤海街道", "科技园1号", "是", "a/b,c", "急"), main.get(1));
    assertEquals("2", main.get(2).get(0));
    List<List<Object>> sub = sheets.get("明细");
    assertEquals(Arrays.asList("序号", "编号", "品名", "产地(省)", "产地(市)", "产地(区)"), sub.get(0));
    // Sub-table row numbers are the parent number, a dot, then the row number, and each row
    // repeats the parent id 7.
    assertEquals(Arrays.asList("1.1", "7", "笔", "广东省", "深圳市", "南山区"), sub.get(1));
    // The row for 纸 has no origin, so only its first three cells are compared.
    assertEquals(Arrays.asList("1.2", "7", "纸"), sub.get(2).subList(0, 3));
    // Only the first record has table rows, so the sub sheet holds one header row plus two rows.
    assertEquals(3, sub.size());

    // Excluding table and switch through the builder drops the sub sheet and the 在职 column.
    Map<String, List<List<Object>>> excluded = read(write(out -> tool.buildExport(list)
      .setDefHeaders(def).setExcludeType(Arrays.asList("table", "switch")).exportAndCloseStream(out)));
    assertEquals(Collections.singleton("测试表单"), excluded.keySet());
    assertFalse(excluded.get("测试表单").get(0).contains("在职"));
  }

  @Test
  void writesSheetWithoutHeaders() {
    SheetData sheet = new SheetData();
    // With null headers only the data rows are written, so the first row read back is data.
    sheet.setHeaders(null);
    sheet.getData().add(Arrays.asList("a", "b"));
    assertEquals(Arrays.asList("a", "b"), read(write(out -> ExcelOuter.writer(out, sheet, "表"))).get("表").get(0));
  }

  @Test
  void exportsMergedHeaders() {
    EformTool tool = tool();
    LinkedHashMap<String, String> def = new LinkedHashMap<>();
    // Headers use the key M_id while the row stores id; the assertions below still find 7 in the
    // 编号 column.
    def.put("M_id", "编号");
    List<Map<String, Object>> list = Collections.singletonList(row("7", RECORD));
    List<List<Object>> rows = read(write(out -> tool.exportMergeAndCloseStream(out, list, def))).get("测试表单");
    // Header row 0 has the main headers, then the table label across its four sub-columns; row 1
    // holds the sub-column labels.
    assertEquals(MAIN_HEADERS, rows.get(0).subList(0, MAIN_HEADERS.size()));
    assertEquals(Collections.nCopies(4, "明细"), rows.get(0).subList(MAIN_HEADERS.size(), rows.get(0).size()));
    assertEquals(Arrays.asList("品名", "产地(省)", "产地(市)", "产地(区)"), rows.get(1).subList(MAIN_HEADERS.size(), rows.get(1).size()));
    // two table rows: the main cells span both
    assertEquals(4, rows.size());
    // Read back, the spanned main cells give the same values on the second line.
    assertEquals(Arrays.asList("1", "7", "13800138000"), rows.get(3).subList(0, 3));
    assertEquals(Arrays.asList("笔", "广东省", "深圳市", "南山区"), rows.get(2).subList(MAIN_HEADERS.size(), rows.get(2).size()));
    assertEquals("纸", rows.get(3).get(MAIN_HEADERS.size()));

    // Excluding table and cascader removes the four 明细 columns and 分类, leaving one fewer column
    // than the main headers.
    List<List<Object>> excluded = read(write(out -> tool.exportMergeAndCloseStream(out, list, def, Arrays.asList("table", "cascader"))))
      .get("测试表单");
    assertEquals(MAIN_HEADERS.size() - 1, excluded.get(0).size());
    assertFalse(excluded.get(0).contains("明细") || excluded.get(0).contains("分类"));

    List<List<Object>> built = read(write(out -> tool.buildMergeExport(list).setDefHeaders(def).exportAndCloseStream(out)))
      .get("测试表单");
    // The builder with the same default headers gives exactly the rows of the direct call.
    assertEquals(rows, built);
  }

  @Test
  void exportsImportTemplate() {
    EformTool tool = tool();
    LinkedHashMap<String, String> def = new LinkedHashMap<>();
    def.put("code", "编码");
    // The import template puts the custom header 编码 in place of 序号 and 编号 and leaves out date
    // fields; with no table it still has two header rows and no data.
    List<List<Object>> rows = read(write(out -> tool.exportTemplateAndCloseStream(out, def, Collections.singletonList("date"))))
      .get("测试表单");
    assertEquals(Arrays.asList("编码", "姓名", "爱好", "地址(省)", "地址(市)", "地址(区)", "地址(乡镇街道)", "地址(详细地址)",
      "在职", "分类", "备注"), rows.get(0));
    assertEquals(2, rows.size());

    // With forbidden set to region alone, 生日 and the table 明细 come back and the address columns
    // go.
    List<List<Object>> withTable = read(write(out -> tool.buildImporter().setForbidden(Collections.singletonList("region"))
      .exportAndCloseStream(out))).get("测试表单");
    assertTrue(withTable.get(0).containsAll(Arrays.asList("生日", "明细")));
    assertFalse(withTable.get(0).contains("地址(省)"));
    // The table's sub-columns sit at the end of header row 1.
    assertEquals(Arrays.asList("品名", "产地(省)", "产地(市)", "产地(区)"),
      withTable.get(1).subList(withTable.get(1).size() - 4, withTable.get(1).size()));
  }
}
