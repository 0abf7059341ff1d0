/*
 * Pairs a list of FormFieldPo field descriptions with one FormConfigPo config, storing and
 * returning both by reference, so either stays null until set.
 */
package com.jaldevo.form.tool.model;

import java.util.List;

/**
 * description: 表单结构描述对象
 */
public class FormStructPo {

    private List<FormFieldPo> list;
    private FormConfigPo config;

    public List<FormFieldPo> getList() {
        return list;
    }

    public void setList(List<FormFieldPo> list) {
        this.list = list;
    }

    public FormConfigPo getConfig() {
        return config;
    }

    public void setConfig(FormConfigPo config) {
        this.config = config;
    }
}
