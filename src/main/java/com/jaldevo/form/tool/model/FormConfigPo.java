package com.jaldevo.form.tool.model;

/**
 * description: 表单全局配置，当前没有读取其中的字段
 */
public class FormConfigPo {
}
