/*
 * isValid needs a non-empty token and a pull request above zero, so the defaults fail it.
 */
package org.belroren.extension

class SharePluginGitHubCommentExtension {
    Integer pullRequest = -1
    String token = ""
    String endpoint = "https://api.github.com"

    def isValid(){
        return token != null && !token.isEmpty() && pullRequest != null && pullRequest > 0
    }
}
