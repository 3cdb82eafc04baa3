/*
 * Base of the local replacements for the outside servers: an HTTP server on a free port of this
 * machine's loopback address, with helpers to read a request and answer it.
 */
package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

abstract class LocalServer {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)

    LocalServer start() {
        server.createContext('/') { HttpExchange exchange ->
            try {
                handle(exchange)
            } catch (Exception ex) {
                ex.printStackTrace()
                respond(exchange, 500, [error: ex.toString()])
            }
        }
        server.start()
        this
    }

    void stop() {
        server.stop(0)
    }

    /** Base address, ending with '/'. */
    String getUrl() {
        "http://127.0.0.1:${server.address.port}/"
    }

    abstract void handle(HttpExchange exchange)

    static byte[] body(HttpExchange exchange) {
        exchange.requestBody.bytes
    }

    static Map<String, String> form(HttpExchange exchange) {
        new String(body(exchange), 'UTF-8').tokenize('&').collectEntries {
            def (name, value) = (it.split('=', 2) as List) + ['']
            [URLDecoder.decode(name, 'UTF-8'), URLDecoder.decode(value, 'UTF-8')]
        }
    }

    static void respond(HttpExchange exchange, int status, Object json) {
        respond(exchange, status, JsonOutput.toJson(json).getBytes('UTF-8'), 'application/json')
    }

    static void respond(HttpExchange exchange, int status, byte[] bytes, String contentType) {
        exchange.responseHeaders.set('Content-Type', contentType)
        exchange.sendResponseHeaders(status, bytes.length ?: -1)
        if (bytes.length) exchange.responseBody.write(bytes)
        exchange.close()
    }
}
