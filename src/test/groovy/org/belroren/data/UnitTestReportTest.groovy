/*
 * These tests cover UnitTestReport and UnitTestData on JUnit XML written to a temporary folder.
 * The app's freeDebug results hold BTest, with one test of each outcome, and ATest, with one
 * passing test; core has no results at all. report() parses the app, then core, then sorts and
 * filters by the given statuses.
 */
package org.belroren.data

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UnitTestReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    private report(String filter) {
        def results = new File(folder.root, 'app/build/test-results/testFreeDebugUnitTest')
        results.mkdirs()
        // BTest has one test of each kind: skipped, passed, failed, and 'errs', which fails
        // through an <error>.
        new File(results, 'TEST-org.a.BTest.xml').text = '''<testsuite name="org.a.BTest">
            <testcase name="skips"><skipped/></testcase>
            <testcase name="passes"/>
            <testcase name="fails"><failure message="boom">trace</failure></testcase>
            <testcase name="errs"><error>broken</error></testcase></testsuite>'''
        new File(results, 'TEST-org.a.ATest.xml').text = '<testsuite name="org.a.ATest"><testcase name="ok"/></testsuite>'
        // The project is a map with only the keys UnitTestReport reads.
        def report = new UnitTestReport(project: [name: 'app', rootDir: folder.root, brandShareUploader_unitTest: [report: filter]])
        report.parseApp('free', 'debug')
        report.parseModules([[moduleName: 'core', variantName: 'debug']])
        report.sortAndFilter()
        report
    }

    @Test
    void readsSortsAndCountsResults() {
        def report = report('all')
        // That is 4 + 1 tests: 'passes' and 'ok' passed, 'fails' and 'errs' failed, and 'skips'
        // was skipped.
        assert report.testCount.with { [total, success, fail, skip] } == [5, 2, 2, 1]
        def app = report.data[0]
        assert !app.isModule() && app.status().isFailure() && app.variantName == 'FreeDebug'
        def group = app.testGroups[0]
        // The failing BTest group comes before the passing ATest.
        assert app.testGroups*.className() == ['BTest', 'ATest'] && group.classPath() == 'org.a'
        assert group.tests*.funcName == ['errs', 'fails', 'passes', 'skips']
        // 'boom' comes from the message attribute, 'broken' from the error text, and passing or
        // skipped tests have none.
        assert group.tests*.reason == ['broken', 'boom', null, null]
        // a module without results is kept by parse, then dropped by the filter as empty
        assert report.data.size() == 1
    }

    @Test
    void filterKeepsOnlyReportedStatuses() {
        def report = report('failed, skipped')
        // ATest holds only a passing test, so the filter drops it.
        assert report.data[0].testGroups*.className() == ['BTest']
        assert report.data[0].testGroups[0].tests*.funcName == ['errs', 'fails', 'skips']
        // The total still counts all five tests, because filtering does not recount.
        assert report.testCount.total == 5
    }

    @Test
    void moduleWithoutResultsHasZeroCounts() {
        def data = new UnitTestData([moduleName: 'core', variantName: 'debug'], folder.root)
        // With no tests, the percentage reads '0%' instead of dividing by zero.
        assert data.isModule() && data.testGroups.isEmpty() && data.testCount.total == 0 && data.testCount.stringPercentSuccess() == '0%'
    }
}
