/*
 * Local replacement for the Slack and Teams incoming webhooks: keeps and prints each JSON post by
 * its path and answers 200.
 */
package local

import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonSlurper

class WebhookServer extends LocalServer {
    Map<String, List> posts = [:].withDefault { [] }

    @Override
    void handle(HttpExchange exchange) {
        if (exchange.requestMethod != 'POST') {
            respond(exchange, 405, [error: 'method not allowed'])
            return
        }
        def text = new String(body(exchange), 'UTF-8')
        println "Webhook ${exchange.requestURI.path} received: ${text}"
        posts[exchange.requestURI.path] << new JsonSlurper().parseText(text)
        respond(exchange, 200, 'ok'.bytes, 'text/plain')
    }
}
