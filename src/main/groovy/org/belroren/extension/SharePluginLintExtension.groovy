/*
 * Lint report mode, default "all", and the modules to cover, empty by default.
 */
package org.belroren.extension

class SharePluginLintExtension {
    String report = "all"
    List<String> modules = []
}
