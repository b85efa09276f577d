package com.syvilin.structure.schema;

/**
 * Difference between the two structure definitions.
 * Indicates if there are any changes.
 */
public class StructureDefinitionDiff {

    /**
     * Defaults to false, so a new diff reports no changes until this is set.
     */
    private boolean anyDifference;

    public boolean isAnyDifference() {
        return anyDifference;
    }

    public void setAnyDifference(boolean anyDifference) {
        this.anyDifference = anyDifference;
    }
}
