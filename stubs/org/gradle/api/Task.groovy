/*
 * Stand-in for a Gradle task: group, description, dependencies by name and doLast actions.
 */
package org.gradle.api

class Task {
    String name
    String group
    String description
    List<String> dependencies = []
    List<Closure> actions = []

    void dependsOn(Object... paths) {
        paths.flatten().each { dependencies << it.toString() }
    }

    Task doLast(Closure action) {
        actions << action
        this
    }
}
