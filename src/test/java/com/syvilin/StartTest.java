/*
 * Starts the application three times with the stubs profile, closing each context before the next.
 * The first start empties the structure database. The second checks that a start on the empty
 * database creates structureDefinition holding its own definition, and the third checks that a
 * further start adds no row.
 */
package com.syvilin;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs first, on an emptied database, before any other test starts a context.
 */
@Order(1)
class StartTest {

    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(StructureApplication.class).profiles("stubs").run();
    }

    @Test
    void firstStartCreatesStructureDefinitionAndSecondCreatesNothing() {
        try (ConfigurableApplicationContext context = start()) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            // Dropping and recreating leaves the database empty for the next start.
            jdbc.execute("DROP DATABASE structure");
            jdbc.execute("CREATE DATABASE structure");
        }
        try (ConfigurableApplicationContext context = start()) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            assertThat(jdbc.queryForList("SELECT type_stored FROM structure.structureDefinition", String.class))
                    .containsExactly("structureDefinition");
        }
        try (ConfigurableApplicationContext context = start()) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            // Still one row, because this start found the definition present and created nothing.
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM structure.structureDefinition", Integer.class)).isEqualTo(1);
        }
    }
}
