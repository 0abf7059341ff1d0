/*
 * Wraps a parsed form definition together with the settings used to read stored form rows. These
 * settings are the prefix added to plain column names, the names of the id and record-JSON
 * columns, and per-field handlers for export and import. A tool comes from build and is tuned by
 * the chained config methods before use, because parseRecord, convert and the exporters and
 * importer it creates all read these public fields from the same instance. parseRecord and convert
 * serialise a row object to JSON, require non-blank id and record columns, and hand the record
 * JSON to ParseFormRecord. The export and import helpers only wire this tool and the caller's
 * headers into BaseExporter, MergeExporter or Importer.
 */
package com.jaldevo.form.tool;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.jaldevo.form.tool.excel.BaseExporter;
import com.jaldevo.form.tool.excel.ImportParseData;
import com.jaldevo.form.tool.excel.Importer;
import com.jaldevo.form.tool.excel.MergeExporter;
import com.jaldevo.form.tool.parse.FormComponents;
import com.jaldevo.form.tool.parse.ParseField;
import com.jaldevo.form.tool.parse.ParseForm;
import com.jaldevo.form.tool.parse.ParseFormRecord;
import com.jaldevo.form.tool.parse.ParseHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 表单功能工具封装类。
 *
 */
public class EformTool {

  /**
   * Separator that unpackRecord puts between an outer dialog key and each inner key when it
   * flattens dialog objects.
   */
  public static final String FLAG = ".";

  /**
   * Prepended to every plain column name in convert and in the exporter, so plain columns and
   * parsed form fields share one key space; export handler keys and header keys are normalised to
   * carry it.
   */
  public String prefix = "M_";
  public String id_field = "id";
  public String record_field = "record";
  /**
   * Keyed by prefixed column name; a matching handler replaces the raw column value in convert and
   * in export, and insertion order is kept.
   */
  public Map<String, Function<Object, Object>> exportFieldHandlers = new LinkedHashMap<>();
  /**
   * Keys here are stored exactly as given, with no prefix added.
   */
  public Map<String, Function<String, Object>> importFieldHandlers = new LinkedHashMap<>();
  public Map<String, Function<String, String>> secondConverters = new LinkedHashMap<>();
  public ParseForm parseForm;


  /**
   * 配置参数
   */
  public static class Config {
    private String prefix = "M_";
    private String id_field = "id";
    private String record_field = "record";
    private Map<String, Function<Object, Object>> exportFieldHandlers = new LinkedHashMap<>();
    private Map<String, Function<String, Object>> importFieldHandlers = new LinkedHashMap<>();

    public String getPrefix() {
      return prefix;
    }

    public void setPrefix(String prefix) {
      this.prefix = prefix;
    }

    public String getId_field() {
      return id_field;
    }

    public void setId_field(String id_field) {
      this.id_field = id_field;
    }

    public String getRecord_field() {
      return record_field;
    }

    public void setRecord_field(String record_field) {
      this.record_field = record_field;
    }

    //导出时字段额外处理
    public void addFieldKeyHandler(String key, Function<Object, Object> function) {
      // 约定所有字段命名都带上 M_
      if (key.startsWith(prefix)) {
        exportFieldHandlers.put(key, function);
      } else {
        // With the default prefix, key "name" is stored as "M_name", while "M_name" is stored
        // unchanged.
        exportFieldHandlers.put(prefix + key, function);
      }
    }

    //导入时字段额外处理
    public void addImportFieldConvert(String key, Function<String, Object> function) {
      // Stored unchanged, with no prefix normalisation, unlike export handlers.
      importFieldHandlers.put(key, function);
    }

  }


  ///////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * 快速构建
   *
   * @param formId
   * @param formName
   * @param formConfig
   * @return
   */
  public static EformTool build(String formId, String formName, String formConfig) {
    // Parses the raw form config through ParseForm.init, then builds a tool with default settings
    // around the result.
    return EformTool.build(ParseForm.init(formId, formName, formConfig));
  }

