/*
 * Holds one validation rule for a form field as three plain strings (a trigger, a message and a
 * type), each set and read through its accessor with no checks.
 */
package com.jaldevo.form.tool.model;

public class  FormFieldRule {

    private String trigger; //验证触发规则
    private String msg;
    private String customerType; // rule的类型

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }
}
