/*
 * Bean for one choice that holds only its value string, null until set.
 */
package com.jaldevo.form.tool.model;

/**
 * description: 下拉、单选、多选组件的一个可选项
 */
public class FormFieldOptionOptions {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
