/*
 * Holds the build-script settings for code generation in three groups: the PostgreSQL connection
 * details (defaulting to embedded PostgreSQL values), the Liquibase changelog location, and the
 * jOOQ generator sections. Each block method runs its closure through `with`, so names inside the
 * closure refer to that group's properties.
 */
package com.pelnenor.jooqcodegen

import org.gradle.api.tasks.Internal
import org.jooq.meta.jaxb.Generate
import org.jooq.meta.jaxb.Strategy
import org.jooq.meta.jaxb.Target

import ru.yandex.qatools.embed.postgresql.EmbeddedPostgres
import ru.yandex.qatools.embed.postgresql.util.SocketUtil

class JooqCodegenConfig {
  @Internal
  final Database database = new Database()
  
  @Internal
  final Liquibase liquibase = new Liquibase()
  
  @Internal
  final Jooq jooq = new Jooq()
  
  void database(@DelegatesTo(Database) Closure c) {
    database.with(c)
  }
  
  void liquibase(@DelegatesTo(Liquibase) Closure c) {
    liquibase.with(c)
  }
  
  void jooq(@DelegatesTo(Jooq) Closure c) {
    jooq.with(c)
  }
  
  static class Database {
    String host = EmbeddedPostgres.DEFAULT_HOST
    /**
     * The free port is picked once, when the config object is built, unless the script sets its
     * own.
     */
    Integer port = SocketUtil.findFreePort()
    String database = EmbeddedPostgres.DEFAULT_DB_NAME
    String username = EmbeddedPostgres.DEFAULT_USER
    String password = EmbeddedPostgres.DEFAULT_PASSWORD
  }
  
  static class Liquibase {
    String baseDir
    String changelog
  }
  
  static class Jooq {
    Strategy strategy
    org.jooq.meta.jaxb.Database database
    Generate generate
    Target target
    
    /**
     * Groovy treats null as false, so the section is created only on first use. Later blocks then
     * change the same object instead of replacing it.
     */
    void strategy(@DelegatesTo(Strategy) Closure c) {
      if (!strategy) {
        strategy = new Strategy()
      }
      strategy.with(c)
    }
  
    void database(@DelegatesTo(org.jooq.meta.jaxb.Database) Closure c) {
      if (!database) {
        database = new org.jooq.meta.jaxb.Database()
      }
      database.with(c)
    }
  
    void generate(@DelegatesTo(Generate) Closure c) {
      if (!generate) {
        generate = new Generate()
      }
      generate.with(c)
    }
  
    void target(@DelegatesTo(Target) Closure c) {
      if (!target) {
        target = new Target()
      }
      target.with(c)
    }
  }
}
