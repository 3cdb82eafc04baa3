/*
 * These tests cover LintReport's parse, sort and filter steps on lint XML written to a temporary
 * folder. The app's freeDebug report holds a warning, an information and a fatal issue; core's
 * debug report holds one warning without a location. report() runs parseApp, parseModules and
 * sortAndFilter in that order, and the tests vary the severity filter.
 */
package org.belroren.data

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LintReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    private report(String filter) {
        def lint = '''<issues>
            <issue severity="Warning" summary="W" message="warn"><location file="a.xml" line="3"/></issue>
            <issue severity="Information" summary="I" message="info"><location file="build.gradle"/></issue>
            <issue severity="Fatal" summary="F" message="fatal"><location file="b.kt" line="9"/></issue></issues>'''
        ['app/build/reports/lint-results-freeDebug.xml', 'core/build/reports/lint-results-debug.xml'].each {
            def file = new File(folder.root, it)
            file.parentFile.mkdirs()
            file.text = it.startsWith('app') ? lint : '<issues><issue severity="Warning" summary="C" message="core"/></issues>'
        }
        // The project is a map with only the keys LintReport reads.
        def report = new LintReport(project: [name: 'app', rootDir: folder.root, brandShareUploader_lint: [report: filter]])
        report.parseApp('free', 'debug')
        report.parseModules([[moduleName: 'core', variantName: 'debug']])
        report.sortAndFilter()
        report
    }

    @Test
    void readsSortsAndCountsIssues() {
        def report = report('all')
        // The counts are taken during parsing, so they cover both entries: 2 warnings, 1
        // information and 1 fatal.
        assert report.issueTotal == 4 && report.issueCount == [(LintSeverity.WARNING): 2, (LintSeverity.INFORMATION): 1, (LintSeverity.FATAL): 1]
        def app = report.data[0]
        assert !app.isModule() && report.data[1].isModule()
        // Sorting puts the fatal issue first.
        assert app.issues*.summary == ['F', 'W', 'I']
        // A location without a line attribute stores line null.
        assert app.issues*.location == [[file: 'b.kt', line: '9'], [file: 'a.xml', line: '3'], [file: 'build.gradle', line: null]]
    }

    @Test
    void filterKeepsOnlyReportedSeverities() {
        // Core's only issue is a warning, so its entry is dropped.
        def report = report('Fatal')
        assert report.data.size() == 1 && report.data[0].issues*.summary == ['F']
        // The entry's own total still reads 3 because filtering does not recount.
        assert report.data[0].issueTotal == 3
    }
}
