/*
 * Posts a Markdown summary of Android builds, unit tests and lint results as one comment on a
 * GitHub pull request. The constructor stores the plugin's extension settings and builds an
 * authenticated GitHub client once; comment() is the only public entry point. It renders one
 * section per build with buildComment(), then appends the test and lint section from
 * unitTestAndLintReportComment(), which uses the two count formatters at the end. Errors are
 * printed rather than thrown, so a failed post never fails the caller.
 */
package org.belroren

import org.belroren.data.AndroidBuildData
import org.belroren.data.LintReport
import org.belroren.data.UnitTestReport
import org.belroren.extension.SharePluginExtension
import org.belroren.extension.SharePluginGitExtension
import org.belroren.extension.SharePluginGitHubCommentExtension
import org.belroren.extension.SharePluginSlackExtension
import org.belroren.extension.SharePluginUnitTestExtension
import org.kohsuke.github.GitHub
import org.kohsuke.github.GitHubBuilder

class GitHubService {

    private GitHub gitHub

    private SharePluginExtension pluginExtension
    private SharePluginSlackExtension slackExtension
    private SharePluginGitExtension gitExtension
    private SharePluginGitHubCommentExtension gitHubCommentExtension
    private SharePluginUnitTestExtension unitTestExtension

    GitHubService(SharePluginExtension pluginExtension,
                  SharePluginSlackExtension slackExtension,
                  SharePluginGitExtension gitExtension,
                  SharePluginGitHubCommentExtension gitHubCommentExtension,
                  SharePluginUnitTestExtension unitTestExtension) {
        this.pluginExtension = pluginExtension
        this.slackExtension = slackExtension
        this.gitExtension = gitExtension
        this.gitHubCommentExtension = gitHubCommentExtension
        this.unitTestExtension = unitTestExtension

        // The client is built eagerly with the configured token, so a bad token surfaces on the
        // first API call in comment(), not here.
        this.gitHub = new GitHubBuilder().withEndpoint(gitHubCommentExtension.endpoint).withJwtToken(gitHubCommentExtension.token).build()
    }

    /**
     * A build whose section throws is skipped, and the others are still posted; any other failure
     * is printed and swallowed, so nothing propagates.
     */
    def comment(List<AndroidBuildData> builds, UnitTestReport unitTestReport, LintReport lintReport) {
        def number = this.gitHubCommentExtension.pullRequest
        try {
            def comments = ''
            for (AndroidBuildData build in builds) {
                def comment = null
                try {
                    comment = buildComment(build, unitTestReport, lintReport)
                } catch (Exception e) {
                    println("ßW Share GitHub comment error for build: ${e.printStackTrace()}")
                    continue
                }
                comments += comment + '\n'
            }
            // Whether any build section was produced decides the report layout: with builds, the
            // report continues the last build's bullet list; with none (empty list or every build
            // failed), it starts with its own heading.
            comments += unitTestAndLintReportComment(!comments.empty, unitTestReport, lintReport)
            // All sections go into a single comment on the pull request numbered by the extension,
            // in the repository given by the git extension.
            def pullRequest = gitHub.getRepository(gitExtension.repoGitHub).getPullRequest(number)
            pullRequest.comment(comments)
            println("ßW Share: send comment ${gitExtension.repoGitHub} in pull request ${number}")
        } catch (Exception ex) {
            println("ßW Share unexpected response error: ${ex}")
        }
    }

