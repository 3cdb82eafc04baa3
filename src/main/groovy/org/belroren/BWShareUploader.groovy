/*
 * Uploads Android APK builds to a file-sharing web service over REST, logging in during
 * construction and sending the returned session key as the X-API-Key header on every later call.
 * sendBuildsToShare is the entry point. When updateExistingApk is set, it first lists the remote
 * APKs in the configured folder and pairs each with a local build whose generated file name
 * matches. It then either deletes those matches or moves them into a cache folder with a new
 * caption. Next it uploads each build with a PUT, stores the returned key on the build, logs out
 * and notifies the listener.
 */
package org.belroren

import groovyx.net.http.ContentType
import groovyx.net.http.RESTClient
import org.apache.http.HttpEntity
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.entity.FileEntity
import org.belroren.data.AndroidBuildData
import org.belroren.extension.SharePluginExtension

class BWShareUploader {

    SharePluginExtension sharePluginExtension
    /**
     * Bound to the extension's base URL; the constructor registers an extra encoder on it so File
     * bodies with the APK content type can be sent.
     */
    RESTClient shareAPI
    /**
     * Key returned by login. When it is null the constructor throws; when it is empty,
     * sendBuildsToShare returns at once: no listing, upload, logout or listener call.
     */
    String session
    Date currentDate = new Date()
    /**
     * Optional; called once at the end of sendBuildsToShare with the same list, after each build's
     * fileServerKey has been set.
     */
    Listener listener

    interface Listener {
        void onBuildsUploaded(List<AndroidBuildData> builds)
    }

    /**
     * The client must exist before ignoreSSLIssues reaches into its connection manager, and login
     * needs the client, so a network round trip happens while the object is being built.
     */
    BWShareUploader(SharePluginExtension sharePluginExtension) {
        this.sharePluginExtension = sharePluginExtension
        shareAPI = new RESTClient(sharePluginExtension.url)
        ignoreSSLIssues()

        this.session = login(sharePluginExtension.login, sharePluginExtension.password)

        if (session == null) {
            throw new Exception('Error login')
        }

        //APK
        shareAPI.encoder."application/vnd.android.package-archive" = this.&encodeAPK
    }

    /**
     * Registered as the encoder for the APK content type, so the File given as the PUT body is
     * sent as a FileEntity.
     */
    HttpEntity encodeAPK(File apk) {
        return new FileEntity(apk)
    }

