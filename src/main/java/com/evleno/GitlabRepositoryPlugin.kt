/*
 * Registers a gitlabRepository extension and, after the project is evaluated, adds a Maven
 * repository at the extension's url plus /packages/maven, authenticated with an HTTP header whose
 * token comes from an environment variable.
 */
package com.evleno

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.authentication.http.HttpHeaderAuthentication

class GitlabRepositoryPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions
                .create("gitlabRepository", GitlabExtension::class.java)

        // Deferred until the build script has run, so the url it set on the extension is the one
        // read here.
        project.afterEvaluate {
            repositories.maven {
                authentication {
                    create("header", HttpHeaderAuthentication::class.java)
                }
                url = uri("${extension.url}/packages/maven")
                val privateToken = System.getenv("GITLAB_PRIVATE_TOKEN")
                val ciJobToken = System.getenv("CI_JOB_TOKEN")
                // A private token takes precedence over the CI job token
                if (privateToken != null && privateToken.isNotEmpty()) {
                    credentials(HttpHeaderCredentials::class.java) {
                        setValue(privateToken)
                        name = "Private-Token"
                    }
                } else if (ciJobToken != null && ciJobToken.isNotEmpty()) {
                    credentials(HttpHeaderCredentials::class.java) {
                        setValue(ciJobToken)
                        name = "Job-Token"
                    }
                }
            }
        }
    }
}
