/*
 * Checked exception that carries a validation message and, optionally, the field that failed, so
 * callers can report which field was wrong.
 */
package com.jaldevo.form.tool.excel;

import com.jaldevo.form.tool.parse.ParseField;

public class CheckException extends Exception {
    private ParseField field;
    private String msg;

    public CheckException(ParseField field, String msg) {
        super(msg);
        this.field = field;
        this.msg = msg;
    }

    public CheckException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public ParseField getField() {
        return field;
    }

    public void setField(ParseField field) {
        this.field = field;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        // Built from msg rather than the superclass text, so setMsg and setField change it; a
        // field named Age with msg X gives [Age]X.
        return this.field == null ? msg : "[" + field.getName() + "]" + msg;
    }
}
