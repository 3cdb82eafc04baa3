/*
 * Gradle plugin that registers its configuration extensions and, when the main extension is
 * active, builds Android variants, optionally uploads the APKs, and posts the results to Slack,
 * Teams and GitHub. Hooks on each variant's assemble task add an AndroidBuildData entry to the
 * shared buildsData list. The generated tasks run the report parsing and then makeBWShareUpload,
 * which either hands the list to BWShareUploader or calls onBuildsUploaded directly. As Listener,
 * onBuildsUploaded is where module reports are parsed and the notification services run. The
 * buildsData list and both report objects are shared by every task of one plugin instance.
 */
package org.belroren

import org.belroren.data.AndroidBuildData
import org.belroren.data.LintReport
import org.belroren.data.UnitTestReport
import org.belroren.extension.SharePluginExtension
import org.belroren.extension.SharePluginGitExtension
import org.belroren.extension.SharePluginGitHubCommentExtension
import org.belroren.extension.SharePluginLintExtension
import org.belroren.extension.SharePluginSlackExtension
import org.belroren.extension.SharePluginTeamsExtension
import org.belroren.extension.SharePluginUnitTestExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Main plugin
 * Public tasks:
 * apkToBWShare   --> Upload builds
 * reportUnitTestAndLindBWShare --> Unit test & lint and report
 */
class SharePlugin implements Plugin<Project>, BWShareUploader.Listener {

    private Project project
    /**
     * Grows with every assemble that runs in the build and is cleared after each upload, so an
     * upload sends the builds recorded since the previous one.
     */
    private ArrayList<AndroidBuildData> buildsData = new ArrayList<>()
    private UnitTestReport unitTestReport = new UnitTestReport()
    private LintReport lintReport = new LintReport()

    @Override
    void apply(Project target) {
        project = target
        // The reports read project state later when parsing, so they get the project before any
        // task can use them.
        unitTestReport.project = target
        lintReport.project = target
        // All extensions are created here, so the build script's configuration blocks for them
        // resolve; the active flag and credentials are read after evaluation, once those blocks ran.
        project.extensions.create('brandShareUploader', SharePluginExtension)
        project.extensions.create('brandShareUploader_slack', SharePluginSlackExtension)
        project.extensions.create('brandShareUploader_teams', SharePluginTeamsExtension)
        project.extensions.create('brandShareUploader_git', SharePluginGitExtension)
        project.extensions.create('brandShareUploader_gitHubComment', SharePluginGitHubCommentExtension)
        project.extensions.create('brandShareUploader_unitTest', SharePluginUnitTestExtension)
        project.extensions.create('brandShareUploader_lint', SharePluginLintExtension)

        // Applying the Android plugin here is what makes project.android available to the blocks
        // below.
        project.apply plugin: 'android'

        // every flavor can override the teams and slack settings
        project.android.productFlavors.whenObjectAdded { flavor ->
            flavor.extensions.create('brandShareUploader_teams', SharePluginTeamsExtension)
            // Each flavor gets its own Teams and Slack blocks as it is declared; teamsExtension
            // and slackExtension later merge these with the project-level ones.
            flavor.extensions.create('brandShareUploader_slack', SharePluginSlackExtension)
        }

        // Tasks
        project.afterEvaluate {
            if (!project.brandShareUploader.active) {
                return
            }

            validateBWShareCredentials()
            // Runs after evaluation because only then are all build types and flavors declared.
            // With build types debug and release and flavors free and paid, this makes one task
            // pair for each flavor and type, one flavorless pair per type, and one pair for all of
            // them: seven pairs.
            for (def buildType : project.android.buildTypes) {
                for (def productFlavor : project.android.productFlavors) {
                    uploadToShareTaskBase(productFlavor, buildType.name)
                }
                uploadToShareTaskBase(null, buildType.name)
            }
            uploadToShareTaskBase(null, null)
        }

        // gather all builds data
        project.android.applicationVariants.all { variant ->
            variant.outputs.each { output ->
                variant.assembleProvider.get().doLast {
                    // Runs as a doLast of assemble, so the record is made only after the output
                    // file has been produced.
                    AndroidBuildData buildData = new AndroidBuildData(output.outputFile)
                    buildData.version = variant.versionName
                    buildData.versionCode = variant.versionCode
                    if (variant.productFlavors.size() > 0) {
                        // Only the first flavor is recorded; with several flavor dimensions the
                        // rest are not stored.
                        buildData.productFlavor = variant.productFlavors[0].name
                    }
                    buildData.buildType = variant.buildType.name
                    buildData.projectName = project.name
                    buildData.isSigned = variant.isSigningReady()
                    buildData.teamsExtension = teamsExtension(variant)
                    buildData.slackExtension = slackExtension(variant)

                    buildsData.add(buildData)
                }
            }
        }

        // after evaluate we can use android object
        project.afterEvaluate {
            if (!project.brandShareUploader.active) return
            // unit test to BWShare task
            def isUnitTestActive = unitTestReport.isActive()
            // This second afterEvaluate block runs after the task-creating one above, because
            // Gradle runs afterEvaluate actions in the order they were registered.
            def isLintActive = lintReport.isActive()

            println "Unit test report: ${(isUnitTestActive ? "true" : "false")}"
            if (!unitTestModules().empty) {
                println("Unit test modules report: ${unitTestModules().moduleName}")
            }
            println "Lint report: ${(isLintActive ? "true" : "false")}"
            if (!lintModules().empty) {
                println("Lint modules report: ${lintModules().moduleName}")
            }
            if (!isUnitTestActive && !isLintActive) return

            // Report tasks are made for flavor and type pairs, or for each type when there are no
            // flavors.
            for (def buildType : project.android.buildTypes) {
                for (def productFlavor : project.android.productFlavors) {
                    defineUnitTestAndLintTasks(productFlavor, buildType.name)
                }
                if (project.android.productFlavors.size() == 0) defineUnitTestAndLintTasks(null, buildType.name)
            }
        }
    }

