/*
 * Lint issues of one module and variant, read from the Android lint XML report that the module's
 * lint<Variant> task leaves in build/reports/lint-results-<variant>.xml, with counts by severity.
 */
package org.belroren.data

class LintData {
    def moduleName
    def variantName
    List<LintIssue> issues = []
    Map<LintSeverity, Integer> issueCount
    int issueTotal

    LintData(Map module, File rootDir) {
        moduleName = module.moduleName
        variantName = module.variantName
        // Only the first letter is lowered: 'FreeDebug' becomes 'freeDebug', giving
        // lint-results-freeDebug.xml.
        def variant = variantName.empty ? '' : variantName[0].toLowerCase() + variantName.substring(1)
        def reportFile = new File(rootDir, "${moduleName}/build/reports/lint-results-${variant}.xml")
        // A missing report leaves issues empty, so issueCount is an empty map and issueTotal is 0.
        if (reportFile.exists()) {
            // Only the first location of each issue is kept. Absent attributes read as '' and
            // become null, so a location without a line has line null.
            new XmlSlurper().parse(reportFile).issue.each { issue ->
                def location = issue.location[0]
                issues << new LintIssue(summary: issue.@summary.text(), message: issue.@message.text(),
                        severity: LintSeverity.of(issue.@severity.text()),
                        location: [file: location.@file.text() ?: null, line: location.@line.text() ?: null])
            }
        }
        issueCount = countBySeverity(issues)
        issueTotal = issues.size()
    }

    def isModule() {
        moduleName != null
    }

    static Map<LintSeverity, Integer> countBySeverity(List<LintIssue> issues) {
        // countBy keys only the severities present, in first-seen order.
        issues.countBy { it.severity }
    }
}

class LintIssue {
    String summary
    String message
    LintSeverity severity
    Map location

    def icon() {
        severity.icon
    }
}

/** Lint severities, most severe first. */
enum LintSeverity {
    /**
     * Declaration order is the sort order, because orderIndex returns the ordinal.
     */
    FATAL('fatal', '🛑'), ERROR('errors', '⛔'), WARNING('warnings', '⚠️'), INFORMATION('information', 'ℹ️'), IGNORE('ignored', '💤')

    final String suffix
    final String icon

    LintSeverity(String suffix, String icon) {
        this.suffix = suffix
        this.icon = icon
    }

    int orderIndex() {
        ordinal()
    }

    String printSuffix() {
        suffix
    }

    static LintSeverity of(String severity) {
        // An unknown or empty severity name falls back to INFORMATION instead of failing.
        values().find { it.name().equalsIgnoreCase(severity) } ?: INFORMATION
    }
}
