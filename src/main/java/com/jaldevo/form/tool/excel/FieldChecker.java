/*
 * Chooses the checks for a field by its component type and runs them in array order, so the first
 * check that throws stops the rest. Every configured type maps to Check.rules alone, and so does
 * any type that is not configured. As a result, every field is validated against its own rule list
 * whatever its type.
 */
package com.jaldevo.form.tool.excel;

import com.jaldevo.form.tool.parse.FormComponents;
import com.jaldevo.form.tool.parse.ParseField;

import java.util.HashMap;
import java.util.Map;

public class FieldChecker {

    /**
     * Looked up with a field's type string, so its keys must match the FormComponents keys used in
     * config; it is public and mutable, and a later put replaces a type's checks.
     */
    public static Map<String, Check[]> maps = new HashMap<>();

    static {
        config(FormComponents.INPUT, Check.rules);
        config(FormComponents.TEXTAREA, Check.rules);
        config(FormComponents.RADIO, Check.rules);
        config(FormComponents.SELECT, Check.rules);
        config(FormComponents.CHECKBOX, Check.rules);
        config(FormComponents.DATE, Check.rules);
        config(FormComponents.TIME, Check.rules);
        config(FormComponents.NUMBER, Check.rules);
        config(FormComponents.INPUT_NUMBER, Check.rules);
        config(FormComponents.RATE, Check.rules);
        config(FormComponents.SLIDER, Check.rules);
        config(FormComponents.SWITCH, Check.rules);
        config(FormComponents.comSales, Check.rules);
        config(FormComponents.comProfit, Check.rules);
        config(FormComponents.CASCADER, Check.rules);
    }

    private static void config(FormComponents components, Check... checks) {
        maps.put(components.key, checks);
    }


    public static Check[] getHandler(String type) {
        // A type that is not listed falls back to a fresh one-element array that holds
        // Check.rules.
        return maps.getOrDefault(type, new Check[]{Check.rules});
    }

    /**
     * 按字段类型取对应的校验器依次校验，没有配置时使用 Check.rules
     */
    public static void checkBeforeConvert(String value, ParseField field) throws CheckException {
        for (Check c : getHandler(field.getType())) {
            c.checkBeforeConvert(value, field);
        }
    }

    /**
     * Receives the converted value, which Check.rules checks as text.
     */
    public static void checkAfterConvert(Object o, ParseField field) throws CheckException {
        for (Check c : getHandler(field.getType())) {
            c.checkAfterConvert(o, field);
        }
    }
}
