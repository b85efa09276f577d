package com.syvilin.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Reads CSV text whose first row names the columns.
 */
public class CsvUtils {

    /**
     * One map per data row, keyed by the header row's names.
     */
    public List<Map<String, ?>> parse(String csv) throws IOException {
        CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
        try (CSVParser parser = format.parse(new StringReader(csv))) {
            return parser.getRecords().stream().map(r -> (Map<String, ?>) r.toMap()).collect(Collectors.toList());
        }
    }
}
