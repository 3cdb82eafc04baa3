/*
 * The example that plays the host: it starts the local replacements of the share server, the
 * webhooks and the GitHub API, makes the sample Android project (app with flavors free and paid,
 * module core, the JUnit and lint XML in sample/), applies the plug-in by id, evaluates the
 * project and runs the task named on the command line.
 */
package example

import local.GitHubServer
import local.ShareServer
import local.WebhookServer
import org.gradle.api.Project

class SampleApp {
    ShareServer share = new ShareServer(login: 'sample', password: 'secret').start()
    WebhookServer hooks = new WebhookServer().start()
    GitHubServer gitHub = new GitHubServer(token: 'sample-token').start()
    Project project = new Project(name: 'app', rootDir: new File(System.getProperty('sample.dir', 'example/sample')), modules: ['core'])

    SampleApp() {
        project.apply plugin: 'org.belroren.share'
        project.brandShareUploader.with {
            url = share.url
            login = 'sample'
            password = 'secret'
            slack = true
            teams = true
            unitTesting = true
            lint = true
        }
        project.brandShareUploader_slack.with {
            urlSlack = hooks.url
            pathSlackHook = 'slack'
            channel = '#builds'
            title = 'Sample'
        }
        project.brandShareUploader_teams.urlTeamsWebHook = "${hooks.url}teams"
        project.brandShareUploader_git.repoGitHub = 'belroren/sample'
        project.brandShareUploader_gitHubComment.with {
            pullRequest = 7
            token = 'sample-token'
            endpoint = gitHub.url
        }
        project.brandShareUploader_unitTest.modules = ['core:debug']
        project.android.defaultConfig.with {
            versionName = '1.0'
            versionCode = 10
        }
        project.android.productFlavors.create('free') { brandShareUploader_slack.color = '#2eb886' }
        project.android.productFlavors.create('paid') { versionName = '1.1' }
    }

    void stop() {
        [share, hooks, gitHub]*.stop()
    }

    static void main(String[] args) {
        def sample = new SampleApp()
        try {
            sample.project.evaluate()
            sample.project.run(args ? args[0] : 'apkToBWShareFreeDebug')
        } finally {
            sample.stop()
        }
    }
}
