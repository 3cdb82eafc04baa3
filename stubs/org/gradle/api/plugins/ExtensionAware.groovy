/*
 * Stand-in for Gradle's extension-aware DSL objects: extensions made with extensions.create are
 * reachable as properties of the object, and hasProperty tells whether one exists.
 */
package org.gradle.api.plugins

class ExtensionAware {
    ExtensionContainer extensions = new ExtensionContainer()

    def propertyMissing(String name) {
        if (!extensions.byName.containsKey(name)) throw new MissingPropertyException(name, getClass())
        extensions.byName[name]
    }

    boolean hasProperty(String name) {
        extensions.byName.containsKey(name) || metaClass.hasProperty(this, name) != null
    }
}
