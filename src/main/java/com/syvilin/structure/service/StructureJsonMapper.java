package com.syvilin.structure.service;

import java.util.List;
import java.util.Map;

/**
 * Generic JSON mapper for structures.
 */
public interface StructureJsonMapper {

    /**
     * Map map to the class.
     *
     * @param map   map to convert
     * @param clazz class to map to
     * @param <T>   type of the class
     * @return instance of the class
     */
    <T> T read(Map<String, Object> map, Class<T> clazz);

    /**
     * Map json body to the class.
     *
     * @param json  json body to convert
     * @param clazz class to map to
     * @param <T>   type of the class
     * @return instance of the class
     */
    <T> T read(String json, Class<T> clazz);

    /**
     * Map array of maps to the list of classes.
     *
     * @param maps  list of maps to convert
     * @param clazz class to map to
     * @param <T>   type of the class
     * @return list of instances of the class
     */
    <T> List<T> read(List<Map<String, Object>> maps, Class<T> clazz);

    /**
     * Map json body to the generic map.
     *
     * @param jsonBody json body to be parsed
     * @return generic map
     */
    Map<String, Object> readMap(String jsonBody);

    /**
     * Convert list of objects to the list of generic maps.
     * Each map represents specific object.
     *
     * @param list list to convert
     * @return list of generic maps
     */
    List<Map<String, Object>> convertToGenerics(List<?> list);

    /**
     * Write object provided as argument to the json body.
     *
     * @param value obj to convert
     */
    String write(Object value);
}
