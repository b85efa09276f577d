package com.syvilin.structure.query.builder;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Something that builds an instance of T.
 */
public interface Buildable<T> {

    T build();

    class Utils {

        /**
         * Builds each builder in list order.
         */
        public static <T> List<T> build(List<? extends Buildable<? extends T>> builders) {
            return builders.stream().map(Buildable::build).collect(Collectors.toList());
        }
    }
}