    /**
     * Returns a Markdown block for one build; throws when uploading is enabled but the build has
     * no usable file server key, which comment() turns into a skipped build.
     */
    private def buildComment(AndroidBuildData build,
                             UnitTestReport unitTestReport,
                             LintReport lintReport) {
        def isUploadToBWShare = this.pluginExtension.uploadToBWShare
        if ((build.fileServerKey == null || build.fileServerKey.equals("-1")) && isUploadToBWShare) {
            throw new Exception("Error: ${build.fileServerKey} should bot be NULL or -1")
        }

        def slackExtension = build.slackExtension
        // Both links are made by appending a path to the configured base URL, so that URL needs
        // its trailing slash.
        def apkFile = "${pluginExtension.url}dl/${build.fileServerKey}"
        def belrorenShareFeed = "${pluginExtension.url}feed/${pluginExtension.login}"
        def title = (slackExtension.title != null) ? slackExtension.title : 'No title 🤷'
        // The link label falls back to the project name when no title is set, while the heading
        // still shows the placeholder title.
        def bwShareDownload = isUploadToBWShare ? "📌 [${slackExtension.title != null ? title : build.projectName}.apk](${apkFile}), ☁️ [BW Share Feed](${belrorenShareFeed})" : ''
        // The QR image is produced by passing the download URL unencoded as the chl parameter of
        // the Google Charts QR endpoint.
        def qrCodeLink = "https://chart.googleapis.com/chart?cht=qr&chl=${apkFile}&chs=400x400"

        // The leading comma is added only when the upload link comes before it, so the Download
        // line reads cleanly with either link alone.
        def firebase = slackExtension.firebaseUrl != null ? "${isUploadToBWShare ? ', ': ''}🔥 [Firebase](${slackExtension.firebaseUrl})" : ''
        def firebaseQRLink = slackExtension.firebaseUrl != null ? "https://chart.googleapis.com/chart?cht=qr&chl=${slackExtension.firebaseUrl}&chs=400x400" : null
        def firebaseQR = firebaseQRLink != null ? (isUploadToBWShare ? ", 🔥 [Firebase](${firebaseQRLink})" : "🔗 [show](${firebaseQRLink})") : ''

        def result = "### 🎉 **${title}** Android${build.isSigned ? '' : ' ⚠ **Unsigned**'}\n" +
                "This is new ${isUploadToBWShare ? "[${build.projectName}.apk](${apkFile}) ": ''}build - `v${build.versionFull()}`\n" +
                "- Target: **${build.productFlavor}**\n" +
                "- Type: **${build.buildType}**\n" +
                "- Download: ${bwShareDownload}${firebase}\n" +
                "- QR access: ${isUploadToBWShare ? "🔗 [show](${qrCodeLink})" : ''}${firebaseQR}"

        return result
    }

