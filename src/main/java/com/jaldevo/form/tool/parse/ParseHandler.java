/*
 * Defines converters from a raw fastjson value into the string form kept on a ParseFieldRecord,
 * one constant per component kind, all sharing the single convert signature. Most handlers leave
 * the record untouched for null input. The table handler builds one map of records per row and
 * recurses through FormComponents.parse for each cell.
 */
package com.jaldevo.form.tool.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaldevo.form.tool.EformTool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public interface ParseHandler {

  /**
   * Arrays are comma-joined, so ["a","b"] becomes "a,b"; anything else uses toString.
   */
  ParseHandler def = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      return;
    }
    if (o instanceof JSONArray) {
      JSONArray _o = (JSONArray) o;
      r.setValue(StringUtils.join(_o, ","));
    } else {
      r.setValue(o.toString());
    }
  };

  /**
   * Values are epoch milliseconds formatted with the field's pattern; a two-element array yields
   * "start 至 end".
   */
  ParseHandler date = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      return;
    }
    if (StringUtils.isBlank(o.toString())) {
      r.setValue("");
      return;
    }
    try {
      FastDateFormat fastDateFormat = FastDateFormat.getInstance(f.getFormat());
      if (o instanceof JSONArray) {
        // 如果是范围时间,格式成xxx 至 xxx
        JSONArray _o = (JSONArray) o;
        r.setValue(_o.stream().map((_time) -> {
          return fastDateFormat.format(new Date(Long.valueOf(_time.toString())));
        }).collect(Collectors.joining(" 至 ")));
      } else {
        r.setValue(fastDateFormat.format(new Date(Long.valueOf(o.toString()))));
      }
    } catch (Exception e) {
      r.setValue("");
    }
  };

  ParseHandler distpicker = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      return;
    }
    if (o instanceof JSONObject) {
      JSONObject _o = (JSONObject) o;
      String p = _o.get("province") == null ? "" : _o.get("province").toString();
      String c = _o.get("city") == null ? "" : _o.get("city").toString();
      String t = _o.get("county") == null ? "" : _o.get("county").toString();
      // Blank parts are dropped, so {province:"P", city:"", county:"T"} becomes "P T".
      r.setValue(Stream.of(p, c, t).filter(s -> StringUtils.isNoneBlank(s)).collect(Collectors.joining(" ")));
    } else {
      r.setValue(o.toString());
    }
  };

  ParseHandler upload = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      return;
    }
    if (!(o instanceof JSONArray)) {
      return;
    }
    JSONArray _array = (JSONArray) o;

    //parse url
    String urls = _array.stream()
      .filter(i -> (i instanceof JSONObject))
      .map(i -> ((JSONObject) i))
      .map(i -> (i.get("url")))
      .filter(Objects::nonNull)
      .map(Object::toString).collect(Collectors.joining(","));
    r.setValue(urls);
    // The total size goes into ext: each numeric size is rounded up to two decimals, then
    // longValue drops the fraction, so "10.5" counts as 10.
    Long size = _array.stream().filter(i -> i instanceof JSONObject)
      .map(i -> ((JSONObject) i))
      .map(i -> (i.get("size")))
      .filter(Objects::nonNull)
      .map(Object::toString)
      .filter(NumberUtils::isNumber)
      .map(s -> new BigDecimal(s).setScale(2, BigDecimal.ROUND_UP).longValue())
      .mapToLong(value -> value)
      .sum();
    r.setExt(size.toString());
  };

  /**
   * Null or an empty array sets a null value, while a non-array input leaves the record untouched.
   */
  ParseHandler cascader = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      r.setValue(null);
    } else {
      if (!(o instanceof JSONArray)) {
        return;
      }
      JSONArray _array = (JSONArray) o;
      if (CollectionUtils.isEmpty(_array)) {
        r.setValue(null);
        return;
      }
      // Only the first element decides the shape: [["a","b"],["c"]] becomes "a/b,c", while
      // ["a","b"] becomes "a/b".
      if (_array.get(0) instanceof JSONArray) {

        r.setValue(_array.stream().map((item) -> {
          JSONArray _ia = (JSONArray) item;
          return _ia.stream().map(Object::toString).collect(Collectors.joining("/"));
        }).collect(Collectors.joining(",")));
      } else {
        r.setValue(_array.stream().map(Object::toString).collect(Collectors.joining("/")));
      }
    }
  };

  ParseHandler table = (Object o, ParseField f, ParseFieldRecord r, EformTool eformTool) -> {
    if (o == null) {
      return;
    }
    if (!(o instanceof JSONArray)) {
      return;
    }
    JSONArray _array = (JSONArray) o;

    _array.stream().filter(i -> i instanceof JSONObject).map(i -> (JSONObject) i).forEach((item) -> {
      LinkedHashMap<String, ParseFieldRecord> row = new LinkedHashMap<>();
      // The row map is added before it is filled, and every table label gets a record even when
      // the row lacks that key.
      r.getValues().add(row);
      f.getTable_labels().values().forEach((_field) -> {
        ParseFieldRecord _row_r = new ParseFieldRecord(_field);
        row.put(_field.getKey(), _row_r);
        // 根据渲染类型递归
        FormComponents.parse(item.get(_field.getKey()), _field, _row_r, eformTool);
      });
    });
  };

  /**
   * Receives the raw value, the field definition, the record to fill and the tool context passed
   * from the caller.
   */
  void convert(Object o, ParseField f, ParseFieldRecord r, EformTool eformTool);

}
