package com.syvilin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the back end. Scheduling runs the definition loader's reload, caching serves the
 * cacheable query service.
 */
@SpringBootApplication
@EnableScheduling
@EnableCaching
public class StructureApplication {

    public static void main(String[] args) {
        SpringApplication.run(StructureApplication.class, args);
    }
}
