/*
 * Stand-in for Gradle's Project, the host that loads the plug-in: extensions, apply by plug-in id
 * (through META-INF/gradle-plugins/<id>.properties), afterEvaluate, task, and run, which executes
 * a task after its dependencies. Paths ":module:task" name tasks of the included modules; in this
 * stand-in such module tasks do nothing, like the app's own test and lint tasks.
 */
package org.gradle.api

import org.gradle.api.plugins.ExtensionAware

class Project extends ExtensionAware {
    String name
    File rootDir
    List<String> modules = []
    Map<String, Task> tasks = [:]
    private List<Closure> afterEvaluateActions = []

    void apply(Map args) {
        def descriptor = getClass().classLoader.getResource("META-INF/gradle-plugins/${args.plugin}.properties")
        if (descriptor == null) throw new IllegalArgumentException("Plugin with id '${args.plugin}' not found.")
        def properties = new Properties()
        descriptor.withInputStream { properties.load(it) }
        ((Plugin) Class.forName(properties.getProperty('implementation-class')).newInstance()).apply(this)
    }

    void afterEvaluate(Closure action) {
        afterEvaluateActions << action
    }

    void evaluate() {
        afterEvaluateActions.each { it.call(this) }
    }

    Task task(String name, Closure configure = {}) {
        if (tasks.containsKey(name)) throw new IllegalStateException("Cannot add task '${name}' as a task with that name already exists.")
        def task = new Task(name: name)
        configure.resolveStrategy = Closure.DELEGATE_FIRST
        configure.delegate = task
        configure.call(task)
        tasks[name] = task
    }

    void run(String path, Set<String> executed = []) {
        if (!executed.add(path)) return
        def parts = path.split(':')
        if (path.startsWith(':') && parts.length > 2) {
            if (!modules.contains(parts[1])) throw new IllegalArgumentException("Project '${parts[1]}' not found in ${name}.")
            println "> Task ${path}"
            return
        }
        def task = tasks[path]
        if (task == null) throw new IllegalArgumentException("Task '${path}' not found in ${name}.")
        task.dependencies.each { run(it, executed) }
        println "> Task :${path}"
        task.actions.each { it.call(task) }
    }
}
