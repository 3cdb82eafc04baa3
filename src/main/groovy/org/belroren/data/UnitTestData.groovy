/*
 * Unit test results of one module and variant, read from the JUnit XML files that the module's
 * test<Variant>UnitTest task leaves in build/test-results: one TestGroup per test class, each
 * holding its tests with their status and failure reason, and the counts of each level.
 */
package org.belroren.data

class UnitTestData {
    def moduleName
    def variantName
    List<TestGroup> testGroups = []
    TestCount testCount

    UnitTestData(Map module, File rootDir) {
        moduleName = module.moduleName
        variantName = module.variantName
        // The variant is capitalized into the task directory name: 'freeDebug' or 'FreeDebug' both
        // give testFreeDebugUnitTest.
        def resultsDir = new File(rootDir, "${moduleName}/build/test-results/test${variantName.capitalize()}UnitTest")
        // listFiles returns null for a missing directory, and the safe calls then leave testGroups
        // empty with zero counts. Files are read in name order.
        resultsDir.listFiles({ File file -> file.name ==~ /TEST-.*\.xml/ } as FileFilter)?.sort()?.each { file ->
            def suite = new XmlSlurper().parse(file)
            testGroups << new TestGroup(name: suite.@name.text(), tests: suite.testcase.collect { testCase ->
                def failure = testCase.failure.size() ? testCase.failure : testCase.error
                // A test counts as skipped only when it has neither failure nor error.
                def status = failure.size() ? TestStatus.FAILED : (testCase.skipped.size() ? TestStatus.SKIPPED : TestStatus.SUCCESS)
                // The reason is the message attribute, else the element text: message="boom" gives
                // 'boom', and <error>broken</error> gives 'broken'.
                new UnitTest(funcName: testCase.@name.text(), status: status,
                        reason: failure.size() ? (failure.@message.text() ?: failure.text()) : null)
            })
        }
        testCount = TestCount.sum(testGroups*.testCount)
    }

    def isModule() {
        moduleName != null
    }

    TestStatus status() {
        TestStatus.of(testGroups*.status())
    }

    def stringStatusIcon() {
        status().icon
    }

    static TestCount unitTestTotalCount(List<UnitTestData> data) {
        TestCount.sum(data*.testCount)
    }
}

enum TestStatus {
    SUCCESS('✅'), FAILED('❌'), SKIPPED('⏭️')

    final String icon

    TestStatus(String icon) {
        this.icon = icon
    }

    boolean isSuccess() { this == SUCCESS }

    boolean isFailure() { this == FAILED }

    boolean isSkip() { this == SKIPPED }

    /** Failed when any is failed, else success when any succeeded, else skipped. */
    static TestStatus of(List<TestStatus> statuses) {
        statuses.contains(FAILED) ? FAILED : (statuses.contains(SUCCESS) ? SUCCESS : SKIPPED)
    }

    /**
     * Prints as 'success', 'failed' or 'skipped'.
     */
    String toString() {
        name().toLowerCase()
    }
}

class UnitTest {
    String funcName
    TestStatus status
    String reason

    def statusIcon() {
        status.icon
    }
}

class TestGroup {
    String name
    List<UnitTest> tests

    TestStatus status() {
        TestStatus.of(tests*.status)
    }

    TestCount getTestCount() {
        // Each test contributes one to total and one to the counter of its own status.
        TestCount.sum(tests.collect { new TestCount(total: 1, success: it.status.isSuccess() ? 1 : 0,
                fail: it.status.isFailure() ? 1 : 0, skip: it.status.isSkip() ? 1 : 0) })
    }

    def icon() {
        status().icon
    }

    def className() {
        // For 'org.a.BTest' this gives 'BTest', and classPath gives 'org.a'. A name without a dot
        // gives the whole name here and '' in classPath.
        name.tokenize('.').last()
    }

    def classPath() {
        name.contains('.') ? name.substring(0, name.lastIndexOf('.')) : ''
    }
}

class TestCount {
    int total
    int success
    int fail
    int skip

    def percentSuccess() {
        // Groovy's / returns a decimal here: 1 of 3 gives 33.33…, rounded to '33%'. A total of 0
        // gives 0 without dividing.
        total > 0 ? success * 100 / total : 0
    }

    def stringPercentSuccess() {
        "${Math.round(percentSuccess() as double)}%"
    }

    /**
     * sum(0) makes an empty list yield all-zero counts.
     */
    static TestCount sum(List<TestCount> counts) {
        new TestCount(total: counts.sum(0) { it.total }, success: counts.sum(0) { it.success },
                fail: counts.sum(0) { it.fail }, skip: counts.sum(0) { it.skip })
    }
}
