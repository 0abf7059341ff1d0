/*
 * Maps each form component type key to a ParseHandler that turns a raw submitted value into the
 * display value of a ParseFieldRecord. Constants built with only a key get the default handler;
 * others carry a shared handler or an inline lambda. At class load a static map is filled from
 * each constant's key to its handler, and parse looks up the field's type there, runs the handler,
 * then optionally applies a second converter held by an EformTool. Two helpers tell which
 * component types are skipped for display or for export.
 */
package com.jaldevo.form.tool.parse;

import com.alibaba.fastjson.JSONObject;
import com.jaldevo.form.tool.EformTool;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public enum  FormComponents {
    INPUT("input"),
    TEXTAREA("textarea"),
    SELECT("select"),
    RADIO("radio"),
    CHECKBOX("checkbox"),
    DATE("date", ParseHandler.date),
    TIME("time"),
    FILEUPLOAD("fileUpload", ParseHandler.upload),
    IMGUPLOAD("imgupload", ParseHandler.upload),
    PROCESSINFO("processInfo"),
    IFRAME("iframe"),
    GRID("grid"),
    NUMBER("number"),
    INPUT_NUMBER("inputNumber"),
    RATE("rate"),
    FORUM("forum"),
    DISTPICKER("distpicker", ParseHandler.distpicker),
    DATECALENDAR("dateCalendar", (obj,field,record,eform)->{
        if(obj==null){
            record.setValue(null);
        }else {
            try {
                // The input must match the pattern exactly. The time is read in UTC, as the
                // trailing Z says, and formatted in the default zone. Unparseable text prints a
                // stack trace and clears the value.
                record.setValue(FastDateFormat.getInstance("yyyy年MM月dd日").format(FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")).parse(obj.toString())));
            }catch (ParseException e){
                e.printStackTrace();
                record.setValue(null);
            }
        }
    }),
    /**
     * The value becomes its toString text, so a number 30 is stored as "30".
     */
    SLIDER("slider", (obj,field,record,eform)->{
        if(obj==null){
            record.setValue(null);
        }else {
            record.setValue(obj.toString());
        }
    }),
    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives 是, while "1",
     * "yes" or any other text gives 否.
     */
    SWITCH("switch", (obj,field,record,eform)->{
        if(obj==null){
            record.setValue(null);
        }else {
            record.setValue(Boolean.valueOf(obj.toString())?"是":"否");
        }
    }),
    CASCADER("cascader", ParseHandler.cascader),
    BLOCK("block",ParseHandler.table),
    FORM2D("2dform",ParseHandler.table),
    TABLE("table",ParseHandler.table),
    SUBTABLE("subTable",ParseHandler.table),
    LINK("link"),
    ALERT("alert"),
    DIVIDERS("dividers"),
    DIVIDER("divider"),
    TEXT("text"),
    /**
     * Every comma is replaced with 年, so "2020,100" becomes "2020年100"; text without a comma is
     * stored unchanged.
     */
    comSales("comSales", (obj,field,record,eform)->{
        if(obj==null){
            record.setValue(null);
        }else {
            String value = obj.toString();
            if (value.contains(",")) {
                record.setValue(value.replace(",","年"));
            }else {
                record.setValue(value);
            }
        }
    }),
    /**
     * Same conversion as comSales: each comma becomes 年, and other text passes through.
     */
    comProfit("comProfit", (obj,field,record,eform)->{
        if(obj==null){
            record.setValue(null);
        }else {
            String value = obj.toString();
            if (value.contains(",")) {
                record.setValue(value.replace(",","年"));
            }else {
                record.setValue(value);
            }
        }
    }),
    region("region", (obj,field,record,eform)->{
        // Unlike the other handlers, a null value returns without touching the record, so any
        // value already set on it stays.
        if(obj==null){
            return;
        }else {
            //{"province":{"text":"","value":""},"city":{"text":"","value":""},"area":{"text":"","value":""},"town":{"text":null,"value":null},"address":""}
            if(obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                // A missing sub-object gives an empty string, but a present one whose value is
                // null gives null. Both are dropped by the blank filter below.
                String province = jsonObject.getJSONObject("province") == null ? "" : jsonObject.getJSONObject("province").getString("value");
                String city = jsonObject.getJSONObject("city") == null ? "" : jsonObject.getJSONObject("city").getString("value");
                String area = jsonObject.getJSONObject("area") == null ? "" : jsonObject.getJSONObject("area").getString("value");
                String town = jsonObject.getJSONObject("town") == null ? "" : jsonObject.getJSONObject("town").getString("value");
                // 地址字段
                String address = jsonObject.get("address") == null ? "" : StringUtils.deleteWhitespace(jsonObject.get("address").toString());
                // Blank parts are dropped and the rest are joined with single spaces, so province
                // "A", an empty city and area "C" give "A C".
                record.setValue(Stream.of(province,city,area,town,address).filter(e-> StringUtils.isNoneBlank(e)).collect(Collectors.joining(" ")));
            }else record.setValue(obj.toString());
        }
    });

    /**
     * The key is public and settable, but the lookup map is filled once from the keys at class
     * load, so changing a key later does not change which handler getHandler returns.
     */
    public String key;
    private ParseHandler handler;

    /**
     * Shared, non-final static map from type key to handler. It is read by getHandler and written
     * only in the static block below.
     */
    static public Map<String,ParseHandler> maps = null;

    static {
        if(maps==null){
            maps = new HashMap<>();
            for(FormComponents it:FormComponents.values()){
                maps.put(it.key,it.handler);
            }
        }
    }

    FormComponents(String key,ParseHandler handler){
        this.key=key;
        this.handler=handler;
    }

    /**
     * A constant declared with only a key falls back to the default handler, ParseHandler.def.
     */
    FormComponents(String key){
        this.key=key;
        this.handler=ParseHandler.def;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ParseHandler getHandler() {
        return handler;
    }

    public void setHandler(ParseHandler handler) {
        this.handler = handler;
    }

    /**
     * An unknown type, or a null type, yields ParseHandler.def rather than null, so parse always
     * has a handler to call.
     */
    public static ParseHandler getHandler(String type) {
        return maps.getOrDefault(type,ParseHandler.def);
    }

    public static void parse(Object obj, ParseField field, ParseFieldRecord record, EformTool eformTool) {
        // The handler runs first, then any second converter registered for the type replaces the
        // value with its result. A null eformTool, as from a ParseForm alone, skips them.
        getHandler(field.getType()).convert(obj,field,record,eformTool);
        if(eformTool != null && eformTool.secondConverters.containsKey(field.getType())) {
            record.setValue(eformTool.secondConverters.get(field.getType()).apply(record.getValue()));
        }
    }
    //容器内部内容解析，请忽略二次转化函数。
    public static void parse(Object obj, ParseField field, ParseFieldRecord record) {
        getHandler(field.getType()).convert(obj,field,record,null);
    }

    /**
     * Each call builds a new list and matches exactly and case-sensitively; a null type returns
     * false.
     */
    public static boolean noNeedShow(String type){
        return Arrays.asList(LINK.key,ALERT.key,DIVIDER.key,DIVIDERS.key,TEXT.key).contains(type);
    }
    /**
     * Extends the noNeedShow keys with the file and image upload types, so upload fields are shown
     * but not exported.
     */
    public static boolean noNeedExport(String type){
        return Arrays.asList(LINK.key,ALERT.key,DIVIDER.key,DIVIDERS.key,TEXT.key,FILEUPLOAD.key,IMGUPLOAD.key).contains(type);
    }
}
