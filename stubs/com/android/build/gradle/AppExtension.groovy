/*
 * Stand-in for the Android Gradle plug-in's android extension: flavors, the debug and release
 * build types, defaultConfig and the application variants. Each variant gets assemble<Variant>,
 * whose run writes a placeholder APK, and test<Variant>UnitTest and lint<Variant>, which do nothing:
 * their JUnit and lint XML are the build's input. Aggregates cover each build type and all variants.
 */
package com.android.build.gradle

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.ExtensionAware

class AppExtension {
    Project project
    FlavorContainer productFlavors = new FlavorContainer()
    /**
     * Build types are a plain list here, unlike the Android plug-in, where buildTypes is a named
     * container that build scripts can add to by name.
     */
    List<BuildType> buildTypes = [new BuildType(name: 'debug', signingReady: true), new BuildType(name: 'release')]
    ProductFlavor defaultConfig = new ProductFlavor(name: 'main')
    VariantSet applicationVariants = new VariantSet()

    AppExtension(Project project) {
        this.project = project
    }

    void createVariants() {
        def aggregates = [:].withDefault { [] }
        for (BuildType type : buildTypes) {
            for (ProductFlavor flavor : (productFlavors.size() ? productFlavors.flavors : [null])) {
                def variantName = flavor ? flavor.name + type.name.capitalize() : type.name
                // The APK file name never gets '-unsigned' here, unlike the Android plug-in, which
                // names an unsigned release output app-<flavor>-release-unsigned.apk.
                def apk = new File(project.rootDir, "${project.name}/build/outputs/apk/${flavor ? flavor.name + '/' : ''}${type.name}/" +
                        "${project.name}-${flavor ? flavor.name + '-' : ''}${type.name}.apk")
                Task assemble = project.task("assemble${variantName.capitalize()}") {
                    doLast { apk.parentFile.mkdirs(); apk.text = "placeholder APK of ${variantName}\n" }
                }
                ['test%sUnitTest', 'lint%s'].each { project.task(String.format(it, variantName.capitalize())) }
                ['assemble%s', 'test%sUnitTest', 'lint%s'].each { pattern ->
                    (flavor ? [type.name.capitalize(), ''] : ['']).each { aggregates[String.format(pattern, it)] << String.format(pattern, variantName.capitalize()) }
                }
                applicationVariants.add(new ApplicationVariant(name: variantName,
                        versionName: flavor?.versionName ?: defaultConfig.versionName,
                        versionCode: flavor?.versionCode ?: defaultConfig.versionCode,
                        productFlavors: flavor ? [flavor] : [], buildType: type,
                        outputs: [[outputFile: apk]], assembleProvider: new Provider(task: assemble)))
            }
        }
        aggregates.each { name, deps -> project.task(name) { dependsOn deps } }
    }
}

class ProductFlavor extends ExtensionAware {
    String name
    String versionName
    Integer versionCode
}

class BuildType {
    String name
    boolean signingReady
}

class FlavorContainer implements Iterable<ProductFlavor> {
    List<ProductFlavor> flavors = []
    List<Closure> addedActions = []

    void whenObjectAdded(Closure action) {
        addedActions << action
    }

    ProductFlavor create(String name, Closure configure = {}) {
        def flavor = new ProductFlavor(name: name)
        flavors << flavor
        addedActions.each { it.call(flavor) }
        flavor.with(configure)
        flavor
    }

    int size() {
        flavors.size()
    }

    Iterator<ProductFlavor> iterator() {
        flavors.iterator()
    }
}

class Provider {
    Task task

    Task get() {
        task
    }
}

class ApplicationVariant {
    String name
    String versionName
    Integer versionCode
    List<ProductFlavor> productFlavors
    BuildType buildType
    List<Map> outputs
    Provider assembleProvider

    boolean isSigningReady() {
        buildType.signingReady
    }
}

class VariantSet {
    List<ApplicationVariant> variants = []
    List<Closure> actions = []

    void all(Closure action) {
        actions << action
        variants.each(action)
    }

    void add(ApplicationVariant variant) {
        variants << variant
        actions.each { it.call(variant) }
    }
}
