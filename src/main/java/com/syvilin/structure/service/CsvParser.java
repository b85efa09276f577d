package com.syvilin.structure.service;

/**
 * Service used to parse CSV strings and produce JSON strings according to the schema.
 */
public interface CsvParser {

    /**
     * Parse specified CSV according to the schema.
     *
     * @param csv    csv to parse
     * @param schema schema to use
     * @return json body
     */
    String getJsonFromCsv(String csv, CsvSchema schema) throws Exception;
}
