/*
 * Stand-in for Gradle's ExtensionContainer: create(name, type, args) makes and keeps an extension.
 */
package org.gradle.api.plugins

class ExtensionContainer {
    Map<String, Object> byName = [:]

    def create(String name, Class type, Object... args) {
        byName[name] = type.newInstance(args)
    }
}
