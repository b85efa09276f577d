/*
 * Holds an identifier and audit data for subclasses: when an object was created and last modified,
 * and who made each change. Every field is a plain mutable property with no validation, so a new
 * instance has all five values null until they are set.
 */
package com.syvilin.structure.schema;

import java.time.Instant;

/**
 * Abstract structure, base class with id and audit attributes.
 */
public abstract class AbstractStructure {

    /**
     * No value is generated here; the id stays null until a caller sets it.
     */
    private String id;
    private Instant createdAtUtc;
    private Instant lastModifiedAtUtc;
    private String createdBy;
    private String lastModifiedBy;

    public String getId() {
        return id;
    }

    public Instant getCreatedAtUtc() {
        return createdAtUtc;
    }

    public Instant getLastModifiedAtUtc() {
        return lastModifiedAtUtc;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAtUtc(Instant createdAtUtc) {
        this.createdAtUtc = createdAtUtc;
    }

    public void setLastModifiedAtUtc(Instant lastModifiedAtUtc) {
        this.lastModifiedAtUtc = lastModifiedAtUtc;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }
}
