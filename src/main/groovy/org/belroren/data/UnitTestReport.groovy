/*
 * Gathers unit test results as a list of UnitTestData entries: parseApp replaces the list with one
 * entry for an app variant, while parseModules appends one entry per module. After each parse,
 * testCount is recomputed over the whole list. sortAndFilter then orders tests and groups and
 * drops any test, group or module that does not match the project's comma-separated report
 * setting. testCount keeps the parsed totals, while hasData reports what is left after filtering.
 */
package org.belroren.data

class UnitTestReport {
    def project
    def data = []
    def testCount

    /**
     * Generate unit test report data for an application or library project
     * @param buildType - Build type used by app builds probably 'debug' or 'release'
     * @param productFlavor - The Product Flavor or empty string allows for default (no product flavor)
     */
    def parseApp(productFlavor, buildType) {
        // For example, flavor "free" and build type "debug" give "FreeDebug", and an empty flavor
        // gives just "Debug".
        def variantName = productFlavor.capitalize() + buildType.capitalize()
        println "Unit test report for app variant: ${variantName}"
        def moduleUnitTestData = new UnitTestData(moduleName: project.name,
                variantName: variantName,
                project.rootDir)
        // App projects are reported without a module name
        moduleUnitTestData.moduleName = null
        // Assigning a new list discards any earlier results, so a later parseModules call appends
        // to this single entry.
        data = [moduleUnitTestData]
        updateTestCount()
    }

    def parseModules(modules){
        modules.forEach {
            // Each call adds to the existing list, so repeated calls accumulate modules.
            data.add(new UnitTestData(it, project.rootDir))
        }
        updateTestCount()
    }

    def isActive(){
        project.brandShareUploader.unitTesting
    }

    def sortAndFilter(){
        // Sort results
        dataSort()
        // Spaces are removed before splitting, so "success, failed" becomes ["success", "failed"].
        List report = project.brandShareUploader_unitTest.report.replace(' ', '').split(',')
        // A test is kept when the list contains 'all' or the keyword for its status.
        data.forEach {
            it.testGroups.forEach { testGroup ->
                // Filter tests if not in the report type
                def filterTests = testGroup.tests.findAll { test ->
                    report.contains('all') ||
                            report.find {
                                (test.status.isSuccess() && report.contains('success')) ||
                                        (test.status.isFailure() && report.contains('failed')) ||
                                        (test.status.isSkip() && report.contains('skipped'))
                            }
                }
                // Set the list of tests for a group based on the report options
                testGroup.tests = filterTests
            }
            // Filter groups and will filter out groups that don't have test results matching the report type
            def filterGroups = it.testGroups.findAll {testGroup ->
                !testGroup.tests.empty
            }
            // Set the list of groups for a module
            it.testGroups = filterGroups
        }
        // Filter modules and will filter out modules that don't have groups
        data = data.findAll {
            // A module survives only if at least one of its groups still has tests.
            !it.testGroups.empty
        }

    }

    def hasData(){
        return !data.empty
    }
    /**
     * Sorts tests and groups by status with failures first (before successful and skipped), then alphabetically by name
     */
    private dataSort() {
        // When statuses differ, false sorts before true in each boolean comparison. A failure and
        // a success tie on isSkip, then the failure wins on isSuccess. A success therefore sorts
        // before a skip, giving the order failures, successes, skipped.
        data.forEach {
            // Sort Tests
            it.testGroups.forEach { testGroup ->
                testGroup.tests = testGroup.tests.sort { testLeft, testRight ->
                    // First sort by status
                    (testLeft.status == testRight.status ? testLeft.funcName <=> testRight.funcName : 0)
                            ?: testLeft.status.isSkip() <=> testRight.status.isSkip()
                            ?: testLeft.status.isSuccess() <=> testRight.status.isSuccess()
                            ?: testLeft.status.isFailure() <=> testRight.status.isFailure()
                }
            }
            // Sort Groups Order by status followed by test counts
            it.testGroups = it.testGroups.sort { groupLeft, groupRight ->
                (groupLeft.status() == groupRight.status() ? groupLeft.name <=> groupRight.name : 0)
                        ?: groupLeft.status().isSkip() <=> groupRight.status().isSkip()
                        ?: groupLeft.status().isSuccess() <=> groupRight.status().isSuccess()
                        ?: groupLeft.status().isFailure() <=> groupRight.status().isFailure()
                        ?: groupLeft.testCount.percentSuccess() <=> groupRight.testCount.percentSuccess()
            }
        }
    }

    private updateTestCount(){
        // The total is taken over every entry in data.
        testCount = UnitTestData.unitTestTotalCount(data)
    }
}
