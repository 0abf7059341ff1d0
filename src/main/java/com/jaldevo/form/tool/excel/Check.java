/*
 * Validates a cell value against the named rules on its field and throws CheckException with the
 * message of the first rule that fails. Check.rules looks up each rule name in CheckRule's static
 * map of validators. A validator returns null on a pass and a message on a failure.
 * checkBeforeConvert checks the raw cell text, and checkAfterConvert checks the text of the
 * converted value.
 */
package com.jaldevo.form.tool.excel;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;

import com.jaldevo.form.tool.parse.ParseField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Check {

    /**
     * Shared stateless instance; a null or empty message from CheckRule means the value passed.
     */
    Check rules = new Check() {
        @Override
        public void checkBeforeConvert(String value, ParseField field) throws CheckException {
            // A null value fails every known rule, because each validator needs a String; a field
            // with no rules always passes.
            String res = CheckRule.check(field.getRules(), value);
            if (StrUtil.isNotEmpty(res)) {
                throw new CheckException(field, res);
            }
        }

        @Override
        public void checkAfterConvert(Object value, ParseField field) throws CheckException {
            // The rules read text, so a converted value is checked as its text.
            String res = CheckRule.check(field.getRules(), value == null ? null : value.toString());
            if (StrUtil.isNotEmpty(res)) {
                throw new CheckException(field, res);
            }
        }
    };


    void checkBeforeConvert(String s, ParseField field) throws CheckException;

    void checkAfterConvert(Object value, ParseField field) throws CheckException;


    class CheckRule {

        /**
         * Keyed by the exact, case-sensitive rule name stored on a field; each function returns
         * null to pass or a user-facing message to fail.
         */
        static Map<String, Function<Object, String>> map = new HashMap<>();

        static {
            // Every rule passes only String input; checkAfterConvert hands it a converted value as
            // text.
            map.put("isnum", o -> {
                if (o instanceof String && Validator.isNumber(String.valueOf(o))) {
                    return null;
                } else {
                    return "请输入数字";
                }
            });
            map.put("phone", o -> {
                if (o instanceof String && Validator.isMobile(String.valueOf(o))) {
                    return null;
                } else {
                    return "请输入正确的手机号";
                }
            });
            map.put("url", o -> {
                if (o instanceof String && Validator.isUrl(String.valueOf(o))) {
                    return null;
                } else {
                    return "请输入正确的URL";
                }
            });
            map.put("email", o -> {
                if (o instanceof String && Validator.isEmail(String.valueOf(o))) {
                    return null;
                } else {
                    return "请输入正确的邮箱地址";
                }
            });
            map.put("idNumber", o -> {
                if (o instanceof String && Validator.isCitizenId(String.valueOf(o))) {
                    return null;
                } else {
                    return "请输入正确的身份证号";
                }
            });
        }

        /**
         * 检查
         */
        public static String check(final String rule, Object o) {
            // A rule name that is not in the map yields an empty string, which callers treat as a
            // pass, so such names never reject a value.
            if (map.containsKey(rule)) {
                return map.get(rule).apply(o);
            }
            return "";
        }

        /**
         * Stops at the first failing rule: with rules [isnum, phone] and value abc, isnum returns
         * its message and phone never runs.
         */
        public static String check(final List<String> rules, Object o) {
            // A null or empty rule list means no constraints.
            if (CollectionUtil.isEmpty(rules)) {
                return null;
            }
            for (String rule : rules) {
                String res = check(rule, o);
                if (StrUtil.isNotEmpty(res)) {
                    return res;
                }
            }
            return null;
        }

    }
}