    def teamsExtension(def variant) {
        def extension
        // A flavor's block takes part only if it exists and is non-null; otherwise the
        // project-level Teams settings are used unchanged.
        if (!variant.productFlavors[0].hasProperty('brandShareUploader_teams') || variant.productFlavors[0].brandShareUploader_teams == null) {
            extension = project.brandShareUploader_teams
        } else {
            extension = variant.productFlavors[0].brandShareUploader_teams.merge(project.brandShareUploader_teams)
        }
        return extension
    }

    def slackExtension(def variant) {
        def extension
        if (!variant.productFlavors[0].hasProperty('brandShareUploader_slack') || variant.productFlavors[0].brandShareUploader_slack == null) {
            extension = project.brandShareUploader_slack
        } else {
            extension = variant.productFlavors[0].brandShareUploader_slack.merge(project.brandShareUploader_slack)
        }
        return extension
    }

    def validateBWShareCredentials() {
        // Groovy's assert fails the build with the given message when a credential is missing.
        assert project.brandShareUploader.login != null : "login!"
        assert project.brandShareUploader.password != null : "password!"
    }

    def makeBWShareUpload() {
        // When uploading is off, the notifications still run, because onBuildsUploaded is called
        // directly with the collected builds.
        if (project.brandShareUploader.uploadToBWShare) {
            BWShareUploader shareUploader = new BWShareUploader(project.brandShareUploader)
            shareUploader.setListener(this)
            shareUploader.sendBuildsToShare(buildsData)
        } else {
            onBuildsUploaded(buildsData)
        }
        buildsData.clear()
    }

    def unitTestAndLintTaskFinished(def productFlavor, def buildType) {
        appUnitTestAndLintReport(productFlavor, buildType)
        // An empty list is passed because a report task assembles nothing, so the notifications
        // carry only test and lint results.
        onBuildsUploaded(new ArrayList<AndroidBuildData>())
    }

