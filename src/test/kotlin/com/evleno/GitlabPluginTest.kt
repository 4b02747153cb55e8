/*
 * Tests both plugins by writing a Groovy build script to a temporary file, evaluating it with
 * evaluate, and rendering each Maven repository as its URL plus "header: token". The class-level
 * environment makes the private token the default winner, and individual tests override variables
 * to reach each token source in turn.
 */
package com.evleno

import java.io.File
import org.gradle.authentication.http.HttpHeaderAuthentication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junitpioneer.jupiter.SetEnvironmentVariable

/**
 * When credentialsOf returns null, the safe call yields null and string concatenation prints
 * "null", which the no-token test expects.
 */
fun repositories(script: String) = evaluate(File.createTempFile("build", ".gradle").apply { writeText(script) }).map {
    // Both plugins register this authentication on every repository, even one added without
    // credentials.
    assertTrue(it.authentication.getByName("header") is HttpHeaderAuthentication)
    "${it.url} " + credentialsOf(it)?.run { "$name: $value" }
}

const val JOB_1 = "apply plugin: 'com.evleno.gitlab'\ngitlab { projectUrls = ['https://h/1'] }"
const val JOB_2 = "apply plugin: 'com.evleno.gitlab-repository'\ngitlabRepository { url = 'https://h/2' }"

/**
 * The token file path does not exist, so readFileContents returns null and the gitlab plugin falls
 * through to GITLAB_PRIVATE_TOKEN unless a test overrides it.
 */
@SetEnvironmentVariable(key = "GITLAB_TOKEN_PATH", value = "target/missing-token")
@SetEnvironmentVariable(key = "GITLAB_TOKEN_HEADER", value = "Deploy-Token")
@SetEnvironmentVariable(key = "GITLAB_PRIVATE_TOKEN", value = "private")
@SetEnvironmentVariable(key = "CI_JOB_TOKEN", value = "job")
class GitlabPluginTest {
    @Test
    @SetEnvironmentVariable(key = "GITLAB_TOKEN_PATH", value = "target/test-token")
    fun `gitlab adds one repository per project URL with the token file's token`() {
        // The trailing newline is trimmed, so the expected value is "file", sent under the header
        // from GITLAB_TOKEN_HEADER.
        File("target/test-token").writeText("file\n")
        assertEquals(listOf("https://h/1/packages/maven Deploy-Token: file", "https://h/3/packages/maven Deploy-Token: file"),
            repositories("apply plugin: 'com.evleno.gitlab'\ngitlab { projectUrls = ['https://h/1', 'https://h/3'] }"))
    }

    @Test
    fun `gitlab takes the private token when the token file is missing`() =
        assertEquals(listOf("https://h/1/packages/maven Private-Token: private"), repositories(JOB_1))

    /**
     * /dev/null reads as empty text, which is skipped just like a missing file.
     */
    @Test
    @SetEnvironmentVariable(key = "GITLAB_TOKEN_PATH", value = "/dev/null")
    @SetEnvironmentVariable(key = "GITLAB_PRIVATE_TOKEN", value = "")
    fun `gitlab skips an empty token file and private token for the job token`() =
        assertEquals(listOf("https://h/1/packages/maven Job-Token: job"), repositories(JOB_1))

    /**
     * gitlabRepository never reads the token file variables, so only the two token variables
     * matter here.
     */
    @Test
    fun `gitlabRepository adds its repository with the private token over the job token`() =
        assertEquals(listOf("https://h/2/packages/maven Private-Token: private"), repositories(JOB_2))

    @Test
    @SetEnvironmentVariable(key = "GITLAB_PRIVATE_TOKEN", value = "")
    fun `gitlabRepository skips an empty private token for the job token`() =
        assertEquals(listOf("https://h/2/packages/maven Job-Token: job"), repositories(JOB_2))

    /**
     * The expected order, h/1 before h/2, matches the order in which the script applies the two
     * plugins.
     */
    @Test
    @SetEnvironmentVariable(key = "GITLAB_PRIVATE_TOKEN", value = "")
    @SetEnvironmentVariable(key = "CI_JOB_TOKEN", value = "")
    fun `no token gives no credentials`() =
        assertEquals(listOf("https://h/1/packages/maven null", "https://h/2/packages/maven null"), repositories("$JOB_1\n$JOB_2"))
}
