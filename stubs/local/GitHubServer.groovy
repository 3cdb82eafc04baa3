/*
 * Local replacement for the GitHub API calls GitHubService makes: a repository, its pull requests
 * and comments posted on them, kept by pull request number. Calls need the configured token.
 */
package local

import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonSlurper

class GitHubServer extends LocalServer {
    String token
    Map<Integer, List<String>> comments = [:].withDefault { [] }

    @Override
    void handle(HttpExchange exchange) {
        def parts = exchange.requestURI.path.tokenize('/')
        def repository = { [id: 1, name: parts[2], full_name: "${parts[1]}/${parts[2]}", owner: [login: parts[1]],
                            url: "${url}repos/${parts[1]}/${parts[2]}", html_url: "${url}${parts[1]}/${parts[2]}"] }
        // Only the exact "Bearer <token>" header passes here, while GitHub also accepts "token
        // <token>".
        if (exchange.requestHeaders.getFirst('Authorization') != "Bearer ${token}".toString()) {
            respond(exchange, 401, [message: 'Bad credentials'])
        } else if (parts.size() == 3 && parts[0] == 'repos') {
            respond(exchange, 200, repository())
        } else if (parts.size() == 5 && parts[3] == 'pulls') {
            // Any number answers as an open pull request, where GitHub gives 404 for one that does
            // not exist.
            respond(exchange, 200, [id: 2, number: parts[4] as int, state: 'open', base: [repo: repository()],
                                    url: "${url}repos/${parts[1]}/${parts[2]}/pulls/${parts[4]}"])
        } else if (parts.size() == 6 && parts[3] == 'issues' && parts[5] == 'comments' && exchange.requestMethod == 'POST') {
            def comment = new JsonSlurper().parse(body(exchange)).body
            comments[parts[4] as int] << comment
            println "GitHub comment on ${parts[1]}/${parts[2]}#${parts[4]}: ${comment}"
            respond(exchange, 201, [id: comments.values().flatten().size(), body: comment])
        } else {
            respond(exchange, 404, [message: 'Not Found'])
        }
    }
}
