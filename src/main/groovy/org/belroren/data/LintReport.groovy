/*
 * Gathers lint results as a list of LintData entries, in the way UnitTestReport gathers tests:
 * parseApp replaces the list with one entry for an app variant, while parseModules appends one
 * entry per module. After each parse, issueCount and issueTotal are recomputed over the whole
 * list. sortAndFilter then orders each entry's issues most severe first and keeps only the
 * severities named in the project's comma-separated lint report setting.
 */
package org.belroren.data

class LintReport {
    def project
    def data = []
    Map<LintSeverity, Integer> issueCount = [:]
    int issueTotal

    def parseApp(productFlavor, buildType) {
        def variantName = productFlavor.capitalize() + buildType.capitalize()
        println "Lint report for app variant: ${variantName}"
        def moduleLintData = new LintData(moduleName: project.name,
                variantName: variantName,
                project.rootDir)
        // App projects are reported without a module name
        moduleLintData.moduleName = null
        data = [moduleLintData]
        updateIssueCount()
    }

    def parseModules(modules) {
        modules.forEach {
            data.add(new LintData(it, project.rootDir))
        }
        updateIssueCount()
    }

    def isActive() {
        project.brandShareUploader.lint
    }

    def sortAndFilter() {
        List report = project.brandShareUploader_lint.report.replace(' ', '').toLowerCase().split(',')
        data.forEach {
            it.issues = it.issues.findAll { issue ->
                report.contains('all') || report.contains(issue.severity.name().toLowerCase())
            }.sort { issue -> issue.severity.orderIndex() }
        }
        // Entries left without issues are dropped
        data = data.findAll { !it.issues.empty }
    }

    private updateIssueCount() {
        issueCount = LintData.countBySeverity(data.collectMany { it.issues })
        issueTotal = issueCount.values().sum(0)
    }
}
