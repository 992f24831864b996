/*
 * Runs the packed plug-in in the host, Debian's `gradle`, on a temporary project that takes the
 * jar from a temporary Maven repository and the example's changelog. Needs the PostgreSQL archive
 * from stubs/postgresql-archive.sh and a user that is not root.
 */
package com.pelnenor.jooqcodegen

import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test gets fresh repo and project folders from the TemporaryFolder rule, so no Gradle build
 * sees files from another test.
 */
class JooqCodegenPluginTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder()

  File repo
  File project

  @Before
  void setUp() {
    repo = tmp.newFolder('repo')
    // The group/artifact/version folder layout lets the buildscript coordinate
    // com.pelnenor:jooq-codegen:1.0.0 resolve from this folder; the jar and pom are read relative
    // to the working directory, so the jar must already be built there.
    File artifact = new File(repo, 'com/pelnenor/jooq-codegen/1.0.0')
    artifact.mkdirs()
    new File(artifact, 'jooq-codegen-1.0.0.jar').bytes = new File('target/jooq-codegen-1.0.0.jar').bytes
    new File(artifact, 'jooq-codegen-1.0.0.pom').bytes = new File('pom.xml').bytes
    project = tmp.newFolder('project')
    new File(project, 'db').mkdirs()
    new File(project, 'db/changelog.sql').text = new File('example/db/changelog.sql').text
  }

  /**
   * Every call overwrites build.gradle, so a second call replaces the earlier script; the
   * buildscript header always comes first and the caller's script is appended after the plugin is
   * applied.
   */
  private String gradle(String script, String task = 'jooqCodegen') {
    new File(project, 'build.gradle').text = """
buildscript {
  repositories {
    maven { url '${repo.toURI()}' }
    mavenCentral()
  }
  dependencies {
    classpath 'com.pelnenor:jooq-codegen:1.0.0'
  }
}
apply plugin: 'com.pelnenor.jooqcodegen'
""" + script
    // The exit code is never checked, so tests judge the build only by its merged output text.
    Process process = new ProcessBuilder('gradle', '--console=plain', task).directory(project).redirectErrorStream(true).start()
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String output = process.inputStream.text
    process.waitFor()
    output
  }

  private static final String CHANGELOG = '''
jooqCodegen {
  liquibase {
    baseDir = 'db'
    changelog = 'changelog.sql'
  }
  jooq {
    database {
      inputSchema = 'public'
    }
  }
}
'''

  @Test
  void pluginRegistersExtensionAndTask() {
    String output = gradle('''
task show {
  doLast {
    println "extension: ${project.extensions.getByName('jooqCodegen') instanceof com.pelnenor.jooqcodegen.JooqCodegenConfig}"
    println "task: ${project.tasks.getByName('jooqCodegen') instanceof com.pelnenor.jooqcodegen.JooqCodegenTask}"
  }
}
''', 'show')
    assert output.contains('extension: true')
    assert output.contains('task: true')
  }

  @Test
  void generatesClassesForChangelogTablesAndIsUpToDateOnSecondRun() {
    String first = gradle(CHANGELOG)
    assert first.contains('BUILD SUCCESSFUL'), first
    assert new File(project, 'build/generated/jooq/tables/Author.java').isFile()
    assert new File(project, 'build/generated/jooq/tables/Book.java').isFile()

    // The same script over an unchanged changelog must leave the task reported as up-to-date.
    String second = gradle(CHANGELOG)
    assert second.contains('BUILD SUCCESSFUL'), second
    assert second.contains('1 up-to-date'), second
  }

  @Test
  void repeatedTargetBlocksChangeOneTargetWithCustomPackageAndDirectory() {
    // Each target block sets one property, and the assertions expect both to land on a single
    // target: files under src/generated/com/example/db and nothing under the default
    // build/generated.
    String output = gradle(CHANGELOG + '''
jooqCodegen {
  jooq {
    target {
      packageName = 'com.example.db'
    }
    target {
      directory = 'src/generated'
    }
  }
}
''')
    assert output.contains('BUILD SUCCESSFUL'), output
    assert new File(project, 'src/generated/com/example/db/tables/Author.java').isFile()
    assert !new File(project, 'build/generated').exists()
  }

  @Test
  void missingChangelogFailsTheBuild() {
    // No changelog is set, so the task itself must fail the build with this message.
    String output = gradle('''
jooqCodegen {
  liquibase {
    baseDir = 'db'
  }
}
''')
    assert output.contains('BUILD FAILED'), output
    assert output.contains('Liquibase changelog is not configured'), output
  }

  @Test
  void serverIsStoppedAfterTheBuild() {
    // Binding port 0 asks the system for a free port, which is released at once so the build's
    // database server can use it.
    ServerSocket socket = new ServerSocket(0)
    int port = socket.localPort
    socket.close()
    String output = gradle(CHANGELOG + """
jooqCodegen {
  database {
    port = ${port}
  }
}
""")
    assert output.contains('BUILD SUCCESSFUL'), output
    // This bind throws if the server still holds the port, failing the test.
    new ServerSocket(port).close()
  }
}
