package com.jaldevo.form.tool.excel;

import java.util.Map;

import lombok.Data;

@Data
public class ImportParseData {
    /**
     * num is the data row number from 1, ext every column of the row by key, and records the
     * record as JSON text; error holds the check messages instead of records.
     */
    int num;
    Map<String, String> ext;
    String error;
    String records;
}
