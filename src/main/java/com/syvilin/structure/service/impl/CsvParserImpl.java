/*
 * Turns CSV text into a JSON array string. The header line is first rewritten by the schema's
 * header swaps. CsvUtils then parses the rebuilt text into one map per row, and Jackson serializes
 * that list.
 */
package com.syvilin.structure.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.common.util.CsvUtils;
import com.syvilin.structure.service.CsvParser;
import com.syvilin.structure.service.CsvSchema;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class CsvParserImpl implements CsvParser {

    private final ObjectMapper objectMapper;
    private final CsvUtils csvUtils = new CsvUtils();

    @Override
    public String getJsonFromCsv(String csvContent, CsvSchema csvSchema) throws Exception {
        String processedCsvContent = processCsvHeadersAndContent(csvContent, csvSchema);
        List<Map<String, ?>> result = csvUtils.parse(processedCsvContent);
        return objectMapper.writeValueAsString(result);
    }

    /**
     * The text is split at the first newline, so the swaps touch only the header row. Text with no
     * newline becomes the whole header with an empty body. Each swap has the form "from:to" and
     * runs in list order through replaceAll, which reads "from" as a regular expression. A swap
     * sees the output of the ones before it: "name:fullName" turns header "id,name" into
     * "id,fullName".
     */
    private String processCsvHeadersAndContent(String csvContent, CsvSchema csvSchema) {
        String header = StringUtils.substringBefore(csvContent, "\n");
        String content = StringUtils.substringAfter(csvContent, "\n");

        if (CollectionUtils.isNotEmpty(csvSchema.getHeaderSwaps())) {
            for (String headerSwap : csvSchema.getHeaderSwaps()) {
                String[] parts = headerSwap.split(":");
                header = header.replaceAll(parts[0], parts[1]);
            }
        }
        return header + "\n" + content;
    }
}
