package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;

import java.util.Map;

/**
 * Structure service.
 */
public interface StructureService extends StructureQueryService {

    /**
     * Create an entry using specified request.
     */
    Map<String, Object> create(StructureCreateRequest request);

    /**
     * Perform an update operation using specified request.
     */
    StructureUpdateResult update(StructureUpdateRequest request);

    /**
     * Delete entries matching specified query.
     */
    void delete(StructureQuery structureQuery);

    /**
     * Persist an entry using specified request.
     */
    Map<String, Object> persist(StructurePersistRequest request);
}
