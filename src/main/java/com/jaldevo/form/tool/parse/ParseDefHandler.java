/*
 * Default converter that writes a field's raw value into its record as text.
 */
package com.jaldevo.form.tool.parse;

import com.alibaba.fastjson.JSONArray;
import com.jaldevo.form.tool.EformTool;

import org.apache.commons.lang3.StringUtils;

public class ParseDefHandler implements ParseHandler {


    @Override
    public void convert(Object obj, ParseField field, ParseFieldRecord record, EformTool eformTool) {
        // A null value leaves the record untouched, a JSONArray such as [1,2] becomes "1,2", and
        // any other value is stored as its toString text.
        if(obj == null)return;
        if(obj instanceof  JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            record.setValue(StringUtils.join(jsonArray, ","));
        }else{
            record.setValue(obj.toString());
        }
    }
}