  /**
   * 快速构建
   *
   * @param parseForm
   * @return
   */
  public static EformTool build(ParseForm parseForm) {
    // The new tool starts with prefix M_, id column "id", record column "record" and empty handler
    // maps.
    EformTool eformTool = new EformTool();
    eformTool.parseForm = parseForm;
    return eformTool;
  }

  //解析内存模型数据
  public static Map<String, Object> unpackRecord(String json) {
    // Only top-level keys starting with "dialog" whose value is a JSON object are flattened one
    // level, so {"dialog1":{"a":1},"b":2} becomes {"dialog1.a":1,"b":2}. An empty dialog object
    // adds no entry at all, and every other key is copied as it is.
    JSONObject o = JSONObject.parseObject(json);
    Map<String, Object> res = new HashMap<>();
    o.forEach((k, v) -> {
      if (k.startsWith("dialog") && v instanceof JSONObject) {
        JSONObject d = (JSONObject) v;
        if (MapUtil.isNotEmpty(d)) {
          d.forEach((subKey, subValue) -> {
            // 弹窗内的字段展开为一维，键为 外层键.内层键
            res.put(k + EformTool.FLAG + subKey, subValue);
          });
        }
      } else {
        res.put(k, v);
      }
    });
    return res;
  }

  /**
   * 配置
   *
   * @param config
   * @return
   */
  public EformTool config(Config config) {
    // The three names are overwritten, but the handler maps are merged, so handlers already on
    // this tool stay unless Config holds the same key.
    this.prefix = config.prefix;
    this.id_field = config.id_field;
    this.record_field = config.record_field;
    this.exportFieldHandlers.putAll(config.exportFieldHandlers);
    this.importFieldHandlers.putAll(config.importFieldHandlers);
    return this;
  }

  /**
   * 配置内存模型字段统一前缀，不配该参数默认 M_
   *
   * @param prefix
   * @return
   */
  public EformTool configPrefix(String prefix) {
    this.prefix = prefix;
    return this;
  }


  /**
   * 配置内存模型id字段名，不配该参数默认 id
   *
   * @param fieldName
   * @return
   */
  public EformTool configIdField(String fieldName) {
    this.id_field = fieldName;
    return this;
  }

  /**
   * 配置内存模型表单数据存储json字符串字段名，不配该参数默认 record
   *
   * @param fieldName
   * @return
   */
  public EformTool configRecordJsonField(String fieldName) {
    this.record_field = fieldName;
    return this;
  }

  /**
   * 导出时字段额外处理
   *
   * @param key      主键字段名
   * @param function 处理函数
   * @return
   */
  public EformTool addFieldKeyHandler(String key, Function<Object, Object> function) {

    // 约定所有字段命名都带上 M_
    if (key.startsWith(this.prefix)) {
      // Keys are normalised with the prefix current at call time, so with M_ both "name" and
      // "M_name" map to "M_name"; changing the prefix later leaves stored keys as they were.
      exportFieldHandlers.put(key, function);
    } else {
      exportFieldHandlers.put(this.prefix + key, function);
    }
    return this;
  }

  /**
   * 导入时字段额外处理
   *
   * @param key      主键字段名
   * @param function 处理函数
   * @return
   */
  public EformTool addImportFieldConvert(String key, Function<String, Object> function) {

    importFieldHandlers.put(key, function);
    return this;
  }


  /**
   * 扩展二级类型
   *
   * @param type     二级名称
   * @param function
   * @return
   */
  public EformTool addSecondTypeConverter(String type, Function<String, String> function) {
    secondConverters.put(type, function);
    return this;
  }


  /**
   * 扩展基本类型
   *
   * @param type
   * @param handler
   */
  public static void addTypeHandler(String type, ParseHandler handler) {
    // Writes into the static FormComponents.maps, so the handler applies to every tool, not just
    // this one.
    FormComponents.maps.put(type, handler);
  }


  public ParseForm getParseForm() {
    return parseForm;
  }

