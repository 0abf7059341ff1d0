/*
 * Mutable bean for one form field: its model key, component type, display name, component settings
 * and rule list. It also holds two nested lists of the same type, for a table's columns and a
 * dialog's inner fields, which makes the structure recursive. Getters return the stored objects
 * and setters store what they are given, with no checks or copies.
 */
package com.jaldevo.form.tool.model;

import java.util.List;

/**
 * description: 表单中的一个字段
 */
public class FormFieldPo {

    private String model; //字段key
    private String type; //组件类型
    private String name;
    private FormFieldOption options;
    /**
     * Null until set; nothing here fills in an empty list.
     */
    private List<FormFieldRule> rules;
    /**
     * Each column is a full field and may carry its own nested lists in turn.
     */
    private List<FormFieldPo> tableColumns; //子表的列
    private List<FormFieldPo> labelList; //弹窗内的字段

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FormFieldOption getOptions() {
        return options;
    }

    public void setOptions(FormFieldOption options) {
        this.options = options;
    }

    public List<FormFieldRule> getRules() {
        return rules;
    }

    public void setRules(List<FormFieldRule> rules) {
        this.rules = rules;
    }

    public List<FormFieldPo> getTableColumns() {
        return tableColumns;
    }

    public void setTableColumns(List<FormFieldPo> tableColumns) {
        this.tableColumns = tableColumns;
    }

    public List<FormFieldPo> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<FormFieldPo> labelList) {
        this.labelList = labelList;
    }
}
