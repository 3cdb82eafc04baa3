/*
 * Posts Android builds to a Slack incoming webhook, in the way TeamsService posts them to Teams:
 * the constructor binds a RESTClient to the webhook URL, slack() posts the message JSON and prints
 * the outcome. The message has one attachment per build uploaded to the share server, made with
 * the build's own Slack settings, then the unit test and lint summaries, the last commits of the
 * project's git repository and the pull request link. Failures are printed, never thrown.
 */
package org.belroren

import groovy.json.JsonBuilder

import groovyx.net.http.ContentType
import groovyx.net.http.RESTClient

import org.belroren.data.AndroidBuildData
import org.belroren.data.LintReport
import org.belroren.data.UnitTestReport
import org.belroren.extension.SharePluginExtension
import org.belroren.extension.SharePluginGitExtension
import org.belroren.extension.SharePluginGitHubCommentExtension
import org.belroren.extension.SharePluginSlackExtension
import org.belroren.extension.SharePluginUnitTestExtension

/**
 * Messages go out as Slack legacy attachments, one per uploaded build, with unit test, lint and
 * git lines as the top-level text; a request that fails is printed by slack() rather than stopping
 * the build.
 */
class SlackService {
    private RESTClient api
    private SharePluginExtension pluginExtension
    private SharePluginSlackExtension slackExtension
    private SharePluginGitExtension gitExtension
    private SharePluginGitHubCommentExtension gitHubCommentExtension
    private SharePluginUnitTestExtension unitTestExtension

    SlackService(SharePluginExtension pluginExtension,
                 SharePluginSlackExtension slackExtension,
                 SharePluginGitExtension gitExtension,
                 SharePluginGitHubCommentExtension gitHubCommentExtension,
                 SharePluginUnitTestExtension unitTestExtension) {
        this.pluginExtension = pluginExtension
        this.slackExtension = slackExtension
        this.gitExtension = gitExtension
        this.gitHubCommentExtension = gitHubCommentExtension
        this.unitTestExtension = unitTestExtension

        // The webhook URL is urlSlack and pathSlackHook joined with nothing in between, so
        // urlSlack must end in '/', as the sample's hook URL does: '<hooks url>' + 'slack' posts
        // to '/slack'.
        api = new RESTClient("${slackExtension.urlSlack}${slackExtension.pathSlackHook}")
    }

    def slack(List<AndroidBuildData> builds, UnitTestReport unitTestReport, LintReport lintReport) {
        try {
            // The body is the JSON string from buildJSONBody; request errors, such as the
            // HttpResponseException RESTClient raises for an error status, reach the catch below
            // and are only printed.
            def slack = api.post(body: buildJSONBody(builds, unitTestReport, lintReport), requestContentType: ContentType.JSON)
            assert slack.status == 200

            println 'ßW Share: slack message sent!'
        }
        catch (Exception ex) {
            println "Unexpected response error: ${ex}"
        }
    }