  /**
   * 解析表单数据
   *
   * @param formRecord
   * @return
   */
  public ParseFormRecord parseRecord(Object formRecord) {
    try {
      // Round-tripping through JSON lets any bean or map be read as string columns; every
      // exception, including the blank checks below, is rethrown as a RuntimeException that
      // carries only the message.
      Map<String, String> map = JSON.parseObject(JSON.toJSONString(formRecord), new TypeReference<Map<String, String>>() {
      });
      String id = map.get(id_field);
      if (StringUtils.isBlank(id)) {
        throw new RuntimeException("解析表单数据报错：字段" + id_field + " 为空");
      }
      String recordJson = map.get(record_field);
      if (StringUtils.isBlank(recordJson)) {
        throw new RuntimeException("解析表单数据报错：字段" + record_field + " 为空");
      }
      return new ParseFormRecord(id, recordJson, this);
    } catch (Exception e) {
      throw new RuntimeException("表单数据解析出错:" + e.getMessage());
    }
  }

  /**
   * 转换表单数据
   *
   * @param formRecord
   * @return
   */
  public Map<String, Object> convert(Object formRecord) {
    try {
      // Values stay as Objects here, unlike parseRecord, so export handlers receive the typed
      // value; the id and record are read through toString, with null treated as blank.
      Map<String, Object> map = JSON.parseObject(JSON.toJSONString(formRecord), new TypeReference<Map<String, Object>>() {
      });
      String id = ObjectUtil.defaultIfNull(map.get(id_field), "").toString();
      if (StringUtils.isBlank(id)) {
        throw new RuntimeException("解析表单数据报错：字段" + id_field + " 为空");
      }
      String recordJson = ObjectUtil.defaultIfNull(map.get(record_field), "").toString();
      if (StringUtils.isBlank(recordJson)) {
        throw new RuntimeException("解析表单数据报错：字段" + record_field + " 为空");
      }

      Map<String, Object> res = new HashMap<>();
      // Every column except the record JSON is copied under its prefixed key, so "name" becomes
      // "M_name", passed through its export handler when one is registered.
      map.forEach((k, v) -> {
        if (record_field.equals(k)) {
          return;
        }
        String new_k = prefix + k;
        if (exportFieldHandlers.containsKey(new_k)) {
          res.put(new_k, exportFieldHandlers.get(new_k).apply(v));
        } else {
          res.put(new_k, v);
        }
      });

      // Parsed field entries are written after the plain columns, so a field key equal to a
      // prefixed column replaces that column's value.
      ParseFormRecord parseFormRecord = new ParseFormRecord(id, recordJson, this);

      // 处理自定义字段展示
      parseFormRecord.getValues().values().forEach(fieldRecord -> {

        // Looked up by the record's key in the form labels; the lookup yields null when no label
        // has that key, and getViewValue still receives it.
        ParseField f = parseForm.getLabels().get(fieldRecord.getKey());
        res.put(fieldRecord.getKey(), fieldRecord.getViewValue(f));
      });

      return res;
    } catch (Exception e) {
      throw new RuntimeException("表单数据解析出错:" + e.getMessage());
    }
  }


  /**
   * 取表单内容字段结构，当前只取展示表单中的字段结构
   *
   * @return
   */
  public Map<String, ParseField> formLabels() {
    return parseForm.getFormLabelsInShow();
  }

  /**
   * 取表单内容字段名称，只支持基本类型字段，且当前只取展示表单中的字段结构
   *
   * @return
   */
  public Map<String, String> simpleFormLabels() {
    return parseForm.getSimpleFormLabelsInShow();
  }


  //通过表单内置类型获取表单field
  public List<ParseField> getFieldByType(String type) {
    // Searches only the fields of the shown form; type must not be null, because equals is called
    // on it.
    return parseForm.getFormLabelsInShow().values().stream().filter(f -> type.equals(f.getType())).collect(Collectors.toList());
  }

