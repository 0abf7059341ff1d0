/*
 * Holds a key with three boxed Boolean flags (show, edit and require), so each flag can be null as
 * well as true or false. Callers that unbox them must handle null.
 */
package com.jaldevo.form.tool.parse;

import java.io.Serializable;

public class FieldConfig implements Serializable {

    private String key;
    private Boolean show;
    private Boolean edit;
    private Boolean require;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Boolean getEdit() {
        return edit;
    }

    public void setEdit(Boolean edit) {
        this.edit = edit;
    }

    public Boolean getRequire() {
        return require;
    }

    public void setRequire(Boolean require) {
        this.require = require;
    }
}
