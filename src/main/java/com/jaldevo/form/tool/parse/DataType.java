/*
 * Sorts a form field into a coarse data type from its component type key and its table columns.
 */
package com.jaldevo.form.tool.parse;

import com.jaldevo.form.tool.model.FormFieldPo;

import org.apache.commons.collections.CollectionUtils;

public enum DataType {
    number_type,//number
    string_type,//下拉，input，textarea，radio等
    other_type,//复杂、空(table/block...)
    array_type,//数据类型为数组
    timestamp_type;//时间

    public static DataType getDataType(FormFieldPo f) {
        // Type keys are tested first, so a number or date field keeps that type even when it has
        // table columns. A null type matches no key and falls through to the column check.
        if (FormComponents.NUMBER.getKey().equals(f.getType())
                || FormComponents.INPUT_NUMBER.getKey().equals(f.getType())) {
            return number_type;
        }else if(FormComponents.DATE.getKey().equals(f.getType())){
            return timestamp_type;
        }else if(CollectionUtils.isNotEmpty(f.getTableColumns())){//复杂类型
            return other_type;
        }else {
            return string_type;
        }
    }
}
