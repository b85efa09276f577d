/*
 * Converts between structure JSON, generic maps and typed objects with one shared Jackson mapper.
 * The mapper leaves null fields out when writing and ignores unknown properties when reading. It
 * registers InstantModule and TimestampModule for time values. Parse failures are rethrown as
 * IllegalArgumentException. Null or blank input gives null or an empty list, depending on the
 * method.
 */
package com.syvilin.structure.service.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.utils.InstantModule;
import com.syvilin.utils.TimestampModule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StructureJsonMapperImpl implements StructureJsonMapper {

    /**
     * Static and built once. A configured ObjectMapper is thread-safe, so all calls share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(InstantModule.INSTANCE)
            .registerModule(TimestampModule.INSTANCE);

    @Override
    public <T> T read(final Map<String, Object> structure, Class<T> clazz) {
        // convertValue converts in memory without producing text. A failed conversion surfaces as
        // Jackson's own IllegalArgumentException.
        return MAPPER.convertValue(structure, clazz);
    }

    @Override
    public <T> T read(String structureJson, Class<T> clazz) {
        try {
            // The checked JsonProcessingException is wrapped in an unchecked
            // IllegalArgumentException, so callers need no throws clause.
            return MAPPER.readValue(structureJson, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public <T> List<T> read(List<Map<String, Object>> structures, Class<T> clazz) {
        // A null or empty input list gives an immutable empty list, never null.
        if (CollectionUtils.isEmpty(structures)) {
            return Collections.emptyList();
        }

        return structures.stream().map(s -> MAPPER.convertValue(s, clazz)).collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> readMap(String json) {
        try {
            // Blank text, including whitespace only, returns null instead of an empty map.
            if (StringUtils.isBlank(json)) {
                return null;
            }
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not parse", e);
        }
    }

    @Override
    public List<Map<String, Object>> convertToGenerics(List<?> json) {
        // Null in gives null out. Otherwise each element is converted into a map with string keys.
        if (json == null) {
            return null;
        }
        return MAPPER.convertValue(json, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    @Override
    public String write(Object object) {
        try {
            // A null object returns null rather than the JSON text "null".
            if (object == null) {
                return null;
            }

            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not parse", e);
        }
    }

}
