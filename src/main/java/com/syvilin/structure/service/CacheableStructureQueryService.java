package com.syvilin.structure.service;

/**
 * Query service for cacheable structure.
 */
public interface CacheableStructureQueryService extends StructureQueryService {
}
