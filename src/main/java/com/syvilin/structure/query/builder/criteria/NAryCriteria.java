package com.syvilin.structure.query.builder.criteria;

import java.util.List;

/**
 * An n-ary criteria which supports multiple sub-criteria (e.g. AND, OR).
 */
public interface NAryCriteria extends Criteria {

    /**
     * Children in the order they were added. This is shared by AND and OR.
     */
    List<Criteria> getCriteria();
}
