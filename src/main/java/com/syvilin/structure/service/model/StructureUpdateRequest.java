/*
 * Extends the create request with a version, which is also kept in the query map, under "version".
 * The static of repeats the parent's setup so that the object it returns is this subtype.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

public class StructureUpdateRequest extends StructureCreateRequest {

    public static StructureUpdateRequest of(String username, String type, Map<String, Object> query) {
        StructureUpdateRequest request = new StructureUpdateRequest();
        request.setUsername(username);
        request.setType(type);
        request.setQuery(query);
        return request;
    }

    public Integer getVersion() {
        // Any value there that is not an Integer makes the cast throw ClassCastException.
        return (Integer) this.getQuery().get("version");
    }

    public void setVersion(Integer version) {
        this.getQuery().put("version", version);
    }

}
