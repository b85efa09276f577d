/*
 * Groups the CSV-wide settings: a list of header swaps and the per-column definitions. Both lists
 * are stored by reference and stay null until they are set.
 */
package com.syvilin.structure.service;

import java.util.List;

/**
 * CSV schema details.
 */
public class CsvSchema {
    private List<String> headerSwaps;
    private List<CsvColumnDefinition> columnDefinitions;

    public void setHeaderSwaps(List<String> headerSwaps) {
        this.headerSwaps = headerSwaps;
    }

    public void setColumnDefinitions(List<CsvColumnDefinition> columnDefinitions) {
        this.columnDefinitions = columnDefinitions;
    }

    public List<String> getHeaderSwaps() {
        return headerSwaps;
    }

    public List<CsvColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }
}
