package com.syvilin.structure.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The warehouse database, its persistence unit and transactions, and the queue of warehouse
 * records. Only under the warehouse profile.
 */
@Configuration
@Profile("WAREHOUSE_AWS_MYSQL")
public class WarehouseConfiguration {

	@Bean(name = "warehouseDataSource")
	@ConfigurationProperties(prefix = "warehouse.datasource")
	public DataSource warehouseDataSource() {
	    // Spring binds the warehouse.datasource.* properties onto this instance after it is created.
	    return DataSourceBuilder.create().build();
	}

	@Bean(name = "warehouseEntityManagerFactory")
	public LocalContainerEntityManagerFactoryBean warehouseEntityManagerFactory(
			EntityManagerFactoryBuilder builder,
			@Qualifier("warehouseDataSource") DataSource dataSource) {
	    return builder
	              .dataSource(dataSource)
	              .packages(
	            		  "com.syvilin.warehouse")
	              .persistenceUnit("warehousePersistenceUnit")
	              .build();
	}

	@Bean(name = "warehouseTransactionManager")
	public PlatformTransactionManager warehouseTransactionManager(
			@Qualifier("warehouseEntityManagerFactory") EntityManagerFactory warehouseEntityManagerFactory) {
	    return new JpaTransactionManager(warehouseEntityManagerFactory);
	}

	// One thread, so an entry's history records are written in the order they were made.
	@Bean(name = "warehouseExecutorService", destroyMethod = "shutdown")
	public ExecutorService warehouseExecutorService() {
	    return Executors.newSingleThreadExecutor();
	}
}
