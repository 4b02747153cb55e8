package com.evleno

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.artifacts.repositories.AuthenticationSupportedInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part: applies a Groovy build script to a new project, runs its after-evaluate
 * actions and returns its Maven repositories.
 */
fun evaluate(script: File): List<MavenArtifactRepository> {
    val project = ProjectBuilder.builder().build() as ProjectInternal
    project.apply(mapOf("from" to script.absoluteFile))
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project.repositories.withType(MavenArtifactRepository::class.java).toList()
}

fun credentialsOf(repository: MavenArtifactRepository) =
    (repository as AuthenticationSupportedInternal).configuredCredentials.orNull as HttpHeaderCredentials?

/** Prints the Maven repositories that a build script adds, then ends Gradle's leftover threads. */
fun main(args: Array<String>) {
    val result = runCatching {
        evaluate(File(args.getOrElse(0) { "example/build.gradle" })).forEach {
            println("${it.url} " + (credentialsOf(it)?.let { c -> "${c.name}: ${c.value}" } ?: "no credentials"))
        }
    }
    result.exceptionOrNull()?.printStackTrace()
    exitProcess(if (result.isSuccess) 0 else 1)
}
