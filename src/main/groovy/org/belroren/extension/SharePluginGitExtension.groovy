/*
 * Git settings: GitHub repository, commit count (default 4) and a reporting switch.
 */
package org.belroren.extension

class SharePluginGitExtension {

    private static String DEFAULT_REPO_GITHUB = null

    String repoGitHub = DEFAULT_REPO_GITHUB
    Integer commitCount = 4
    Boolean report = true
}
