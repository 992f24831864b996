/*
 * Builds jOOQ sources from a Liquibase changelog: the task starts an embedded PostgreSQL server,
 * applies the changelog to it, then runs jOOQ's generator against the live schema. The task action
 * runs these steps in a fixed order, because the connection URL exists only after the server has
 * started. The input and output directory getters let Gradle's up-to-date checks compare changelog
 * files and generated sources.
 */
package com.pelnenor.jooqcodegen

import liquibase.Contexts
import liquibase.Liquibase
import liquibase.database.Database
import liquibase.database.DatabaseFactory
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.resource.FileSystemResourceAccessor

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.jooq.codegen.GenerationTool
import org.jooq.meta.jaxb.Configuration
import org.jooq.meta.jaxb.Generator
import org.jooq.meta.jaxb.Jdbc
import org.jooq.meta.jaxb.Target
import org.postgresql.Driver

import ru.yandex.qatools.embed.postgresql.EmbeddedPostgres
import ru.yandex.qatools.embed.postgresql.distribution.Version

/**
 * Jooq Codegen Task
 */
class JooqCodegenTask extends DefaultTask {
    /**
     * A single server per task instance, shared by startup, the URL lookup and the build-finished
     * hook.
     */
    public final EmbeddedPostgres postgres = new EmbeddedPostgres(Version.Main.PRODUCTION)

    public JooqCodegenConfig.Database database
    public JooqCodegenConfig.Liquibase liquibaseConfig
    public JooqCodegenConfig.Jooq jooq

    @InputDirectory
    File getInputDirectory() {
        project.file(liquibaseConfig.baseDir)
    }

    @OutputDirectory
    File getOutputDirectory() {
        // Resolves through getTarget, so the default directory applies when jooq.target is unset.
        project.file(target.directory)
    }

    /**
     * Execute task.
     */
    @TaskAction
    void executeTask() {
        // Order is required: populateDatabase and jooqCodegen both read connectionUrl, which
        // throws until the server is started.
        startDatabase()
        populateDatabase()
        jooqCodegen()
    }

    /**
     * Start database; it is stopped again when the build finishes.
     */
    private void startDatabase() {
        // Registered before start, so a server is still stopped if a later step fails; ifPresent
        // skips the stop when no process exists.
        project.gradle.buildFinished({
            postgres.process.ifPresent({ it.stop() })
        })
        postgres.start(database.host, database.port, database.database, database.username, database.password)
    }

    /**
     * Populate database.
     */
    private void populateDatabase() {
        if (!liquibaseConfig.changelog) {
            throw new GradleException('Liquibase changelog is not configured')
        }

        Database db = DatabaseFactory.instance.openDatabase(connectionUrl, database.username, database.password, Driver.class.name, null, null, null, new ClassLoaderResourceAccessor())
        // The changelog is resolved against the absolute base directory, e.g. baseDir 'db' and
        // changelog 'master.xml' give '<projectDir>/db/master.xml'.
        Liquibase liquibase = new Liquibase(inputDirectory.toPath().resolve(liquibaseConfig.changelog) as String, new FileSystemResourceAccessor(project.projectDir as String), db)
        // Empty Contexts applies changesets without context filtering.
        try {
            liquibase.update(new Contexts())
        } finally {
            db.close()
        }
    }

    /**
     * Run jOOQ Codegen tool.
     */
    private void jooqCodegen() {
        // The target is rebuilt here from the resolved output directory and the defaulted package
        // name.
        Generator generator = new Generator()
            .withDatabase(jooq.database)
            .withGenerate(jooq.generate)
            .withStrategy(jooq.strategy)
            .withTarget(new Target()
                .withDirectory(outputDirectory as String)
                .withPackageName(target.packageName)
            )

        Configuration jooqConfiguration = new Configuration()
            .withGenerator(generator)
            .withJdbc(new Jdbc()
                .withDriver(Driver.class.name)
                .withUrl(connectionUrl)
                .withUsername(database.username)
                .withPassword(database.password)
            )

        GenerationTool.generate(jooqConfiguration)
    }

    /**
     * Get target.
     * @return Configuration target.
     */
    Target getTarget() {
        Target target = new Target()
        // Falls back when the target or its fields are unset, e.g. no target gives package 'jooq'
        // under '<buildDir>/generated'.
        target.packageName = jooq.target?.packageName ?: 'jooq'
        target.directory = jooq.target?.directory ?: "${project.buildDir}/generated" as String
        target
    }

    /**
     * Get connection URL
     * @return URL
     */
    String getConnectionUrl() {
        // The URL is optional until start; calling this earlier fails the build with a
        // GradleException.
        postgres.connectionUrl.orElseThrow { new GradleException('Database has not started!') }
    }
}
