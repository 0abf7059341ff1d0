/*
 * Converts a cell's text into the value a form field stores and chooses the converter by the
 * field's component type. parse runs Converter.def first as a gate, so blank text or a missing
 * field yields null and no type converter runs. Otherwise the converter registered for the type
 * runs, and a type with no converter keeps the text as it is. Any exception during conversion is
 * printed and turned into null.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.jaldevo.form.tool.parse.FormComponents;
import com.jaldevo.form.tool.parse.ParseField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 对应不同组件值的转换
 */
public class FieldConverter {

    /**
     * Public and mutable; a put here replaces the built-in converter for that type key.
     */
    public static Map<String, Converter> maps = new HashMap<>();

    static {
        config(FormComponents.INPUT, Converter.def);
        config(FormComponents.TEXTAREA, Converter.def);
        config(FormComponents.RADIO, Converter.def);
        config(FormComponents.SELECT, Converter.options);
        config(FormComponents.CHECKBOX, Converter.options);
        config(FormComponents.CASCADER, (s, f) -> {
            if (f.isMultiple()) {
                // With multiple, "a/b|c/d" becomes [[a, b], [c, d]].
                return Arrays.stream(StrUtil.split(s, "|")).map(i -> StrUtil.split(i, "/")).collect(Collectors.toList());
            } else {
                return StrUtil.split(s, "/");
            }
        });
        config(FormComponents.DATE, (s, f) -> {
            // Each part split on 至 is parsed on its own, giving a list of epoch milliseconds.
            if ("datetimerange".equals(f.getOptionType())) {
                return Arrays.stream(StrUtil.split(s, "至")).map(i -> Converter.time.convert(i, f)).collect(Collectors.toList());
            }
            return Converter.time.convert(s, f);
        });
        // Parses with the field's format or the fallback pattern, then formats back to the field's
        // format, so the stored value stays text.
        config(FormComponents.TIME, (s, f) -> DateUtil.format(DateUtil.parse(s, f.getFormat(), "yyyy-MM-ddHH:mm:ss"), f.getFormat()));
        // Unlike the integer types, invalid text throws here, and parse turns that into null
        // instead of 0.
        config(FormComponents.NUMBER, (s, f) -> NumberUtils.createBigDecimal(s));
        config(FormComponents.INPUT_NUMBER, Converter.number);
        config(FormComponents.RATE, Converter.number);
        config(FormComponents.SLIDER, Converter.number);
        config(FormComponents.SWITCH, (s, f) -> {
            // Only the exact text 是 becomes true; any other non-blank text becomes false.
            return "是".equals(s);
        });
        config(FormComponents.comSales, (s, f) -> {
            // Replaces every occurrence of 年 with a comma.
            return s.replace("年", ",");
        });
        config(FormComponents.comProfit, (s, f) -> {
            return s.replace("年", ",");
        });
    }

    private static void config(FormComponents components, Converter converter) {
        maps.put(components.key, converter);
    }


    private static Converter getHandler(String type) {
        return maps.getOrDefault(type, Converter.def);
    }

    /**
     * 对excel的值转换文符合要求的对象，
     * 都是通过maps.getOrDefault取的值，如果没有手动配置，都会取def
     */
    public static Object parse(String value, ParseField field) {
        try {
            // The Optional only gates on def's result; the type converter receives the original
            // value, not that result.
            return Optional.ofNullable(Converter.def.convert(value, field)).map(s -> getHandler(field.getType()).convert(value, field)).orElse(null);
        } catch (Exception e) {
            // The caller sees only null; the cause goes to standard output.
            System.out.println("FieldConverter error " + field.getType() + ":" + e.getMessage());
            return null;
        }
    }
}
