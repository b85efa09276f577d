/*
 * Carries a single flag saying whether any difference was found.
 */
package com.syvilin.structure.schema;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class StructureSchemaDiff {
    private boolean anyDifference;
}
