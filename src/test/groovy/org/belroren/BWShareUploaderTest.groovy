/*
 * These tests cover BWShareUploader against the local share server. Each test starts a fresh
 * server that accepts user/secret, uploads empty temporary APKs through upload(), then inspects
 * the server's stored files and open login sessions. The extension is changed between uploads to
 * switch folder, archive and password behaviour. @After stops the server so every test starts
 * empty.
 */
package org.belroren

import local.ShareServer
import org.belroren.data.AndroidBuildData
import org.belroren.extension.SharePluginExtension
import org.junit.After
import org.junit.Test

class BWShareUploaderTest {
    ShareServer share = new ShareServer(login: 'user', password: 'secret').start()
    SharePluginExtension extension = new SharePluginExtension(url: share.url, login: 'user', password: 'secret')

    @After
    void stop() {
        share.stop()
    }

    /**
     * This uploads one temporary APK with fixed version and variant data and returns the key the
     * uploader stored, or '-1' when the upload was not accepted.
     */
    private upload() {
        def apk = File.createTempFile('app', '.apk')
        apk.deleteOnExit()
        def build = new AndroidBuildData(apk.path)
        build.with { version = '1.0'; versionCode = '1'; productFlavor = 'free'; buildType = 'release'; projectName = 'app'; isSigned = true }
        new BWShareUploader(extension).sendBuildsToShare([build])
        build.fileServerKey
    }

    @Test
    void existingApkIsArchivedOrRemoved() {
        def first = upload()
        extension.cacheFolder = 'Old'
        def second = upload()
        // Uploading again moves the earlier same-named file into the cache folder with the archive
        // suffix and makes it non-permanent.
        assert share.files[first].folder == 'Old (BW-builds-archive)' && share.files[first].is_permanent == '0'
        assert share.files[first].caption.startsWith('app-free-release - v.1.0(1) (release) - ')

        // With archive off, the earlier copy is deleted instead, so the archived first file and
        // the new one remain.
        extension.archive = false
        upload()
        assert share.files.containsKey(first) && !share.files.containsKey(second) && share.files.size() == 2
        // Every login session opened by the uploads has been closed.
        assert share.sessions.isEmpty()
    }

    @Test
    void wrongPasswordFailsTheUpload() {
        extension.password = 'wrong'
        try {
            upload()
            assert false
        } catch (Exception ex) {
            assert ex.message == 'Error login' && share.files.isEmpty()
        }
    }

    @Test
    void otherSuccessStatusesDoNotStopTheRun() {
        upload()
        // A 204 reply to the delete still counts as success.
        share.deleteStatus = 204
        extension.archive = false
        def second = upload()
        assert share.files.keySet() == [second] as Set && share.sessions.isEmpty()
        // An upload answered 201 stores nothing and yields key '-1', yet the run goes on and the
        // session is still closed.
        share.uploadStatus = 201
        assert upload() == '-1' && share.files.size() == 1 && share.sessions.isEmpty()
    }

    @Test
    void emptyFolderMeansTheDefaultFolder() {
        extension.folder = 'Other'
        def other = upload()
        extension.folder = ''
        def first = upload()
        upload()
        assert share.files[other].folder == 'Other' && share.files[first].folder == 'Builds (BW-builds-archive)'
    }

    @Test
    void accessRulesMatchTypeFlavorOrBoth() {
        def uploader = new BWShareUploader(extension)
        def build = new AndroidBuildData('app.apk')
        build.with { productFlavor = 'free'; buildType = 'release' }
        // Rules are comma-separated and case-insensitive, matching the type, the flavor or
        // flavor+type. Spaces are not trimmed, so ' release' fails; an empty rule denies, and
        // 'ALL' grants.
        assert uploader.checkAccess(build, 'Release') && uploader.checkAccess(build, 'debug,FREE') && uploader.checkAccess(build, 'freeRelease')
        assert !uploader.checkAccess(build, 'paidRelease,debug') && !uploader.checkAccess(build, 'debug, release') && !uploader.checkAccess(build, '')
        assert uploader.checkAccess(build, 'ALL')
    }
}