  //通过表单内置类型获取表单field
  public ParseField getOneFieldByType(String type) {
    // Returns the first match in the map's iteration order, or null when no field has the type.
    return parseForm.getFormLabelsInShow().values().stream().filter(f -> type.equals(f.getType())).findFirst().orElse(null);
  }

  //通过表单内置类型获取表单field key
  public List<String> getFieldKeyByType(String type) {
    return getFieldByType(type).stream().map(ParseField::getKey).collect(Collectors.toList());
  }


  /**
   * 导出封装
   *
   * @param out
   * @param list 内存模型数据
   * @param def  主表字段顺序和映射  LinkedHashMap<字段key,字段名称>
   * @param sub  子表字段顺序和映射  LinkedHashMap<字段key,字段名称>
   */
  public void exportAndCloseStream(OutputStream out, List list, LinkedHashMap<String, String> def, LinkedHashMap<String, String> sub) {
    // Headers are passed as given; the exporter adds the prefix to them and appends the form's own
    // field headers after them.
    BaseExporter exporter = new BaseExporter(this)
      .setList(list)
      .setDefHeaders(def)
      .setDefSubHeaders(sub);
    exporter.exportAndCloseStream(out);
  }

  /**
   * Only the list is set, so the caller sets headers and other options on the returned exporter
   * and then calls exportAndCloseStream.
   */
  public BaseExporter buildExport(List list) {
    return new BaseExporter(this)
      .setList(list);
  }

  /**
   * 导出封装
   *
   * @param out
   * @param list 内存模型数据
   * @param def  主表字段顺序和映射  LinkedHashMap<字段key,字段名称> ps：可以通过 tool.formLabels() , tool.simpleFormLabels() , tool.getFieldKeyByType(xx 组件类型) 来获取。
   */
  public void exportMergeAndCloseStream(OutputStream out, List list, LinkedHashMap<String, String> def) {
    // No sub-table headers are set, so only the caller's main headers and the form's own fields
    // define the columns.
    BaseExporter exporter = new MergeExporter(this)
      .setList(list)
      .setDefHeaders(def);
    exporter.exportAndCloseStream(out);
  }

  public BaseExporter buildMergeExport(List list) {
    return new MergeExporter(this)
      .setList(list);
  }

  /**
   * 导出封装
   *
   * @param out
   * @param list         内存模型数据
   * @param def          主表字段顺序和映射  LinkedHashMap<字段key,字段名称> ps：可以通过 tool.formLabels() , tool.simpleFormLabels() , tool.getFieldKeyByType(xx 组件类型) 来获取。
   * @param excludeTypes 导出排除的组件类型
   */
  public void exportMergeAndCloseStream(OutputStream out, List list, LinkedHashMap<String, String> def, List<String> excludeTypes) {
    BaseExporter exporter = new MergeExporter(this)
      .setList(list)
      .setDefHeaders(def)
      .setExcludeType(excludeTypes);
    exporter.exportAndCloseStream(out);
  }

  /**
   * 导出模板封装
   *
   * @param out
   * @param def
   * @param forbidType
   */
  public void exportTemplateAndCloseStream(OutputStream out, LinkedHashMap<String, String> def, List<String> forbidType) {
    // A template is produced by an Importer built from the same headers and forbidden types that
    // importRecord uses.
    Importer exporter = new Importer(this)
      .setDefHeaders(def)
      .addForbiddenFieldType(forbidType);
    exporter.exportAndCloseStream(out);
  }


  public Importer buildImporter() {
    return new Importer(this);
  }

  /**
   * 解析导入参数。解析后自行转换录入
   *
   * @param ins
   * @param def         --可为空
   * @param forbidCodes --可为空
   * @return
   */
  public List<ImportParseData> importRecord(InputStream ins, LinkedHashMap<String, String> def, List<String> forbidCodes) {
    // Both def and forbidCodes go straight to the Importer; the returned rows are only parsed, and
    // converting and saving them is left to the caller.
    Importer importer = new Importer(this).setDefHeaders(def).addForbiddenFieldType(forbidCodes);
    return importer.readExcel(ins);
  }

}
