/*
 * Describes how one CSV column is read: the header it matches, the kind of temporal value it holds
 * and the pattern for parsing that value. All three are plain mutable properties with no checks.
 */
package com.syvilin.structure.service;

/**
 * Definition of the CSV column.
 */
public class CsvColumnDefinition {
    private String header;
    private ValueType valueType;
    private String dateTimeFormat;

    public void setHeader(String header) {
        this.header = header;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getHeader() {
        return header;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * This enum is package-private, so only code in this package can name these kinds. Every kind
     * is a date, a time or a date-time.
     */
    enum ValueType {
        LOCAL_DATE,
        LOCAL_DATE_TIME,
        LOCAL_TIME,
        UTC_DATE_TIME
    }
}
