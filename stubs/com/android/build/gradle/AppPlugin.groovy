/*
 * Stand-in for the Android Gradle plug-in (the host, not served here): applied as 'android', it
 * adds the android extension and, once the project is evaluated, makes its variants and tasks.
 */
package com.android.build.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        AppExtension android = project.extensions.create('android', AppExtension, project)
        project.afterEvaluate { android.createVariants() }
    }
}