    private buildJSONBody(List<AndroidBuildData> builds, UnitTestReport unitTestReport, LintReport lintReport) {
        // The feed link, like the download link below, joins strings directly onto the share URL,
        // which therefore has to end in '/'.
        def belrorenShareFeed = "${pluginExtension.url}feed/${pluginExtension.login}"
        // only builds uploaded to the file server get an attachment
        def attachments = builds.findAll { it.fileServerKey != null && !it.fileServerKey.equals("-1") }.collect { build ->
            def buildSlackExtension = build.slackExtension
            // This is the same link the share server serves the APK from; SharePluginTest checks
            // that title_link equals '<share url>dl/<key>'.
            def apkFile = "${pluginExtension.url}dl/${build.fileServerKey}"
            def title = buildSlackExtension.title != null ? buildSlackExtension.title : 'No title 🤷'
            // The Firebase link is added only when firebaseUrl is set, written in Slack's
            // <url|label> form after a comma.
            def firebase = buildSlackExtension.firebaseUrl != null ? ", 🔥 <${buildSlackExtension.firebaseUrl}|Firebase>" : ''
            // The title gains ' ⚠ Unsigned' for unsigned builds. The APK label uses the Slack
            // title when set, else the project name, so title 'Sample' yields '|Sample.apk>'.
            [color      : buildSlackExtension.color,
             author_name: buildSlackExtension.author,
             author_link: buildSlackExtension.authorUrl,
             title      : "🎉 ${title} Android - v${build.versionFull()}${build.isSigned ? '' : ' ⚠ Unsigned'}",
             title_link : apkFile,
             text       : "📌 <${apkFile}|${buildSlackExtension.title != null ? title : build.projectName}.apk>, ☁️ <${belrorenShareFeed}|BW Share Feed>${firebase}",
             fields     : [[title: 'Target', value: build.productFlavor, short: true],
                           [title: 'Type', value: build.buildType, short: true],
                           [title: 'Version', value: "v${build.versionFull()}", short: true],
                           [title: 'Date', value: build.dateFromFormat('dd MMMM yyyy HH:mm'), short: true]]]
        }
        // A missing report gives null and an empty git part gives ''. findAll() drops both, so
        // only the parts present are joined, with no blank lines.
        def text = [unitTestText(unitTestReport), lintText(lintReport), gitText()].findAll().join('\n')
        new JsonBuilder([channel: slackExtension.channel, text: text, attachments: attachments]).toString()
    }

    private unitTestText(UnitTestReport unitTestReport) {
        if (unitTestReport == null) return null
        def count = unitTestReport.testCount
        // With 4 total and 2 passed, stringPercentSuccess gives '50%'. Failed tests of every
        // module and group are then appended, one line each.
        def result = "*Unit test*: ${count.total} total, ${count.success} passed, ${count.fail} failed, ${count.skip} skipped - *${count.stringPercentSuccess()}*"
        unitTestReport.data.each { unitTestData ->
            unitTestData.testGroups.each { testGroup ->
                testGroup.tests.findAll { it.status.isFailure() }.each { test ->
                    result += "\n${test.statusIcon()} `${testGroup.className()}.${test.funcName}`" +
                            (this.unitTestExtension.showReason ? "\n```${test.reason}```" : '')
                }
            }
        }
        result
    }

    private lintText(LintReport lintReport) {
        if (lintReport == null) return null
        // Severities are ordered by enum ordinal, most severe first. For example, one error, one
        // warning and one information give '1 errors, 1 warnings, 1 information'. With no counts,
        // only the total is shown.
        def counts = lintReport.issueCount.sort { it.key.orderIndex() }.collect { "${it.value} ${it.key.printSuffix()}" }
        "*Lint*: ${lintReport.issueTotal} issues${counts ? ', ' + counts.join(', ') : ''}"
    }

    private gitText() {
        // Without repoGitHub, commit hashes are printed as plain text rather than links.
        def repoLink = gitExtension.repoGitHub != null ? "https://github.com/${gitExtension.repoGitHub}" : null
        def result = []
        // git runs in the JVM's working directory, not the project root, and prints one
        // 'hash<TAB>subject' line per commit. The split with limit 2 keeps any tabs inside the
        // subject.
        if (gitExtension.report) {
            result << '*Last commits*:'
            "git log -${gitExtension.commitCount} --pretty=format:%h%x09%s".execute().text.eachLine { line ->
                def (hash, subject) = line.split('\t', 2)
                result << "• ${repoLink != null ? "<${repoLink}/commit/${hash}|${hash}>" : hash} ${subject}"
            }
        }
        // The pull request line uses the same repoLink as the commits and appears only when the
        // GitHub comment settings are valid.
        if (gitHubCommentExtension.isValid()) {
            result << "Pull request: <${repoLink}/pull/${gitHubCommentExtension.pullRequest}|#${gitHubCommentExtension.pullRequest}>"
        }
        // When neither part applies, the empty list joins to '', which buildJSONBody then drops.
        result.join('\n')
    }
}
