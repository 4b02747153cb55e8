/*
 * Registers a "gitlab" extension and, once the build script is evaluated, adds one Maven
 * repository per configured project URL, authenticated by an HTTP header. The header's name and
 * value come from the first token source that yields a value: a token file, then
 * GITLAB_PRIVATE_TOKEN, then CI_JOB_TOKEN. The sources are read again for each repository. When
 * none yields a token, no credentials are set on that repository.
 */
package com.evleno

import java.io.File
import java.io.FileNotFoundException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.authentication.http.HttpHeaderAuthentication

class GitlabPlugin: Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("gitlab", GitlabExtension::class.java)

        // Deferred so projectUrls holds what the build script assigned; reading it during apply
        // would see the empty default list.
        project.afterEvaluate {
            extension.projectUrls.forEach { extensionUrl ->
                repositories.maven {
                    authentication {
                        create("header", HttpHeaderAuthentication::class.java)
                    }

                    setUrl(uri("$extensionUrl/packages/maven"))

                    // Environment variables override the token file's path and the header name
                    // sent with that file's contents.
                    val tokenFilePath = System.getenv("GITLAB_TOKEN_PATH")?: "/run/secrets/cijobtoken"
                    val tokenFileHeader = System.getenv("GITLAB_TOKEN_HEADER")?: "Job-Token"

                    // The first source that yields a non-empty token wins
                    val tokenOption = listOf(
                        TokenOption(readFileContents(tokenFilePath), tokenFileHeader),
                        TokenOption(System.getenv("GITLAB_PRIVATE_TOKEN"), "Private-Token"),
                        TokenOption(System.getenv("CI_JOB_TOKEN"), "Job-Token")
                    ).firstOrNull {
                        !it.token.isNullOrEmpty()
                    }

                    tokenOption?.let {
                        credentials(HttpHeaderCredentials::class.java) {
                            setValue(it.token)
                            setName(it.headerName)
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing file gives null so the next token source is tried; other read errors propagate,
     * and contents are trimmed, so a trailing newline is not sent.
     */
    internal fun readFileContents(path :String): String? {
        return try {
            File(path).readText().trim()
        } catch (ex: FileNotFoundException) {
            null
        }
    }
}
