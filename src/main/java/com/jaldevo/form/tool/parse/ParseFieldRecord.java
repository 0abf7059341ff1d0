/*
 * Holds the value captured for one form field. A plain field carries its text in value. A table
 * field stores its rows in values, each row a LinkedHashMap from column key to that cell's own
 * ParseFieldRecord. getViewValue walks those rows against the matching ParseField to build a
 * header-plus-data view, and the remaining table helpers flatten or regroup cells by their
 * component type.
 */
package com.jaldevo.form.tool.parse;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ParseFieldRecord implements Serializable {
    private String key;
    /**
     * value and ext start as empty strings and type as the input component key, so a record built
     * from a key alone reads as an empty text input.
     */
    private String value = "";
    private String ext = "";
    private String type = FormComponents.INPUT.getKey();
    /**
     * Each list entry is one table row; a non-table record leaves it empty.
     */
    private List<LinkedHashMap<String, ParseFieldRecord>> values = new ArrayList<>();

    public ParseFieldRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public ParseFieldRecord(String key) {
        this.key = key;
    }

    public ParseFieldRecord(ParseField field) {
        this.key = field.getKey();
        this.type = field.getType();
    }

    public ParseFieldRecord(ParseField field, String value) {
        this.key = field.getKey();
        this.type = field.getType();
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Non-table fields return the raw string. A table returns {"header": column key to name,
     * "data": rows}, with each cell resolved recursively through the column's ParseField looked up
     * by the same key. For example, a row {"a": "5"} under a column a named Amount yields header
     * {"a": "Amount"} and data [{"a": "5"}].
     */
    public Object getViewValue(ParseField field) {
        if (!field.isTable()) return getValue();
        LinkedHashMap<String, Object> _res = new LinkedHashMap<>();
        _res.put("header", field.getSimpleLabels());
        List<LinkedHashMap<String, Object>> _data = this.values.stream()
                .map(item -> {
                    LinkedHashMap<String, Object> _m = new LinkedHashMap<>();
                    item.forEach((k, v) -> {
                        ParseField f = field.getTable_labels().get(k);
                        _m.put(k, v.getViewValue(f));
                    });
                    return _m;
                }).collect(Collectors.toList());
        _res.put("data", _data);
        return _res;
    }

    /**
     * Drops the cell records and keeps only each cell's string value, row by row in the same key
     * order.
     */
    public List<LinkedHashMap<String, String>> getSimpleValues() {
        return this.values.stream()
                .map(item -> {
                    LinkedHashMap<String, String> _m = new LinkedHashMap<>();
                    item.forEach((k, v) -> _m.put(k, v.getValue()));
                    return _m;
                }).collect(Collectors.toList());
    }

    public List<LinkedHashMap<String, ParseFieldRecord>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, ParseFieldRecord>> values) {
        this.values = values;
    }

    /**
     * Flattens every cell of every row, keeps those whose type equals the given one, and drops
     * blank values; each cell type must be non-null for the equals call.
     */
    public List<String> getTableValuesByType(String type) {
        if (CollectionUtil.isNotEmpty(this.getValues())) {
            return this.getValues().stream()
                    .filter(i -> CollectionUtil.isNotEmpty(i.values()))
                    .flatMap(i -> i.values().stream())
                    .filter(i -> i.getType().equals(type))
                    .map(ParseFieldRecord::getValue)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Wraps the single type in a list so the lookup shares the multi-type path.
     */
    public List<ParseFieldRecord> getTableFieldRecordsByType(String type) {
        return getTableFieldRecordsByTypes(Arrays.asList(type));
    }

    public List<ParseFieldRecord> getTableFieldRecordsByTypes(List<String> types) {
        if (CollectionUtil.isNotEmpty(this.getValues())) {
            return this.getValues().stream()
                    .filter(i -> CollectionUtil.isNotEmpty(i.values()))
                    .flatMap(i -> i.values().stream())
                    .filter(i -> types.contains(i.getType()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Builds one map per row from component type to cell value. If two cells in a row share a
     * type, the later one in the row wins. Rows with no matching cell are left out.
     */
    public List<Map<String, String>> getTableBeanByTypes(List<String> types) {
        if (CollectionUtil.isNotEmpty(this.getValues())) {
            return this.getValues().stream()
                .filter(i -> CollectionUtil.isNotEmpty(i.values()))
                .map(m -> {
                    Map<String, String> _temp = new HashMap<>();
                    m.values().forEach(f -> {
                        if (types.contains(f.getType())) {
                            _temp.put(f.getType(), f.getValue());
                        }
                    });
                    return _temp;
                })
                .filter(CollUtil::isNotEmpty)
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Uses the same per-row mapping as getTableBeanByTypes but returns only the first non-empty
     * row, or an immutable empty map when none matches.
     */
    public Map<String, String> getOneTableBeanByTypes(List<String> types) {
        if (CollectionUtil.isNotEmpty(this.getValues())) {
            return this.getValues().stream()
                    .filter(i -> CollectionUtil.isNotEmpty(i.values()))
                    .map(m -> {
                        Map<String, String> _temp = new HashMap<>();
                        m.values().forEach(f -> {
                            if (types.contains(f.getType())) {
                                _temp.put(f.getType(), f.getValue());
                            }
                        });
                        return _temp;
                    })
                    .filter(CollUtil::isNotEmpty)
                    .findFirst().orElse(Collections.emptyMap());
        }
        return Collections.emptyMap();
    }
}
