/*
 * Holds Slack sharing settings, each with a default value. `merge` fills the fields still at their
 * defaults from a shared instance. It changes the receiver in place and returns it, so calls can
 * be chained.
 */
package org.belroren.extension

class SharePluginSlackExtension {
    static private String DEFAULT_COLOR = "#c40606"
    static private String DEFAULT_TITLE = null
    static private String DEFAULT_AUTHOR = null
    static private String DEFAULT_AUTHOR_URL = null
    static private String DEFAULT_PATH_SLACK_HOOK = null
    static private String DEFAULT_CHANNEL = null
    static private String DEFAULT_FIREBASE_URL = null

    String color = DEFAULT_COLOR
    String title = DEFAULT_TITLE
    String author = DEFAULT_AUTHOR
    String authorUrl = DEFAULT_AUTHOR_URL
    String pathSlackHook = DEFAULT_PATH_SLACK_HOOK
    String channel = DEFAULT_CHANNEL
    /**
     * `urlSlack` has no default constant and `merge` never touches it, so it always keeps this
     * instance's own value.
     */
    String urlSlack = "https://hooks.slack.com/services/"
    String firebaseUrl = DEFAULT_FIREBASE_URL

    /**
     * Each merged field keeps its own value unless it still equals its default, in which case it
     * takes the shared value. For example, a color left at "#c40606" with a shared color "#000000"
     * ends up "#000000". A color set on purpose to "#c40606" is replaced the same way. Groovy ==
     * compares the null defaults without throwing.
     */
    SharePluginSlackExtension merge(SharePluginSlackExtension sharedExtension) {
        this.color = (color == DEFAULT_COLOR) ? sharedExtension.color : color
        this.title = (title == DEFAULT_TITLE) ? sharedExtension.title : title
        this.author = (author == DEFAULT_AUTHOR) ? sharedExtension.author : author
        this.authorUrl = (authorUrl == DEFAULT_AUTHOR_URL) ? sharedExtension.authorUrl : authorUrl
        this.pathSlackHook = (pathSlackHook == DEFAULT_PATH_SLACK_HOOK) ? sharedExtension.pathSlackHook : pathSlackHook
        this.channel = (channel == DEFAULT_CHANNEL) ? sharedExtension.channel : channel
        this.firebaseUrl = (firebaseUrl == DEFAULT_FIREBASE_URL) ? sharedExtension.firebaseUrl : firebaseUrl

        this
    }
}