    def appUnitTestAndLintReport(def productFlavor, def buildType) {
        // Only the app module is parsed here; the module entries are parsed later in
        // onBuildsUploaded.
        if (unitTestReport.isActive()) {
            unitTestReport.parseApp(productFlavor, buildType)
        }
        if (lintReport.isActive()) {
            lintReport.parseApp(productFlavor, buildType)
        }
    }

    @Override
    void onBuildsUploaded(List<AndroidBuildData> builds) {
        def unitTestReport = this.unitTestReport
        def lintReport = this.lintReport
        if (unitTestReport.isActive()) {
            unitTestReport.parseModules(unitTestModules())
            unitTestReport.sortAndFilter()
        } else {
            // An inactive report is passed on as null, so the services below receive null for it;
            // the fields stay for the next task of the build.
            unitTestReport = null
        }
        if (lintReport.isActive()) {
            lintReport.parseModules(lintModules())
            lintReport.sortAndFilter()
        } else {
            lintReport = null
        }

        // The project-level Slack block is used here, not the per-flavor merged one stored on each
        // build.
        SharePluginSlackExtension slackExtension = project.brandShareUploader_slack
        SharePluginGitExtension gitExtension = project.brandShareUploader_git
        SharePluginGitHubCommentExtension gitHubExtension = project.brandShareUploader_gitHubComment
        SharePluginUnitTestExtension unitTestExtension = project.brandShareUploader_unitTest

        // slack extension for report
        if (slackExtension != null && project.brandShareUploader.slack) {
            SlackService slackService = new SlackService(project.brandShareUploader, slackExtension, gitExtension, gitHubExtension, unitTestExtension)
            slackService.slack(builds, unitTestReport, lintReport)
        }

        SharePluginTeamsExtension teamsExtension = project.brandShareUploader_teams
        if (teamsExtension != null && project.brandShareUploader.teams) {
            TeamsService teamsService = new TeamsService(project.brandShareUploader, teamsExtension, slackExtension)
            teamsService.teams(builds)
        }
        // The GitHub comment has no on or off flag of its own; it runs when its extension is valid
        // and a Slack extension exists.
        if (gitHubExtension != null && gitHubExtension.isValid() && slackExtension != null) {
            GitHubService gitHubService = new GitHubService(project.brandShareUploader, slackExtension, gitExtension, gitHubExtension, unitTestExtension)
            gitHubService.comment(builds, unitTestReport, lintReport)
        }
    }

