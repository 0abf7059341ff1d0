/*
 * Functions that turn a cell's raw text into the value stored for a field; FieldConverter reuses
 * these shared instances.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.jaldevo.form.tool.parse.ParseField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public interface Converter {
    /**
     * Returns null for blank text or a missing field and otherwise the text unchanged;
     * FieldConverter also uses it as the gate before any type converter runs.
     */
    Converter def = (s, f) -> StringUtils.isBlank(s) || f == null ? null : s;

    /**
     * Tries the field's own format before the fixed fallback patterns and returns epoch
     * milliseconds.
     */
    Converter time = (s, f) ->
            DateUtil.parse(s, f.getFormat(), "yyyy-MM-ddHH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日", "yyyy-MM-dd").getTime();

    /**
     * Any text that is not a plain integer, such as 3.5 or abc, becomes 0 instead of raising an
     * error.
     */
    Converter number = (s, f) -> NumberUtils.toInt(s, 0);

    Converter options = (s, f) -> {
        if (f.isMultiple()) {
            // Splits on the full-width bar, while the cascader converter splits on the ASCII bar.
            return StrUtil.split(s, "｜");
        }
        return s;
    };

    /**
     * 对数据的进行转换
     *
     * @param s 需要转换的数据
     * @param f 转换数据对应的原始字段
     * @return 转换后的数据
     */
    Object convert(String s, ParseField f);
}
