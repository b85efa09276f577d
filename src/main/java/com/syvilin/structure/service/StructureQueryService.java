package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Query service for structures.
 */
public interface StructureQueryService {

    /**
     * Query structure with specified query.
     *
     * @param structureQuery query to execute.
     */
    List<Map<String, Object>> query(StructureQuery structureQuery);

    /**
     * Count entries matching specified query.
     *
     * @param structureQuery query to use for count.
     * @return number of queried rows
     */
    BigInteger count(StructureQuery structureQuery);

    /**
     * Query by id.
     *
     * @param type type of the structure.
     * @param id   id to query by.
     * @return json data for the entry with specified id.
     */
    Map<String, Object> queryById(String type, UUID id);

    /**
     * Query by id.
     *
     * @param type  type of the structure.
     * @param id    id to query by.
     * @param query additional query attributes.
     * @return json data for the entry with specified id.
     */
    Map<String, Object> queryById(String type, UUID id, StructureQuery query);

    /**
     * Query by multiple ids.
     *
     * @param type type of the structure.
     * @param ids  ids to query by.
     * @return json data for the entries with specified ids.
     */
    List<Map<String, Object>> queryByIds(String type, List<UUID> ids);

    /**
     * Query by id and version.
     *
     * @param type    type of the structure.
     * @param id      id of the entry.
     * @param version version of the entry.
     * @return json data for the entry with specified id and version.
     */
    Map<String, Object> queryByIdAndVersion(String type, UUID id, Integer version);

    /**
     * Query structure with specified params.
     *
     * @param type   type of the structure.
     * @param params params to query with.
     */
    List<Map<String, Object>> queryWithParams(String type, Map<String, Object> params);
}
