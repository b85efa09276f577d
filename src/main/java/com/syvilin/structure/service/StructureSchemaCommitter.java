/*
 * Declares the storage steps for a structure schema: creating, recreating and dropping its table,
 * and recording the schema definition itself.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureSchema;

public interface StructureSchemaCommitter {

    void createTableForSchema(StructureSchema structureSchema);

    void createSchemaDefinitionEntry(StructureSchema structureSchema);

    void recreateTableForSchema(StructureSchema structureSchema);

    void dropTableForSchema(StructureSchema structureSchema);

}
