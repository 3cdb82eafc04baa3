/*
 * Local replacement for the share server that BWShareUploader talks to: login and logout with a
 * session key, file listing, upload of an APK with its X-SF-* settings, update, delete, and
 * download of the stored file at /dl/<key>. Every /api call but login needs a valid X-API-Key.
 * uploadStatus and deleteStatus set the success status of those answers (204 has no body).
 */
package local

import com.sun.net.httpserver.HttpExchange

class ShareServer extends LocalServer {
    String login
    String password
    Set<String> sessions = []
    Map<String, Map> files = [:]
    Map<String, byte[]> contents = [:]
    int uploadStatus = 200
    int deleteStatus = 200

    @Override
    void handle(HttpExchange exchange) {
        def method = exchange.requestMethod
        def path = exchange.requestURI.path
        def key = path.tokenize('/').last()
        if (path.startsWith('/dl/')) {
            contents.containsKey(key) ? respond(exchange, 200, contents[key], 'application/vnd.android.package-archive')
                    : respond(exchange, 404, [error: 'not found'])
        } else if (method == 'POST' && path == '/api/auth/login') {
            def credentials = form(exchange)
            if (credentials.login == login && credentials.password == password) {
                def session = UUID.randomUUID().toString()
                sessions << session
                respond(exchange, 200, [session: session])
            } else {
                respond(exchange, 401, [error: 'wrong login or password'])
            }
        } else if (!sessions.contains(exchange.requestHeaders.getFirst('X-API-Key'))) {
            respond(exchange, 401, [error: 'no session'])
        } else if (method == 'GET' && path == '/api/auth/logout') {
            sessions.remove(exchange.requestHeaders.getFirst('X-API-Key'))
            respond(exchange, 200, [status: 'ok'])
        } else if (method == 'GET' && path == '/api/files') {
            respond(exchange, 200, [files: files.values()])
        } else if (method == 'PUT' && path == '/api/upload') {
            def headers = exchange.requestHeaders
            key = UUID.randomUUID().toString().take(8)
            contents[key] = body(exchange)
            files[key] = [key         : key, name: headers.getFirst('X-SF-Name'), folder: headers.getFirst('X-SF-Folder'),
                          caption     : headers.getFirst('X-SF-Caption'), is_public: headers.getFirst('X-SF-Public'),
                          is_permanent: headers.getFirst('X-SF-Permanent'), created_at: new Date().format('yyyy-MM-dd HH:mm:ss'),
                          downloads   : 0, size: contents[key].length]
            respond(exchange, uploadStatus, [key: key])
        } else if (!files.containsKey(key)) {
            respond(exchange, 404, [error: 'not found'])
        } else if (method == 'PATCH') {
            files[key].putAll(form(exchange).subMap(['caption', 'folder', 'is_public', 'is_permanent']))
            respond(exchange, 200, files[key])
        } else if (method == 'DELETE') {
            files.remove(key)
            contents.remove(key)
            deleteStatus == 204 ? respond(exchange, 204, new byte[0], 'text/plain') : respond(exchange, deleteStatus, [status: 'ok'])
        } else {
            respond(exchange, 405, [error: 'method not allowed'])
        }
    }
}
