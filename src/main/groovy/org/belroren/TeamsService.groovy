/*
 * Builds a Microsoft Teams message card describing Android builds and posts it to an incoming
 * webhook. The constructor binds a RESTClient to the webhook URL and registers an https scheme on
 * it. teams() asks buildJSONBody for the card JSON, posts it, and prints the outcome. Each card
 * section links to the build on the share server, using the plugin's base URL and login.
 */
package org.belroren

import groovy.json.JsonBuilder

import groovyx.net.http.ContentType
import groovyx.net.http.RESTClient

import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.ssl.SSLSocketFactory
import org.belroren.data.AndroidBuildData
import org.belroren.extension.SharePluginExtension
import org.belroren.extension.SharePluginSlackExtension
import org.belroren.extension.SharePluginTeamsExtension

public class TeamsService {
    private RESTClient api
    private SharePluginExtension pluginExtension
    private SharePluginTeamsExtension teamsExtension

    public TeamsService(
            SharePluginExtension pluginExtension,
            SharePluginTeamsExtension teamsExtension,
            SharePluginSlackExtension slackExtension
    ) {
        this.pluginExtension = pluginExtension
        this.teamsExtension = teamsExtension

        // The client is bound to the webhook URL itself, so the post in teams() passes no path.
        api = new RESTClient(teamsExtension.urlTeamsWebHook)

        ignoreSSLIssues()
    }

    private ignoreSSLIssues() {
        // use the default certificate and host name validation for https requests
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory()
        // This registers https on port 443 with the default socket factory on the HttpClient
        // inside the RESTClient, so it has to run after api is created.
        api.client.connectionManager.schemeRegistry.register(new Scheme('https', 443, sslSocketFactory))
    }

    public teams(List<AndroidBuildData> builds) {
        try {
            // The body is already a JSON string. RESTClient throws for non-success responses, so
            // those reach the catch below.
            def response = api.post(body: buildJSONBody(builds), requestContentType: ContentType.JSON)
            assert response.status == 200

            println 'ßW Share: teams message sent!'
        }
        catch (Exception ex) {
            // Failures are only printed and never rethrown, so a failed post does not stop the
            // caller.
            println "Unexpected response error: ${ex}"
        }
    }

    /**
     * This returns the card as a JSON string. If no build qualifies, the card is still built, with
     * an empty sections list.
     */
    private buildJSONBody(List<AndroidBuildData> builds) {
        def json = ['@type'     : 'MessageCard',
                    '@context'  : 'http://schema.org/extensions',
                    'summary'   : 'Memo',
                    'themeColor': '000000']

        def sections = []

        for (AndroidBuildData build : builds) {
            // only builds uploaded to the file server get a section
            if (build.fileServerKey != null && !build.fileServerKey.equals("-1")) {

                // The base url is joined directly, so it must end with '/'; for example, url "S/"
                // and key "abc" give "S/dl/abc".
                def apkFile = "${pluginExtension.url}dl/${build.fileServerKey}"
                def buildTeamsExtension = build.teamsExtension
                def belrorenShareFeed = "${pluginExtension.url}feed/${pluginExtension.login}"
                // The flavor "demo" gives " - [DEMO]", and a null flavor adds nothing.
                def productFlavorIfRequire = build.productFlavor == null ? '' : " - [${build.productFlavor.toUpperCase()}]"

                // The title falls back to a placeholder when null. markdown true lets the
                // [text](link) syntax render as links.
                sections << ['activityTitle'   : "\ud83d\ude80 This is new [${buildTeamsExtension.title != null ? buildTeamsExtension.title : 'No title \ud83e\udd37'} - v${build.versionFull()}${productFlavorIfRequire}](${apkFile})",
                             'activitySubtitle': "by [${buildTeamsExtension.author}](${buildTeamsExtension.authorUrl}) \ud83d\udc68\u200d\ud83d\udcbb",
                             'activityImage'  : buildTeamsExtension.logo,
                             'markdown'       : true,
                             'facts'          : [['name' : 'Target',
                                                  'value': build.productFlavor],
                                                 ['name' : 'Configuration',
                                                  'value': build.buildType],
                                                 ['name' : 'Version',
                                                  'value': "`v${build.versionFull()}`"],
                                                 ['name' : 'Date',
                                                  'value': build.dateFromFormat('dd MMMM yyyy HH:mm')],
                                                 ['name' : 'Platform',
                                                  'value': 'Android'],
                                                 ['name' : 'Download',
                                                  'value': "\ud83d\udccc [${buildTeamsExtension.title != null ? buildTeamsExtension.title : build.projectName}.apk](${apkFile})" +
                                                          ", \u2601\ufe0f [Belroren Share Feed](${belrorenShareFeed}) " +
                                                          "${buildTeamsExtension.firebaseUrl != null ? ", \u2601\ufe0f [Firebase](${buildTeamsExtension.firebaseUrl})" : ''}"]]]
            }
        }

        // Sections are attached after the loop, so their order follows the builds list.
        json.put('sections', sections)

        // toString serializes the map as compact JSON.
        new JsonBuilder(json).toString()
    }
}
