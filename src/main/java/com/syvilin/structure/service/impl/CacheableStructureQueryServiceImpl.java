/*
 * Caches structure lookups by wrapping StructureService. Each method passes its arguments
 * unchanged to the delegate method of the same name. Spring's caching proxy stores the returned
 * value in the "CacheableStructure" cache. Keys come from the bean named
 * structureQueryKeyGenerator, not from Spring's default key built from the parameters, so which
 * calls share an entry depends on that generator.
 */
package com.syvilin.structure.service.impl;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.CacheableStructureQueryService;
import com.syvilin.structure.service.StructureService;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@CacheConfig(cacheNames = "CacheableStructure", keyGenerator = "structureQueryKeyGenerator")
@Slf4j
public class CacheableStructureQueryServiceImpl implements CacheableStructureQueryService {

    private final StructureService structureService;

    @Override
    @Cacheable
    public List<Map<String, Object>> query(StructureQuery structureQuery) {
        return structureService.query(structureQuery);
    }

    @Override
    @Cacheable
    public BigInteger count(StructureQuery structureQuery) {
        return structureService.count(structureQuery);
    }

    @Override
    @Cacheable
    public Map<String, Object> queryById(String type, UUID id) {
        return structureService.queryById(type, id);
    }

    /**
     * Both queryById overloads write to the same named cache, so keeping their entries apart is up
     * to the key generator.
     */
    @Override
    @Cacheable
    public Map<String, Object> queryById(String type, UUID uuid, StructureQuery structureQuery) {
        return structureService.queryById(type, uuid, structureQuery);
    }

    @Override
    @Cacheable
    public List<Map<String, Object>> queryByIds(String type, List<UUID> ids) {
        return structureService.queryByIds(type, ids);
    }

    @Override
    @Cacheable
    public Map<String, Object> queryByIdAndVersion(String type, UUID uuid, Integer version) {
        return structureService.queryByIdAndVersion(type, uuid, version);
    }

    @Override
    @Cacheable
    public List<Map<String, Object>> queryWithParams(String type, Map<String, Object> params) {
        return structureService.queryWithParams(type, params);
    }

}
