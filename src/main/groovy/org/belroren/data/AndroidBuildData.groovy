/*
 * Holds one Android build's details: the output file at the given path, version, version code,
 * flavor, build type, signing state and Teams and Slack settings, with helpers formatting the
 * creation time and version label.
 */
package org.belroren.data

import org.belroren.extension.SharePluginSlackExtension
import org.belroren.extension.SharePluginTeamsExtension

class AndroidBuildData {

    public File apk
    public String buildPath

    public String version
    public String versionCode
    public String productFlavor
    public String buildType
    public String projectName
    public boolean isSigned = false
    public String fileServerKey
    public Date date = new Date()

    public SharePluginTeamsExtension teamsExtension
    public SharePluginSlackExtension slackExtension

    AndroidBuildData(def buildPath) {
        this.buildPath = buildPath
        apk = new File("${buildPath}")
    }

    def dateFromFormat(def format) {
        return date.format(format)
    }

    def versionFull(){
        // For example, version 1.2 with version code 5 gives 1.2(5).
        return "${version}(${versionCode})"
    }

}
