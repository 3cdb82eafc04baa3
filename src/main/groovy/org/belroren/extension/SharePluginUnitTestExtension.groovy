/*
 * Plain settings holder: report 'all', reasons shown, no modules by default.
 */
package org.belroren.extension

class SharePluginUnitTestExtension {
    String report = 'all'
    Boolean showReason = true
    List<String> modules = []
}
