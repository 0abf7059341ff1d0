/*
 * Checks the import path: each test exports the import template, fills data rows with POI under
 * its two header rows, and reads the workbook back into one ImportParseData per filled row, with
 * num counted from 1. Records come back as JSON text holding stored types again: epoch
 * milliseconds, lists, nested lists and booleans. With checking turned on, a rule failure replaces
 * the row's records with an error message.
 */
package com.jaldevo.form.tool;

import static com.jaldevo.form.tool.EformToolTest.row;
import static com.jaldevo.form.tool.EformToolTest.tool;
import static com.jaldevo.form.tool.EformToolTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaldevo.form.tool.excel.ImportParseData;
import com.jaldevo.form.tool.excel.Importer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ImportTest {

  // 姓名, 爱好, 生日, 时段, 地址(省), 地址(市), 地址(区), 地址(乡镇街道), 地址(详细地址), 在职, 分类, 备注
  static final String[] FILLED = {"13800138000", "读书｜跑步", "2000-01-01", "2000-01-01 00:00:00 至 2000-01-02 00:00:00",
    "广东省", "深圳市", "南山区", "粤海街道", "科技园1号", "Y", "a/b|c", "急"};

  /** Writes the rows under the template's two header rows, as a user fills it in. */
  static ByteArrayInputStream fill(byte[] template, String[]... rows) {
    // Opens the template bytes, writes each string as a text cell on the first sheet, and returns
    // the saved bytes as a stream; IOException is rethrown unchecked so the callers need no catch.
    try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(template))) {
      Sheet sheet = book.getSheetAt(0);
      for (int r = 0; r < rows.length; r++) {
        // r + 2 skips header rows 0 and 1.
        Row row = sheet.createRow(r + 2);
        for (int c = 0; c < rows[r].length; c++) {
          row.createCell(c).setCellValue(rows[r][c]);
        }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      book.write(out);
      return new ByteArrayInputStream(out.toByteArray());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static List<ImportParseData> importFilled(EformTool tool, String[]... rows) {
    // Builds the template with no extra headers or exclusions and imports it with null for both
    // extra arguments.
    return tool.importRecord(fill(write(out -> tool.exportTemplateAndCloseStream(out, null, null)), rows), null, null);
  }

  @Test
  void importsFilledTemplate() {
    // The import converter gets the cell text: Y becomes 是, which lands in ext, while the record
    // holds true.
    EformTool tool = tool().addImportFieldConvert("onJob", s -> "Y".equals(s) ? "是" : "否");
    String[] second = FILLED.clone();
    // The second row gets a five-digit name, which fails the phone rule once checking is on.
    second[0] = "12345";
    List<ImportParseData> data = importFilled(tool, FILLED, second);
    assertEquals(2, data.size());
    JSONObject record = JSON.parseObject(data.get(0).getRecords());
    assertEquals("13800138000", record.get("name"));
    // Splits the full-width ｜ in 读书｜跑步 into a list of two choices.
    assertEquals(Arrays.asList("读书", "跑步"), record.get("hobby"));
    assertEquals(946684800000L, record.get("birthday"));
    assertEquals(true, record.get("onJob"));
    // The cascader text a/b|c becomes the paths [[a,b],[c]].
    assertEquals("[[\"a\",\"b\"],[\"c\"]]", record.getString("cat"));
    assertEquals("急", record.get("dialog1.remark"));
    assertEquals("是", data.get(0).getExt().get("onJob"));
    assertEquals("12345", JSON.parseObject(data.get(1).getRecords()).get("name"));

    // setNeedCheck applies the field rules; a failing row gets a message that names the field in
    // brackets, and it gets no records.
    Importer checked = tool.buildImporter().setNeedCheck(true);
    byte[] template = write(checked::exportAndCloseStream);
    List<ImportParseData> checkedData = checked.readExcel(fill(template, FILLED, second));
    assertNull(checkedData.get(0).getError());
    assertEquals("[姓名]请输入正确的手机号", checkedData.get(1).getError());
    assertNull(checkedData.get(1).getRecords());
  }

  @Test
  void checksNumberRuleAfterConversion() {
    EformTool tool = EformTool.build("f4", "数字", "{\"list\":[{\"type\":\"number\",\"name\":\"年龄\",\"model\":\"age\","
      + "\"options\":{},\"rules\":[{\"customerType\":\"isnum\"}]}]}");
    Importer checked = tool.buildImporter().setNeedCheck(true);
    // The isnum rule passes on the cell text 12, and the record stores the number 12.
    ImportParseData data = checked.readExcel(fill(write(checked::exportAndCloseStream), new String[] {"12"})).get(0);
    assertNull(data.getError());
    assertEquals(12, JSON.parseObject(data.getRecords()).getIntValue("age"));
  }

  @Test
  void importsSubTableRow() {
    Importer importer = tool().buildImporter();
    // table is in the default forbidden list; removing it adds the four sub-table columns after
    // the main ones, so the filled row gets four more cells.
    importer.getForbidden().remove("table");
    String[] filled = Arrays.copyOf(FILLED, FILLED.length + 4);
    System.arraycopy(new String[] {"笔", "广东省", "深圳市", "南山区"}, 0, filled, FILLED.length, 4);
    ImportParseData data = importer.readExcel(fill(write(importer::exportAndCloseStream), filled)).get(0);
    assertEquals(1, data.getNum());
    JSONObject item = JSON.parseObject(data.getRecords()).getJSONArray("items").getJSONObject(0);
    assertEquals("笔", item.get("item"));
    // The sub-table region cells become an origin object keyed by part, with city 深圳市 here.
    assertEquals("深圳市", item.getJSONObject("origin").get("city"));
  }

  @Test
  void refusesFileOfAnotherLayout() {
    EformTool tool = tool();
    byte[] export = write(out -> tool.exportAndCloseStream(out, Collections.singletonList(row("1", EformToolTest.RECORD)),
      new LinkedHashMap<>(), null));
    // An ordinary export has a different header layout, so import rejects it with 模版格式不正确.
    assertEquals("模版格式不正确", assertThrows(RuntimeException.class,
      () -> tool.importRecord(new ByteArrayInputStream(export), null, null)).getMessage());
  }

  @Test
  void importsDateRangeAsList() {
    JSONObject record = JSON.parseObject(importFilled(tool(), FILLED).get(0).getRecords());
    // A datetimerange cell turns back into its two epoch-millisecond ends.
    assertEquals("[946684800000,946771200000]", record.getString("period"));
  }

  @Test
  void skipsSecondHeaderRowWithoutSubTable() {
    // The second header row is never read as data: two filled rows give exactly two results,
    // numbered 1 and 2.
    List<ImportParseData> data = importFilled(tool(), FILLED, FILLED);
    assertEquals(2, data.size());
    assertEquals(Arrays.asList(1, 2), Arrays.asList(data.get(0).getNum(), data.get(1).getNum()));
    assertEquals("13800138000", JSON.parseObject(data.get(0).getRecords()).get("name"));
  }

  @Test
  void keepsRegionStreetThroughImport() {
    EformTool tool = tool();
    String records = importFilled(tool, FILLED).get(0).getRecords();
    // After the round trip, the street and the detail address display just as in
    // parsesRecordByComponentType.
    assertEquals("广东省 深圳市 南山区 粤海街道 科技园1号", tool.convert(row("1", records)).get("addr"));
  }
}
