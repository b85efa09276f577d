package com.syvilin.structure.service.impl;

import com.syvilin.structure.query.builder.StructureQuery;

import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKey;
import org.springframework.stereotype.Component;

/**
 * Cache key of CacheableStructureQueryServiceImpl: the method, with its parameter types, and all
 * its arguments. A StructureQuery has no equals, so it counts by its JSON.
 */
@Component("structureQueryKeyGenerator")
public class StructureQueryKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        Object[] key = new Object[params.length + 1];
        key[0] = method.toString();
        for (int i = 0; i < params.length; i++) {
            key[i + 1] = params[i] instanceof StructureQuery ? ((StructureQuery) params[i]).toJson() : params[i];
        }
        return new SimpleKey(key);
    }
}
