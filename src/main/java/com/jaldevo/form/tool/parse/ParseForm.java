/*
 * Builds an in-memory model of a whole form from its JSON configuration. init parses the JSON with
 * fastjson and feeds each top-level field through addLabel, which decides where it lands.
 * Non-dialog fields and flattened dialog items go in labels, table fields also go in tables, and
 * dialog fields go in dialog_labels. The query methods filter labels by data type or by whether
 * the component is shown, and exts holds free-form string extras.
 */
package com.jaldevo.form.tool.parse;

import com.alibaba.fastjson.JSON;
import com.jaldevo.form.tool.model.FormStructPo;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ParseForm implements Serializable {
    private String formId;
    private String formName;
    private Map<String, String> exts = new HashMap<>();
    private LinkedHashMap<String, ParseField> dialog_labels = new LinkedHashMap<>();
    private LinkedHashMap<String, ParseField> labels = new LinkedHashMap<>();
    private LinkedHashMap<String, ParseField> tables = new LinkedHashMap<>();

    /**
     * Any parse exception is printed and then reported as a RuntimeException, the same as a JSON
     * string that yields null; id and name are set only after the field list is loaded.
     */
    public static ParseForm init(String formId, String formName, String formConfig) {
        FormStructPo config = null;
        try {
            config = JSON.parseObject(formConfig, FormStructPo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (config == null)
            throw new RuntimeException("表单解析失败");
        ParseForm desForm = ParseForm.init(config);
        desForm.setFormId(formId);
        desForm.setFormName(formName);
        return desForm;
    }

    public static ParseForm init(FormStructPo po) {
        ParseForm form = new ParseForm();
        // An empty or missing field list is rejected, so every form built here has at least one
        // top-level field.
        if (CollectionUtils.isEmpty(po.getList())) throw new RuntimeException("表单配置解析失败");
        po.getList().forEach(item -> form.addLabel(new ParseField(item)));
        return form;
    }

    public Map<String, String> getExts() {
        return exts;
    }

    public void setExts(Map<String, String> exts) {
        this.exts = exts;
    }

    /**
     * Returns this so several extras can be chained; a repeated key replaces the earlier value,
     * and getExt returns null for an absent key.
     */
    public ParseForm addExt(String key, String value) {
        this.exts.put(key, value);
        return this;
    }

    public String getExt(String key) {
        return this.exts.get(key);
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public LinkedHashMap<String, ParseField> getLabels() {
        return labels;
    }

    public LinkedHashMap<String, ParseField> getTables() {
        return tables;
    }

    public LinkedHashMap<String, ParseField> getDialog_labels() {
        return dialog_labels;
    }

    public void setTables(LinkedHashMap<String, ParseField> tables) {
        this.tables = tables;
    }

    public void setLabels(LinkedHashMap<String, ParseField> labels) {
        this.labels = labels;
    }

    /**
     * A dialog field is not put in labels itself; only its prefixed items are. A field that is
     * both dialog and table is treated only as a dialog, so it never reaches tables.
     */
    public void addLabel(ParseField f) {
        if (f.isDialog()) {
            // dialog 经过parseField 解析过key, dialogKey.dialogItemKey
            dialog_labels.put(f.getKey(), f);
            f.getDialog_labels().forEach((k, v) -> labels.put(k, v));
        } else {
            labels.put(f.getKey(), f);
            if (f.isTable()) tables.put(f.getKey(), f);
        }
    }

    /**
     * Keeps only fields whose data type is number_type, including items flattened from dialogs.
     */
    public List<ParseField> getLabelsInCondition() {
        if (MapUtils.isEmpty(this.getLabels())) return Collections.emptyList();
        return this.getLabels().values().stream().filter(item -> DataType.number_type.equals(item.getDataType()))
                .collect(Collectors.toList());
    }

    /**
     * Returns a new map in label order that skips component types rejected by
     * FormComponents.noNeedShow; the field objects themselves are shared, not copied.
     */
    public Map<String, ParseField> getFormLabelsInShow() {
        Map<String, ParseField> _r = new LinkedHashMap<>();
        labels.forEach((k, v) -> {
            if (!FormComponents.noNeedShow(v.getType())) {
                _r.put(k, v);
            }
        });
        return _r;
    }

    public Map<String, String> getSimpleFormLabelsInShow() {
        Map<String, String> _r = new LinkedHashMap<>();
        labels.forEach((k, v) -> {
            if (!FormComponents.noNeedShow(v.getType())) {
                _r.put(k, v.getName());
            }
        });
        return _r;
    }
}
