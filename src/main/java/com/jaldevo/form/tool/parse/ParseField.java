/*
 * Turns one form field definition into a flat, serializable description: it copies the field's
 * identity and option settings, and recursively converts table columns and dialog items into child
 * ParseField objects. Table children are kept in table_labels under their own keys. Dialog
 * children get the parent key as a prefix so they stay unique once a form flattens them. The
 * lookup methods below read only table_labels, except getSimpleDialogLabels.
 */
package com.jaldevo.form.tool.parse;

import com.jaldevo.form.tool.model.FormFieldOptionOptions;
import com.jaldevo.form.tool.model.FormFieldPo;
import com.jaldevo.form.tool.model.FormFieldRule;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections.CollectionUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class ParseField implements Serializable {
    private String key;
    private String type;
    private String name;
    private boolean isTable;
    private boolean isDialog;
    private boolean require;
    private String contactType;

    private String town;
    private String optionType;
    private String format;
    private boolean multiple;
    private List<String> options;
    private List<String> rules;
    private DataType dataType;
    /**
     * Both child maps keep the source order; a repeated child key overwrites the earlier entry but
     * keeps its first position.
     */
    private LinkedHashMap<String, ParseField> table_labels = new LinkedHashMap<>();
    private LinkedHashMap<String, ParseField> dialog_labels = new LinkedHashMap<>();


    public ParseField(FormFieldPo f) {
        this.key = f.getModel();
        this.type = f.getType();
        this.name = f.getName();
        // Every options read assumes f.getOptions() is not null.
        this.format = f.getOptions().getFormat();
        this.dataType = DataType.getDataType(f);
        this.require = f.getOptions().isRequired();
        this.multiple = f.getOptions().isMultiple();
        this.contactType = f.getOptions().getContactType();
        this.town = f.getOptions().getTown();
        this.optionType = f.getOptions().getType();

        // options and rules stay null, not empty, when the source lists are empty or missing.
        if (CollectionUtils.isNotEmpty(f.getOptions().getOptions()))
            this.options = f.getOptions().getOptions().stream().map(FormFieldOptionOptions::getValue).collect(Collectors
                    .toList());
        if (CollectionUtils.isNotEmpty(f.getRules()))
            this.rules = f.getRules().stream().map(FormFieldRule::getCustomerType).collect(Collectors.toList());
        this.isTable = CollectionUtils.isNotEmpty(f.getTableColumns());
        if (isTable)
            f.getTableColumns().forEach(_i -> {
                ParseField _f = new ParseField(_i);
                table_labels.put(_f.getKey(), _f);
            });
        this.isDialog = CollectionUtils.isNotEmpty(f.getLabelList());
        if (isDialog) f.getLabelList().forEach(_i -> {
            ParseField _f = new ParseField(_i);
            // A dialog child keyed "b" under parent "a" is stored as "a.b"; the prefix is applied
            // after the child has already built its own children.
            _f.setKey(this.key + "." + _f.getKey());
            dialog_labels.put(_f.getKey(), _f);
        });
    }

    /**
     * Builds a bare input field through the private constructor; options, rules, format and
     * dataType stay null.
     */
    public static ParseField inputField(String key, String name) {
        ParseField field = new ParseField();
        field.key = key;
        field.type = FormComponents.INPUT.key;
        field.name = name;
        field.isTable = false;
        return field;
    }

    public LinkedHashMap<String, String> getSimpleLabels() {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();
        table_labels.forEach((k, v) -> res.put(k, v.getName()));
        return res;
    }

    /**
     * Matches column types with type.equals, so type must not be null; a field with no table
     * columns gives an empty list.
     */
    public List<ParseField> getSubFieldByType(String type) {
        return table_labels.values().stream().filter(f -> type.equals(f.getType())).collect(Collectors.toList());
    }

    public ParseField getOneSubFieldByType(String type) {
        return table_labels.values().stream().filter(f -> type.equals(f.getType())).findFirst().orElse(null);
    }

    public LinkedHashMap<String, String> getSimpleDialogLabels() {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();
        dialog_labels.forEach((k, v) -> res.put(k, v.getName()));
        return res;
    }

}
