/*
 * Mutable bean for a field's component settings: date pattern, required and multiple flags,
 * contact type, address depth, sub-type and the list of choices. Each getter returns its field as
 * stored and each setter overwrites it with no check.
 */
package com.jaldevo.form.tool.model;

import java.util.List;

/**
 * description: 表单字段的组件配置
 */
public class FormFieldOption {

    private String format; //日期格式
    /**
     * The two primitive flags read false when never set, while the object fields stay null until a
     * setter runs.
     */
    private boolean required;
    private boolean multiple;
    private String contactType;
    private String town; //地址层级
    private String type; //二级类型，如 datetimerange
    /**
     * The getter hands back this same list, so edits made through it change this option object.
     */
    private List<FormFieldOptionOptions> options;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FormFieldOptionOptions> getOptions() {
        return options;
    }

    public void setOptions(List<FormFieldOptionOptions> options) {
        this.options = options;
    }
}