    def uploadToShareTaskBase(def productFlavor, def buildType) {
        def productFlavorName = null
        def productFlavorNameTitle = null
        def versionName = null
        def versionCode = null
        if (productFlavor == null) {
            productFlavorName = ''
            productFlavorNameTitle = "all"
        } else {
            // Capitalizes the flavor by hand to build task names, for example "free" becomes
            // "Free".
            productFlavorName = productFlavor.name.substring(0, 1).toUpperCase() + productFlavor.name.substring(1)
            versionName = productFlavor.versionName
            versionCode = productFlavor.versionCode
            productFlavorNameTitle = productFlavor.name
        }

        // in case the productFlavor override versionName or versionCode will be null
        if (versionName == null || versionName.isEmpty()) {
            // An empty or missing flavor version falls back to defaultConfig.
            versionName = project.android.defaultConfig.versionName
        }
        if (versionCode == null) {
            versionCode = project.android.defaultConfig.versionCode
        }

        if (project.android.productFlavors.size() == 0 || productFlavor == null) {
            productFlavorNameTitle = "${productFlavorNameTitle}"
        } else {
            // With flavor free, version 1.2 and code 12, the title is "free v1.2(12)", joined by a
            // non-breaking space.
            productFlavorNameTitle = "${productFlavorNameTitle}\u00a0v${versionName}(${versionCode})"
        }
        def buildTypeString = "\u00a0${buildType}"
        if (buildType == null) {
            // With a null type, the names reduce to "assemble", "testUnitTest", "lint" and
            // "apkToBWShare", which cover every variant.
            buildType = '' // all
            buildTypeString = '' // all
        } else {
            buildType = buildType.substring(0, 1).toUpperCase() + buildType.substring(1)
        }
        // For flavor free and type release with both reports active, this becomes
        // assembleFreeRelease, testFreeReleaseUnitTest and lintFreeRelease, plus one entry per
        // module such as ":core:testReleaseUnitTest".
        def deps = ["assemble${productFlavorName}${buildType}"]
        def isUnitTestActive = unitTestReport.isActive()
        def isLintActive = lintReport.isActive()
        if (isUnitTestActive) {
            deps += ["test${productFlavorName}${buildType}UnitTest"]
            unitTestModules().forEach {
                deps << ":${it.moduleName}:test${it.variantName.capitalize()}UnitTest"
            }
        }
        if (isLintActive) {
            deps += ["lint${productFlavorName}${buildType}"]
            lintModules().forEach {
                deps << ":${it.moduleName}:lint${it.variantName.capitalize()}"
            }
        }
        // Two tasks share the same dependencies and actions: this one has a readable title and a
        // group, and the next has a plain name and is the one returned.
        project.task("${productFlavorNameTitle}${buildTypeString}\u00a0\u00a0\ud83d\udc40\ufe0f") {
            group = "Belroren Share 💂"
            description = "Publish ${productFlavorNameTitle} ${buildType} apk variants to share belroren"
            dependsOn deps
            doLast {
                // Receives the capitalized name strings (empty for "all"), not the flavor object.
                appUnitTestAndLintReport(productFlavorName, buildType)
                makeBWShareUpload()
            }
        }
        return project.task("apkToBWShare${productFlavorName}${buildType}") {
            description = "Publish ${productFlavorNameTitle} ${buildType} apk variants to share belroren"
            dependsOn deps
            doLast {
                appUnitTestAndLintReport(productFlavorName, buildType)
                makeBWShareUpload()
            }
        }
    }

    def defineUnitTestAndLintTasks(def productFlavor, def buildType) {
        // Reassigns the parameters, so everything below uses capitalized strings such as "Free"
        // and "Release" instead of the flavor object ("" without a flavor).
        productFlavor = productFlavor?.name?.capitalize() ?: ''
        buildType = buildType.capitalize()

        def isUnitTestActive = unitTestReport.isActive()
        def isLintActive = lintReport.isActive()

        def depends = []
        if (isUnitTestActive) {
            depends << "test${productFlavor}${buildType}UnitTest"
            unitTestModules().forEach {
                depends << ":${it.moduleName}:test${it.variantName.capitalize()}UnitTest"
            }
        }
        if (isLintActive) {
            depends << "lint${productFlavor}${buildType}"
            lintModules().forEach {
                depends << ":${it.moduleName}:lint${it.variantName.capitalize()}"
            }
        }

        // Returns null and makes no task when neither report is active.
        if (depends.empty) return null

        return project.task("reportUnitTestAndLindBWShare${productFlavor}${buildType}") {
            group = "Belroren Share (Unit test & Lint) 💂"
            description = "Unit test & lint ${productFlavor} ${buildType} and report"
            dependsOn depends
            doLast {
                // The capitalized names are passed on to appUnitTestAndLintReport.
                unitTestAndLintTaskFinished(productFlavor, buildType)
            }
        }
    }

    private def unitTestModules() {
        // Reads the extension's modules on each call, so the result reflects the configuration at
        // that moment.
        return listModules(project.brandShareUploader_unitTest)
    }

    private def lintModules() {
        return listModules(project.brandShareUploader_lint)
    }

    // entries are written as "module:variant"
    private static def listModules(def property) {
        // "core:debug" gives module core and variant debug. An entry with no colon, such as
        // "core", gives core for both. ":debug" has an empty module name and is dropped by the
        // filter.
        return property.modules.collect {
            [
                    moduleName : it.split(":").first(),
                    variantName: it.split(":").last()
            ]
        }.findAll {
            !it.moduleName.empty && !it.variantName.empty
        }
    }
}
