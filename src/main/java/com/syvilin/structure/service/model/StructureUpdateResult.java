/*
 * Pairs two JSON maps, the object before an update and after it, created together by of. Both maps
 * are stored by reference as given, so later changes to them show through the getters.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

public class StructureUpdateResult {

    private Map<String, Object> existingJSON;
    private Map<String, Object> updatedJSON;

    public static StructureUpdateResult of(Map<String, Object> existingJSON, Map<String, Object> updatedJSON) {
        StructureUpdateResult result = new StructureUpdateResult();
        result.setExistingJSON(existingJSON);
        result.setUpdatedJSON(updatedJSON);
        return result;
    }

    public Map<String, Object> getExistingJSON() {
        return existingJSON;
    }

    public Map<String, Object> getUpdatedJSON() {
        return updatedJSON;
    }

    public void setExistingJSON(Map<String, Object> existingJSON) {
        this.existingJSON = existingJSON;
    }

    public void setUpdatedJSON(Map<String, Object> updatedJSON) {
        this.updatedJSON = updatedJSON;
    }
}
