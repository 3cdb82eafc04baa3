/*
 * Holds Teams webhook settings. `merge` copies values from a shared instance into every field
 * still at its default, then changes and returns the receiver.
 */
package org.belroren.extension

class SharePluginTeamsExtension {
    static private String DEFAULT_LOGO = null
    static private String DEFAULT_TITLE = null
    static private String DEFAULT_AUTHOR = "Acme Labs"
    static private String DEFAULT_AUTHOR_URL = null
    static private String DEFAULT_URL_TEAMS_WEBHOOK = null
    static private String DEFAULT_FIREBASE_URL = null

    String logo = DEFAULT_LOGO
    String title = DEFAULT_TITLE
    String author = DEFAULT_AUTHOR
    String authorUrl = DEFAULT_AUTHOR_URL
    String urlTeamsWebHook = DEFAULT_URL_TEAMS_WEBHOOK
    String firebaseUrl = DEFAULT_FIREBASE_URL

    /**
     * Only author has a non-null default, so an author equal to that exact text counts as unset
     * and takes the shared author, even when that is null. The other fields are replaced only
     * while they are null.
     */
    SharePluginTeamsExtension merge(SharePluginTeamsExtension sharedExtension) {
        this.logo = (this.logo == DEFAULT_LOGO) ? sharedExtension.logo : this.logo
        this.title = (this.title == DEFAULT_TITLE) ? sharedExtension.title : this.title
        this.author = (this.author == DEFAULT_AUTHOR) ? sharedExtension.author : this.author
        this.authorUrl = (this.authorUrl == DEFAULT_AUTHOR_URL) ? sharedExtension.authorUrl : this.authorUrl
        this.urlTeamsWebHook = (this.urlTeamsWebHook == DEFAULT_URL_TEAMS_WEBHOOK) ? sharedExtension.urlTeamsWebHook : this.urlTeamsWebHook
        this.firebaseUrl = (this.firebaseUrl == DEFAULT_FIREBASE_URL) ? sharedExtension.firebaseUrl : this.firebaseUrl

        this
    }
}
