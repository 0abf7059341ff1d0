/*
 * Parses one stored form record from a JSON string against a parsed form definition, producing one
 * ParseFieldRecord per label, keyed and ordered by label key. Both constructors first copy values
 * from dialog objects up to flat keys, then hand each label's raw value to FormComponents.parse.
 * The second constructor also passes an EformTool along. The query methods read the resulting map:
 * some search only main-level records, and the "All" variants also search the rows of sub-table
 * records.
 */
package com.jaldevo.form.tool.parse;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaldevo.form.tool.EformTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ParseFormRecord implements Serializable {

  private String recordId;

  /**
   * Filled only by the constructors; it stays empty when the JSON is blank, so every query below
   * then returns an empty list, null or "".
   */
  private LinkedHashMap<String, ParseFieldRecord> values = new LinkedHashMap<>();

  public ParseFormRecord(String recordId, String recordJson, ParseForm desForm) {
    this.recordId = recordId;
    if (StringUtils.isNotBlank(recordJson)) {
      JSONObject jsonObject = JSON.parseObject(recordJson);
      // Nested dialog objects are copied up to their "a.b" keys first, as in the constructor below.
      desForm.getDialog_labels().values().forEach(f -> Optional.ofNullable(jsonObject.get(f.getKey())).filter(i -> i instanceof JSONObject)
        .ifPresent(o -> f.getDialog_labels().keySet().forEach(k -> jsonObject.put(k, ((JSONObject) o).get(StringUtils.substringAfter(k, "."))))));
      // Every label gets a record even when the JSON has no value for it, so the map always holds
      // one entry per label once the JSON is non-blank.
      desForm.getLabels().values().forEach(f -> {
        Object o = jsonObject.get(f.getKey());
        ParseFieldRecord r = new ParseFieldRecord(f);
        values.put(f.getKey(), r);
        if (o != null) {
          FormComponents.parse(o, f, r);
        }
      });
    }
  }

  public ParseFormRecord(String recordId, String recordJson, EformTool eformTool) {
    this.recordId = recordId;
    if (StringUtils.isNotBlank(recordJson)) {
      JSONObject jsonObject = JSON.parseObject(recordJson);
      // For a dialog field "d" whose value is {"x":1}, the dialog label key "d.x" receives 1,
      // because substringAfter takes the text after the first dot. This must run before the label
      // loop so flattened keys are found; non-object dialog values are skipped.
      eformTool.getParseForm().getDialog_labels().values().forEach(f -> {
        JSONObject o = (JSONObject) Optional.ofNullable(jsonObject.get(f.getKey())).filter(i -> i instanceof JSONObject)
          .orElse(null);
        if (o == null) {
          return;
        }
        f.getDialog_labels().keySet()
          .forEach(k -> {
            jsonObject.put(k, o.get(StringUtils.substringAfter(k, ".")));
          });
      });
      eformTool.getParseForm().getLabels().values().forEach(f -> {
        Object o = jsonObject.get(f.getKey());
        ParseFieldRecord r = new ParseFieldRecord(f);
        values.put(f.getKey(), r);
        if (o != null) {
          // Unlike the first constructor, the EformTool is forwarded so nested handlers such as
          // table rows can use it.
          FormComponents.parse(o, f, r, eformTool);
        }
      });
    }
  }

  public String getRecordId() {
    return recordId;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

  public LinkedHashMap<String, ParseFieldRecord> getValues() {
    return values;
  }

  public void setValues(LinkedHashMap<String, ParseFieldRecord> values) {
    this.values = values;
  }

  /**
   * 根据类型返回主表值list
   */
  public List<String> getMainValuesByType(String type) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      return this.getValues().values().stream().filter(i -> i.getType().equals(type)).map(ParseFieldRecord::getValue).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * 根据类型返回主表ParseFieldRecord
   */
  public ParseFieldRecord getMainFieldRecordByType(String type) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      return this.getValues().values().stream().filter(i -> i.getType().equals(type)).findFirst().orElse(null);
    }
    return null;
  }

  /**
   * 根据类型返回主表ParseFieldRecord list
   */
  public List<ParseFieldRecord> getMainFieldRecordsByType(String type) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      return this.getValues().values().stream().filter(i -> i.getType().equals(type)).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * 根据唯一类型返回主表值或子表值list
   */
  public List<String> getAllValuesByType(String type) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      List<String> res = this.getValues().values().stream().filter(i -> i.getType().equals(type)).map(ParseFieldRecord::getValue).collect(Collectors.toList());
      // Sub-table matches are appended after the main-level ones; only records holding at least
      // one row contribute.
      res.addAll(this.getValues().values().stream().filter(i -> CollectionUtil.isNotEmpty(i.getValues())).flatMap(i -> i.getTableValuesByType(type).stream()).collect(Collectors.toList()));
      return res;
    }
    return Collections.emptyList();
  }

  /**
   * 根据唯一类型返回主表ParseFieldRecord或子表ParseFieldRecord list
   */
  public List<ParseFieldRecord> getAllFieldRecordsByType(String type) {
    return getAllFieldRecordsByTypes(Arrays.asList(type));
  }

  /**
   * 根据唯一类型list返回主表ParseFieldRecord list和子表ParseFieldRecord list
   */
  public List<ParseFieldRecord> getAllFieldRecordsByTypes(List<String> types) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      List<ParseFieldRecord> res = this.getValues().values().stream().filter(i -> types.contains(i.getType())).collect(Collectors.toList());
      res.addAll(this.getValues().values().stream().filter(i -> CollectionUtil.isNotEmpty(i.getValues())).flatMap(i -> i.getTableFieldRecordsByTypes(types).stream()).collect(Collectors.toList()));
      return res;
    }
    return Collections.emptyList();
  }

  /**
   * 根据唯一类型list操作主表ParseFieldRecord list和子表ParseFieldRecord list
   */
  public void doAllFieldRecordsByTypes(List<String> types, Function<String, String> func) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      // Values are replaced in place, main level first and then sub-table cells, so func runs once
      // per matching record.
      this.getValues().values().stream().filter(i -> types.contains(i.getType())).forEach(i -> i.setValue(func.apply(i.getValue())));
      this.getValues().values().stream().filter(i -> CollectionUtil.isNotEmpty(i.getValues())).flatMap(i -> i.getTableFieldRecordsByTypes(types).stream()).forEach(i -> i.setValue(func.apply(i.getValue())));
    }
  }

  /**
   * 根据类型,只返回主表第一个值
   */
  public String getOneValueByType(String type) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      // With no match, the value comes from a placeholder record; an empty map returns ""
      // directly.
      return this.getValues().values().stream().filter(i -> i.getType().equals(type)).findFirst().orElse(new ParseFieldRecord("")).getValue();
    }
    return "";
  }

  /**
   * Returns one map per level: first the main-level map of type to first matching value, then one
   * map per sub-table entry from getTableBeanByTypes, dropping empty ones.
   */
  public List<Map<String, String>> getListBeanByTypes(List<String> types) {
    if (CollectionUtil.isNotEmpty(this.getValues())) {
      List<Map<String, String>> res = new ArrayList<>();

      Map<String, String> _main = new HashMap<>();
      types.forEach(k -> {
        _main.put(k, this.getOneValueByType(k));
      });
      // Non-empty whenever types is non-empty, since every type gets a key even without a matching
      // record.
      if (CollectionUtil.isNotEmpty(_main)) {
        res.add(_main);
      }

      res.addAll(this.getValues().values().stream()
        .filter(i -> CollectionUtil.isNotEmpty(i.getValues()))
        .flatMap(i -> i.getTableBeanByTypes(types).stream())
        .filter(CollUtil::isNotEmpty)
        .collect(Collectors.toList()));
      return res;
    }
    return Collections.emptyList();
  }

}
