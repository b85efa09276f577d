/*
 * Holds a create request: a username, a structure type and a mutable query map. The id has no
 * field of its own. It is read from and written to the query map under "id", so getId and setId
 * work only after a query map has been set.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

public class StructureCreateRequest {

    private String type;
    private String username;
    private Map<String, Object> query;

    public static StructureCreateRequest of(String username, String type, Map<String, Object> query) {
        StructureCreateRequest request = new StructureCreateRequest();
        request.setUsername(username);
        request.setType(type);
        request.setQuery(query);
        return request;
    }

    public String getId() {
        // The cast throws ClassCastException if the map holds a non-String id; a missing key gives
        // null.
        return (String) this.getQuery().get("id");
    }

    public void setId(String id) {
        // This writes into the caller's map, because setQuery keeps the reference it was given.
        this.getQuery().put("id", id);
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public Map<String, Object> getQuery() {
        return query;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setQuery(Map<String, Object> query) {
        this.query = query;
    }
}
