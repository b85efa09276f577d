/*
 * Inherits every member of the update request and adds none.
 */
package com.syvilin.structure.service.model;

public class StructurePersistRequest extends StructureUpdateRequest {

}
