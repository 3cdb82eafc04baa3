/*
 * Stand-in for Gradle's Plugin interface (the host is not served here): what the host applies.
 */
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