    def ignoreSSLIssues() {
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory()
        // Registers an https scheme on port 443 that uses the library's default SSLSocketFactory
        // in the client's scheme registry.
        shareAPI.getClient().getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, sslSocketFactory))
    }

    /**
     * Compares every local build with every listed remote file, case-insensitively, against
     * buildName plus ".apk". For example, "app-release - v.1.0" must match
     * "app-release-v.1.0.apk". Each match becomes a map under the keys existing and current, which
     * both handlers read. Duplicate remote names yield several pairs.
     */
    def checkExistingBuilds(ArrayList<AndroidBuildData> buildsData) {
        def existingBuilds = builds()

        if (existingBuilds == null || existingBuilds.size() == 0) {
            return
        }

        ArrayList existingSameBuild = new ArrayList()

        for (build in buildsData) {
            for (existingBuild in existingBuilds) {
                String existingBuildName = existingBuild.name

                if (existingBuildName.equalsIgnoreCase(buildName(build) + ".apk")) {
                    existingSameBuild.add([existing: existingBuild, current: build])
                }
            }
        }

        // archive decides whether matched remote files are kept in the cache folder or deleted
        // outright.
        if (sharePluginExtension.archive) {
            cacheExistingBuilds(existingSameBuild)
        } else {
            removeExistingBuilds(existingSameBuild)
        }
    }

    /**
     * Deletes each matched remote file by its key. A failure is only printed, and the loop goes on
     * with the next pair.
     */
    private def removeExistingBuilds(existingBuilds) {
        println "ßW Share: found existing apk builds:\n"

        for (existingBuild in existingBuilds) {

            def fileInfo = existingBuild.existing

            println "             • caption: $fileInfo.caption"
            println "             • folder: $fileInfo.folder"
            println "             • date: $fileInfo.created_at"
            println "             • downloads: $fileInfo.downloads"

            if (removeFile(fileInfo.key)) {
                println "             * removed: SUCCESS\n"
            } else {
                println "             * ERROR  ¯\\_(ツ)_/¯\n"
            }
        }
    }

    private def cacheExistingBuilds(existingBuilds) {
        println "ßW Share: found existing apk builds:\n"

        for (existingBuild in existingBuilds) {

            def fileInfo = existingBuild.existing

            // The caption is the spaced build name, then the build type in parentheses, then the
            // remote creation time, e.g. "app-release - v.1.0 (release) - <created_at>".
            def caption = prepareBuildName(existingBuild.current) + " (${existingBuild.current.buildType}) - " + "${fileInfo.created_at}"

            fileInfo.caption = caption

            def cacheFolder = ''
            // A null or empty cacheFolder falls back to the main upload folder.
            if (sharePluginExtension.cacheFolder == null || sharePluginExtension.cacheFolder.length() <= 0) {
                cacheFolder = folderName(existingBuild.current)
            } else {
                cacheFolder = sharePluginExtension.cacheFolder
            }

            // Appending CACHE_KEY marks the folder. builds() skips such folders, so cached copies
            // are never matched or deleted on later runs.
            cacheFolder += " (${SharePluginExtension.CACHE_KEY})"

            fileInfo.folder = cacheFolder

            println "             • caption: $fileInfo.caption"
            println "             • folder: $fileInfo.folder"
            println "             • date: $fileInfo.created_at"
            println "             • downloads: $fileInfo.downloads"

            // update sends a PATCH that also resets the file's public and permanent flags to "0".
            if (update(fileInfo)) {
                println "             * cached: SUCCESS\n"
            } else {
                println "             * ERROR  ¯\\_(ツ)_/¯\n"
            }
        }
    }

    /**
     * Send builds
     * @param buildsData
     */
    def sendBuildsToShare(List<AndroidBuildData> buildsData) {

        if (session == null || session.isEmpty()) {
            return
        }

        if (sharePluginExtension.updateExistingApk) {
            checkExistingBuilds(buildsData)
        }

        println "\nßW Share: start uploading builds to $sharePluginExtension.login \"$sharePluginExtension.folder\" folder\n"

        // Running number used only for the printed list, starting at 1.
        int number = 1
        for (build in buildsData) {
            println "          ${number++}. ${buildCaption(build)}"
            build.fileServerKey = sendBuildToShare(build)

            // "-1" is the failure value returned by sendBuildToShare. Only successful uploads get
            // the access summary and download link.
            if (!build.fileServerKey.equals("-1")) {
                def isPublicBuild = checkAccess(build, sharePluginExtension.publicAccess) ? "true" : "false"
                def isPermanentBuild = checkAccess(build, sharePluginExtension.permanent) ? "true" : "false"

                println "             • public: $isPublicBuild"
                println "             • permanent: $isPermanentBuild"
                // The link is the base URL with "dl/<key>" appended directly, so the configured
                // URL needs a trailing slash.
                println "             • success: $sharePluginExtension.url" + "dl/$build.fileServerKey\n"
            } else {
                println "             • ERROR  ¯\\_(ツ)_/¯\n"
            }
        }

        println "ßW Share feed: $sharePluginExtension.url" + "feed/$sharePluginExtension.login\n"
        println 'Builds has uploaded successfully to share ßW'

        logout()
        if (listener != null) return listener.onBuildsUploaded(buildsData)
    }

    /**
     * Converts the access rules into "1"/"0" header strings. It returns the server's key for the
     * stored file, or "-1" when the request throws an exception or the status is not 200.
     */
    def sendBuildToShare(AndroidBuildData build) {

        def apkResultId = "-1"

        def X_Public = "0"
        if (checkAccess(build, sharePluginExtension.publicAccess)) {
            X_Public = "1"
        }

        def X_Permanent = "0"
        if (checkAccess(build, sharePluginExtension.permanent)) {
            X_Permanent = "1"
        }

        try {
            // X-SF-Name uses the whitespace-free buildName, which is the same form
            // checkExistingBuilds compares against on later runs.
            def response = shareAPI.put(path: '/api/upload',
                    headers: [
                            'X-API-Key'         : session,
                            'X-SF-Name'         : buildName(build) + ".apk",
                            'X-SF-Folder'       : folderName(build),
                            'X-SF-Caption'      : buildCaption(build),
                            'X-SF-Password'     : '',
                            'X-SF-Permanent'    : X_Permanent,//1,0
                            'X-SF-Public'       : X_Public,//1,0
                            'Content-Type'      : 'application/vnd.android.package-archive'
                    ],
                    requestContentType: 'application/vnd.android.package-archive',
                    body: build.apk)

            assert response.status == 200
            apkResultId = response.data.key

        } catch (Exception | AssertionError ex) {
            println "Unexpected response error: $ex"
        }

        return apkResultId
    }

    /**
     * Returns true only for a 200 response. Exceptions are printed and yield false.
     */
    private def update(apk) {
        try {
            def response = shareAPI.patch(
                    path: "/api/files/${apk.key}",
                    body: [
                            caption: apk.caption,
                            folder: apk.folder,
                            is_public: "0",
                            is_permanent: "0"
                    ],
                    headers: [
                            'X-API-Key'     : session,
                            'Content-Type'  : 'application/x-www-form-urlencoded'
                    ],
                    requestContentType: "application/x-www-form-urlencoded")

            return response.status == 200

        } catch (Exception ex) {
            println "Unexpected response error: $ex"
        }

        return false
    }

    /**
     * Returns null without a session. Otherwise it keeps only files whose name contains ".apk" and
     * whose folder contains the upload folder (see folderName) but not CACHE_KEY. A request error leaves the
     * list empty or partly filled.
     */
    private def builds() {
        if (session == null) {
            return null
        } else {

            def result = new ArrayList()

            try {
                def response = shareAPI.get(path: '/api/files',
                        headers: [
                                'X-API-Key': session
                        ])

                if (response != null && response.data.files != null) {
                    for (build in response.data.files) {

                        String fileName = build.name
                        if (fileName.contains('.apk')) {

                            // contains is a substring test, so a configured folder "Apps" also
                            // matches a remote folder "Apps Beta".
                            if (build.folder != null &&
                                    build.folder.contains(folderName(null)) &&
                                    !build.folder.contains(SharePluginExtension.CACHE_KEY)) {
                                result.add(build)
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace()
            }

            return result
        }
    }

    private def login(login, password) {
        def session = null
        try {
            // Credentials are posted as a URL-encoded form, and the key is read from the session
            // field of the parsed response.
            session = shareAPI.post(path: '/api/auth/login', body: [login: login, password: password], requestContentType: ContentType.URLENC).data.session
            assert session != null: "Error login"
        } catch (Exception ex) {
            ex.printStackTrace()
        }

        return session
    }

    /**
     * Returns true only when the delete call completes with status 200. Otherwise the stack trace
     * is printed and false is returned.
     */
    private def removeFile(key) {
        try {
            def response = shareAPI.delete(path: "/api/files/$key",
                    headers: [
                            'X-API-Key': session
                    ])

            assert response: "Error remove existing file: $key"
            assert response.status == 200
            return true

        } catch (Exception | AssertionError ex) {
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Errors are only printed. The session field keeps its value afterwards.
     */
    private def logout() {
        try {
            def response = shareAPI.get(path: '/api/auth/logout',
                    headers: [
                            'X-API-Key': session
                    ])

            assert response: "Error logout"
            assert response.status == 200

        } catch (Exception | AssertionError ex) {
            ex.printStackTrace()
        }
    }

    /**
     * Uses the configured folder, or FOLDER_DEFAULT when it is null or empty.
     */
    def folderName(AndroidBuildData buildData) {
        def folderName = sharePluginExtension.folder
        if (folderName == null || folderName.isEmpty()) {
            folderName = SharePluginExtension.FOLDER_DEFAULT
        }

        return folderName
    }

    /**
     * Builds "[prefix-]project[-flavor]-type[-unsigned] - v.<version>". For example, prefix "bw",
     * project "app", flavor "free", type "release" and a signed build give "bw-app-free-release -
     * v.<version>".
     */
    def prepareBuildName(AndroidBuildData build) {
        def buildName = ''
        if (sharePluginExtension.buildPrefixName != null) {
            buildName = sharePluginExtension.buildPrefixName + "-"
        }

        buildName += build.projectName

        if (build.productFlavor != null && !build.productFlavor.isEmpty()) {
            buildName += "-" + build.productFlavor
        }

        buildName += "-$build.buildType"

        if (!build.isSigned) {
            buildName += "-unsigned"
        }

        buildName += " - v.${build.versionFull()}"

        return buildName
    }

    def buildName(AndroidBuildData build) {
        // Strips every whitespace character, turning "app-release - v.1.0" into
        // "app-release-v.1.0".
        return prepareBuildName(build).replaceAll("\\s","")
    }

    def buildCaption(AndroidBuildData build) {
        // Appends the build date, formatted as day, full month name, year and 24-hour time, in
        // parentheses after the spaced build name.
        def apk_daytime = build.dateFromFormat('dd MMMM yyyy HH:mm')
        def X_Caption = "${prepareBuildName(build)} ($apk_daytime)"

        if (X_Caption.length() > 65) {
            X_Caption = X_Caption.substring(0, 64)
        }

        return X_Caption
    }

    /**
     * A null or empty rule gives false, and "all" in any case gives true. Otherwise the rule is
     * split on commas. An item matches on the build type, on the flavor, or when it contains both:
     * "freeRelease" matches flavor "free" with type "release". Items are not trimmed, so in
     * "debug, release" the second item is " release" and matches nothing.
     */
    def checkAccess(AndroidBuildData build, String rule) {

        if (rule == null || rule.isEmpty()) {
            return false
        }

        if (rule.equalsIgnoreCase('all')) {
            return true
        }

        List ruleList = new ArrayList(Arrays.asList(rule.split(",")))

        for (item in ruleList) {
            if (item.equalsIgnoreCase(build.buildType)) {
                return true
            }
            // Flavor checks only apply when the build has a non-empty flavor. Builds without a
            // flavor can match only on build type.
            if (build.productFlavor != null && !build.productFlavor.isEmpty()) {

                if (item.equalsIgnoreCase(build.productFlavor) ||
                        (item.toLowerCase().contains(build.buildType.toLowerCase()) && item.toLowerCase().contains(build.productFlavor.toLowerCase()))) {
                    return true
                }
            }
        }

        return false
    }
}
