/*
 * Settings block registered as "gitlab"; its projectUrls choose which Maven repositories get
 * added.
 */
package com.evleno

open class GitlabExtension {
    var projectUrls: List<String> = listOf()

    lateinit var url: String
}