    /**
     * Renders totals lines, then one section per lint module and one per unit test module;
     * hasBuilds picks between list items and a standalone heading.
     */
    private def unitTestAndLintReportComment(boolean hasBuilds, UnitTestReport unitTestReport, LintReport lintReport) {
        def hasUnitTestReport = unitTestReport != null
        def hasLintReport = lintReport != null
        def result = ''

        def totalPercentSuccess = "**${unitTestReport?.testCount?.stringPercentSuccess()}**"
        if (hasBuilds) {
            if (hasUnitTestReport && hasLintReport) {
                result += "- Unit test: ${testCountStringReport(unitTestReport.testCount)} - ${totalPercentSuccess}\n"
                result += "- Lint: ${lintIssuesCountStringReport(lintReport)}"
            } else if (hasUnitTestReport) {
                result += "- Unit test: ${testCountStringReport(unitTestReport.testCount)} - ${totalPercentSuccess}"
            } else if (hasLintReport) {
                result += "- Lint: ${lintIssuesCountStringReport(lintReport)}"
            }

            // The horizontal rule separates the last build's details from the per-module sections
            // that follow.
            result += "\n---\n"
        } else {
            def title = (slackExtension.title != null) ? slackExtension.title : 'No title 🤷'
            def lintReportString = { "Lint: ${lintIssuesCountStringReport(lintReport)}" }
            def unitTestReportString = { "Total: ${testCountStringReport(unitTestReport.testCount)}" }

            if (hasUnitTestReport && hasLintReport) {
                result += "## 🎉 **${title} Android** - Unit test - ${totalPercentSuccess} & Lint report\n${unitTestReportString.call()}\n${lintReportString.call()}"
            } else if (hasUnitTestReport) {
                result += "## 🎉 **${title} Android** - Unit test report - ${totalPercentSuccess}\n${unitTestReportString.call()}"
            } else if (hasLintReport) {
                result += "## 🎉 **${title} Android** - Lint report\n${lintReportString.call()}"
            }
        }

        result += '\n\n'

        // Lint report
        if (hasLintReport && !lintReport.data.empty) {
            // The Lint header is only needed when unit test sections will follow, to tell the two
            // groups apart.
            if (hasUnitTestReport)
                result += '### Lint report :point_down:\n'
        }
        lintReport?.data?.forEach({ lintData ->
            def title = lintData.isModule() ? "### 💾 **${lintData.moduleName.capitalize()}** _module_" : "### 📱 **App**"
            def issuesReport = ''
            lintData.issues.each({ issue ->
                def line = issue.location.line
                def file = issue.location.file
                issuesReport += "#### ${issue.icon()} ${issue.summary}\n" +
                        "```\n${issue.message}\n```\n" +
                        (file != null ? "_${file}${line != null ? ":${line}" : ''}_\n" : '') +
                        "\n"
            })
            // Only module sections get a leading rule, so the app section sits directly under the
            // header.
            if (lintData.isModule())
                result += "---\n"
            result += "${title}\n" +
                    "- Total: ${lintIssuesCountStringReport(lintData)}\n" +
                    "- Variant: **${lintData.variantName}**\n" +
                    "${issuesReport}\n"
        })
        // Unit test
        if (hasUnitTestReport && !unitTestReport.data.empty) {
            if (hasLintReport) {
                // A rule is added between the groups only if lint actually wrote sections above.
                if (!lintReport.data.empty)
                    result += '---\n'

                result += '### Unit test report :point_down:\n'
            }
            unitTestReport.data.forEach({ unitTestData ->
                def status = "${unitTestData.status().toString().toUpperCase()}"
                def isSuccess = unitTestData.status().isSuccess()
                def title = unitTestData.isModule() ? "### 💾 **${unitTestData.moduleName.capitalize()}** _module_" : "### 📱 **App**"
                def testsReport =  ''

                unitTestData.testGroups.each({ testGroup ->
                    testsReport += "#### ${testGroup.icon()} `${testGroup.className()}` - **${testGroup.testCount.stringPercentSuccess()}**\n"
                    testsReport += "- [_${testGroup.classPath()}_]\n"
                    testsReport += "- (${testCountStringReport(testGroup.testCount)})\n"
                    testsReport += (!testGroup.tests.empty) ? '\n' : ''

                    testGroup.tests.each({ test ->
                        def funcName = test.status.isSkip() ? "~${test.funcName}~" : "${test.funcName}"
                        // Non-breaking spaces are used because Markdown collapses ordinary leading
                        // spaces, which would lose the indent.
                        def pre = '&nbsp;' * 7
                        testsReport += "${pre}${test.status.isSkip() ? '' : test.statusIcon()} ${funcName}\n"
                        // Failure reasons go in a code block only when the unit test extension
                        // enables showReason.
                        if (test.status.isFailure() && this.unitTestExtension.showReason) {
                            testsReport += "```\n${test.reason}\n```\n"
                        }
                    })
                    testsReport += '\n'
                })
                if (unitTestData.isModule())
                    result += "---\n"
                result += "${title} - **${unitTestData.testCount.stringPercentSuccess()}** ${unitTestData.stringStatusIcon()}\n" +
                        "- Result: **${status}**${isSuccess ? '' : ' ⚠️'}\n" +
                        "- Total: ${testCountStringReport(unitTestData.testCount)}\n" +
                        "- Variant: **${unitTestData.variantName}**\n" +
                        "${testsReport}\n"
            })
        }
        return result
    }

    /**
     * Lists only non-zero counts: total 10, success 8, fail 2, skip 0 gives "**10** total, **8**
     * passed, **2** failed"; if every count is zero the result is the shrug emoji.
     */
    private def testCountStringReport(testCount) {
        def result = [
                'total'  : testCount.total,
                'passed' : testCount.success,
                'failed' : testCount.fail,
                'skipped': testCount.skip,
        ].findAll { it.value > 0 }.collect {"**${it.value}** ${it.key}"}.join(', ')
        return result ?: '🤷'
    }

    /**
     * Takes any object with issueCount and issueTotal, so both the whole lint report and a single
     * module's data are accepted.
     */
    private def lintIssuesCountStringReport(lintReport) {
        def issueCount = lintReport.issueCount
        // Zero counts are dropped and the rest are ordered by each key's orderIndex(), so
        // categories appear in a fixed order whatever the map order.
        def result = issueCount
                .findAll { it.value > 0 }
                .sort { it.key.orderIndex() }
                .collect { "**${it.value}** ${it.key.printSuffix()}" }
                .join(', ')
        // Falls back to the shrug emoji when no category has issues or the total is zero.
        return (result && lintReport.issueTotal > 0 ? "*${lintReport.issueTotal}* issues, ${result}" : '🤷')
    }
}
