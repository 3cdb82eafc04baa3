/*
 * Plugin settings with defaults: upload address and credentials, target folder, build types kept
 * permanent or public, archiving to a cache folder, and switches for upload, Slack, Teams, tests
 * and lint.
 */
package org.belroren.extension

class SharePluginExtension {

    static String FOLDER_DEFAULT = "Builds"
    static String CACHE_KEY = "BW-builds-archive"

    String url = "https://share.example/"
    String login = "null"
    String password = "null"

    String folder = FOLDER_DEFAULT
    String buildPrefixName
    String permanent = "Release"
    String publicAccess = "Debug,Release"
    Boolean updateExistingApk = true

    // archive
    Boolean archive = true
    String cacheFolder
    Boolean active = true

    Boolean uploadToBWShare = true
    Boolean slack = false
    Boolean teams = false
    Boolean unitTesting = false
    Boolean lint = false
}
