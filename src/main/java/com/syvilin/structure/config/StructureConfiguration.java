/*
 * Builds the JPA chain used by the repositories under com.syvilin.structure.repository: a data
 * source bound from spring.datasource properties feeds an entity manager factory, which in turn
 * backs a transaction manager. The bean names given here must match the references in
 * @EnableJpaRepositories, or repository wiring fails. Each bean is marked @Primary, so it is the
 * one injected wherever a type is needed without a qualifier.
 */
package com.syvilin.structure.config;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement 
@EnableJpaRepositories(
		entityManagerFactoryRef = "structureEntityManagerFactory", 
		transactionManagerRef = "structureTransactionManager", 
		basePackages={"com.syvilin.structure.repository"})	
public class StructureConfiguration {

	@Primary
	@Bean(name = "structureDataSource")
	@ConfigurationProperties(prefix = "spring.datasource")
	public DataSource structureDataSource() {
	    // The builder starts empty; Spring then binds the spring.datasource.* properties (URL,
	    // user name and so on) onto the returned instance.
	    return DataSourceBuilder.create().build();
	}
	
	@Primary
	@Bean(name = "structureEntityManagerFactory")
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(
			EntityManagerFactoryBuilder builder,
			@Qualifier("structureDataSource") DataSource dataSource) {
	    // Entity classes are scanned from all of com.syvilin.structure, including its subpackages,
	    // not just the repository package.
	    return builder
	              .dataSource(dataSource)
	              .packages(
	            		  "com.syvilin.structure")
	              .persistenceUnit("persistenceUnit")
	              .build();
	}
	
	@Primary
	@Bean(name = "structureTransactionManager")
	public PlatformTransactionManager structureTransactionManager(
			@Qualifier("structureEntityManagerFactory") EntityManagerFactory structureEntityManagerFactory) {
	    // Transactions run through this manager span only this one persistence unit.
	    return new JpaTransactionManager(structureEntityManagerFactory);
	}
}
