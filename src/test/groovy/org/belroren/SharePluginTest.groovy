/*
 * These are end-to-end tests of the plug-in on SampleApp. Each test gets a fresh sample, meaning
 * new local share, webhook and GitHub servers plus the sample project. It evaluates the project,
 * which creates the variant tasks, then runs a task and checks what each server received. @After
 * stops the servers, so posts and files never carry over between tests.
 */
package org.belroren

import example.SampleApp
import org.gradle.api.Project
import org.junit.After
import org.junit.Test

class SharePluginTest {
    SampleApp sample = new SampleApp()

    @After
    void stop() {
        sample.stop()
    }

    /**
     * Evaluation must come first, since variant tasks exist only after the project is evaluated.
     */
    private run(String task) {
        sample.project.evaluate()
        sample.project.run(task)
    }

    @Test
    void applyMakesTasksForEachFlavorAndType() {
        sample.project.evaluate()
        def tasks = sample.project.tasks.keySet()
        assert ['apkToBWShare', 'apkToBWShareDebug', 'apkToBWShareFreeDebug', 'apkToBWSharePaidRelease',
                'reportUnitTestAndLindBWShareFreeDebug', 'reportUnitTestAndLindBWSharePaidRelease'].every { tasks.contains(it) }
        // The upload task depends on assembling, the app's and core's unit tests, and lint, in
        // that order.
        assert sample.project.tasks.apkToBWShareFreeDebug.dependencies == ['assembleFreeDebug', 'testFreeDebugUnitTest',
                                                                           ':core:testDebugUnitTest', 'lintFreeDebug']
        def free = sample.project.android.productFlavors.flavors[0]
        // Flavors get their own copies of the plug-in extensions, configured per flavor in
        // SampleApp.
        assert free.brandShareUploader_teams != null && free.brandShareUploader_slack.color == '#2eb886'
    }

    @Test
    void applyReadsActiveAndCredentialsAsTheBuildScriptSetsThem() {
        // Turning the plug-in off removes every task it would add, while the extensions stay
        // registered.
        sample.project.brandShareUploader.active = false
        sample.project.evaluate()
        assert sample.project.brandShareUploader_slack != null && !sample.project.tasks.values().any { it.name.contains('BWShare') || it.group }

        // This is a bare project without SampleApp's settings. With the password removed,
        // evaluation fails. The message check also catches the case where 'assert false' is
        // reached, because that message lacks 'password!'.
        def project = new Project(name: 'app', rootDir: new File('example/sample'))
        project.apply plugin: 'org.belroren.share'
        project.brandShareUploader.password = null
        try {
            project.evaluate()
            assert false
        } catch (AssertionError error) {
            assert error.message.contains('password!')
        }
    }

    @Test
    void apkToBWShareUploadsThenNotifies() {
        run('apkToBWShareFreeDebug')
        def file = sample.share.files.values().first()
        // A debug build is stored public and non-permanent, under a name built from flavor, type
        // and version.
        assert sample.share.files.size() == 1 && file.name == 'app-free-debug-v.1.0(10).apk' && file.is_public == '1' && file.is_permanent == '0'
        def link = "${sample.share.url}dl/${file.key}"
        // The download link returns the placeholder content written by the assemble task.
        assert new URL(link).text == 'placeholder APK of freeDebug\n'
        def slack = sample.hooks.posts['/slack'][0]
        assert slack.channel == '#builds' && slack.attachments[0].title_link == link && slack.attachments[0].color == '#2eb886'
        // the flavor's Slack settings are merged with the project's: title 'Sample' names the APK
        assert slack.attachments[0].text.contains('|Sample.apk>')
        // The counts come from the sample's JUnit XML, and the pull request line from pullRequest
        // 7.
        assert slack.text.contains('*Unit test*: 4 total, 2 passed, 1 failed') && slack.text.contains('/pull/7|#7>')
        assert sample.hooks.posts['/teams'][0].sections[0].activityTitle.contains(link)
        assert sample.gitHub.comments[7][0].contains(link)
    }

    @Test
    void apkToBWShareUploadsEveryVariant() {
        // The aggregate task uploads all four variants; release builds are named unsigned, and all
        // of them go out in one Slack message.
        run('apkToBWShare')
        assert sample.share.files.values()*.name.sort() == ['app-free-debug-v.1.0(10).apk', 'app-free-release-unsigned-v.1.0(10).apk',
                                                            'app-paid-debug-v.1.1(10).apk', 'app-paid-release-unsigned-v.1.1(10).apk']
        assert sample.hooks.posts['/slack'][0].attachments.size() == 4
        // The release build is stored as permanent.
        assert sample.share.files.values().find { it.name.startsWith('app-paid-release') }.is_permanent == '1'
    }

    @Test
    void reportTaskNotifiesWithoutUpload() {
        // The report task uploads nothing, yet still sends Slack and GitHub notices with the lint
        // and unit test summaries.
        run('reportUnitTestAndLindBWShareFreeDebug')
        assert sample.share.files.isEmpty()
        def slack = sample.hooks.posts['/slack'][0]
        assert slack.attachments.isEmpty() && slack.text.contains('*Lint*: 3 issues, 1 errors, 1 warnings, 1 information')
        def comment = sample.gitHub.comments[7][0]
        assert comment.contains('Unit test - **50%** & Lint report') && comment.contains('Missing Permissions') && comment.contains('**Core** _module_')
    }

    @Test
    void twoTasksInOneBuildWithLintOff() {
        // Two tasks run in one project each notify separately, and with lint off the second
        // comment carries no lint section.
        sample.project.brandShareUploader.lint = false
        run('apkToBWShareFreeDebug')
        sample.project.run('apkToBWSharePaidDebug')
        assert sample.hooks.posts['/slack'].size() == 2 && sample.gitHub.comments[7].size() == 2
        assert sample.gitHub.comments[7][1].contains('Unit test') && !sample.gitHub.comments[7][1].contains('Lint')
    }
}
