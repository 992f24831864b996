/*
 * Registers a `jooqCodegen` extension and a task with the same name, and hands the extension's
 * three setting groups to that task.
 */
package com.pelnenor.jooqcodegen

import org.gradle.api.Plugin
import org.gradle.api.Project

class JooqCodegenPlugin implements Plugin<Project> {

  @Override
  void apply(Project project) {
    JooqCodegenConfig config = project.extensions.create('jooqCodegen', JooqCodegenConfig)

    project.tasks.create('jooqCodegen', JooqCodegenTask) { task ->
      task.database = config.database
      task.liquibaseConfig = config.liquibase
      task.jooq = config.jooq
    }
  }
}
