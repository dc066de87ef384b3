/*
 * Runs a small multi-threaded HTTP test server over raw sockets, building every response by hand.
 * It serves a usage page, responses that are slow, chunked, streamed or deliberately inconsistent,
 * serialized Java and zlib bodies, files from a document root, and a line-by-line parameter
 * service backed by text files. runServer or startServer accepts connections and starts one
 * ServerHandler thread per socket. Each handler reads the request line and headers, picks a branch
 * by URL or path, writes the response and closes the socket. Per-URL request counts are kept only
 * after the stats page has been visited, and ParameterizationManager holds file readers and queues
 * shared by every handler thread.
 */
package com.zentera.serialization;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

/**
 * Holds the listening port and document root, plus the statistics state that all handler threads
 * of one server read and update.
 */
public class JavaTestServer {

    private final int port;
    private final Logger log = Logger.getLogger(JavaTestServer.class.getName());
    private final String docRoot;
    /**
     * Null means statistics are off; the first /stats request creates the map. Handlers lock the
     * map itself while incrementing so that the get and the put form one step.
     */
    private volatile ConcurrentMap<String,Integer> requestLog=null;
    /**
     * Start of the statistics period in milliseconds; /stats turns the difference into whole
     * elapsed seconds.
     */
    private volatile long statsTime = 0;
    /**
     * Static, so shared by every server instance in the JVM; nothing_once flips it on each call,
     * and true means the next such request gets no response.
     */
    public static volatile boolean nothing = true;
    /**
     * Bound by runServer or startServer and closed by stopServer; it stays null until one of the
     * start methods has run.
     */
    private ServerSocket serverSocket;

    public JavaTestServer(int port, String docRoot) {
        this.port = port;
        this.docRoot = docRoot;
    }

    /**
     * Blocks the calling thread for good, handing each accepted socket to its own thread. It only
     * leaves by exception, for example when stopServer closes the socket and accept throws.
     */
    public void runServer() throws IOException {
        log.info("Server at port " + port);
        serverSocket = new ServerSocket(port);
        while (true) {
            new Thread(new ServerHandler(serverSocket.accept(), docRoot)).start();
        }
    }

    /**
     * Non-static inner class so that it can read requestLog and statsTime and call stopServer on
     * the server that accepted the socket; one instance handles exactly one connection.
     */
    private class ServerHandler implements Runnable {

        private final Logger handlerLog = Logger.getLogger(ServerHandler.class.getName());
        private final Socket socket;
        /**
         * The shared status headers carry neither a Content-Type nor the blank line, so each
         * branch adds its own headers and the terminating CRLF.
         */
        private static final String HTTP_RESPONSE_200 = "HTTP/1.1 200 OK\r\nServer: RV Server\r\nConnection: close\r\n";
        private static final String HTTP_RESPONSE_302 = "HTTP/1.1 302 Found\r\nServer: RV Server\r\n";
        private static final String HTTP_RESPONSE_404 = "HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\nServer: RV Server\r\n";
        private static final String HTTP_RESPONSE_500 = "HTTP/1.1 500 Internal Server Error\r\nContent-Type: text/html\r\nServer: RV Server\r\n";
        /**
         * The 101 reply carries a fixed Sec-WebSocket-Accept value and is sent unchanged for every
         * /websocket request.
         */
        private static final String HTTP_RESPONSE_101_WEBSOCKET = "HTTP/1.1 101 Web Socket Protocol Handshake\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: kSGjN9Mm3cZKlIqgwgEmApF1H2o=\r\nServer: RV Server\r\n";
        /**
         * The links are relative, so they resolve against "/" where this page is shown.
         */
        private static final String USAGE_HTML =
                "<h2>Usage:</h2>\r\n<ul>\r\n"
                + "<li><a href=\"stats\">Server Statistics</a></li>\r\n"
                + "<li><a href=\"reset_stats\">Reset Statistics</a></li>\r\n"
                + "<li>file-name.html, for example <a href=\"test.html\">test.html</a></li>\r\n"
                + "<li><a href=\"chunked\">chunked</a></li>\r\n"
                + "<li><a href=\"long\">long</a></li>\r\n"
                + "<li><a href=\"longpolling?msg=&sleep=5000\">long polling</a></li>\r\n"
                + "<li><a href=\"streaming?msg=&sleep=5000&times=10\">HTTP Streaming</a></li>\r\n"
                + "<li><a href=\"sse\">Server Sent Events</a></li>\r\n"
                + "<li><a href=\"under\">under</a></li>\r\n"
                + "<li><a href=\"over\">over</a></li>\r\n"
                + "<li><a href=\"nothing\">nothing</a></li>\r\n"
                + "<li><a href=\"nothing_once\">Nothing once</a> (not thread safe)</li>\r\n"
                + "<li><a href=\"ajax_chunked.html\">ajax_chunked.html</a></li>\r\n"
                + "<li><a href=\"ajax_long.html\">ajax_long.html</a></li>\r\n"
                + "<li><a href=\"java\">Java Serialization</a></li>\r\n"
                + "<li><a href=\"compress\">Compress Serialization</a></li>\r\n"
                + "<li><a href=\"shutdown\">shutdown</a> - Shutdown server</li>\r\n"
                + "</ul>\r\n";
        /**
         * Document root from the command line; it may be null, and then files resolve against the
         * working directory.
         */
        private final String root;

        public ServerHandler(Socket socket, String docRoot) {
            this.socket = socket;
            this.root = docRoot;
        }

        @Override
        public void run() {
            // Declared before the try so that the later catch and finally can write to and close
            // them.
            PrintWriter out;
            OutputStream outputStream;
            BufferedReader in;
            try {
                handlerLog.fine("Handling socket " + socket);
                outputStream = socket.getOutputStream();
                // Auto-flush acts only on println, so branches that stream data call flush
                // themselves; everything else goes out when the writer is closed.
                out = new PrintWriter(outputStream, true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException e) {
                // If the streams cannot be obtained, nothing is written and the handler ends at
                // once.
                handlerLog.log(Level.SEVERE, "Error get socket steam", e);
                return;
            }

            try {
                String outputLine = "<html><body>";

                String firstLine;
                // Reading one character first tells an idle connection (-1) and a TLS record,
                // which begins with byte 0x16, apart from HTTP text before readLine is tried. Both
                // early returns still pass through the finally block that closes the socket.
                int firstChar = in.read();
                log.info("char " + firstChar);
                if (firstChar==-1) {
                    log.warning("empty message");
                    return;
                }
                // It can be the beginning of an SSL handshake message, which can't be parsed
                if (firstChar==0x16) {
                    log.warning("SSL Message? can't parse");
                    return;
                }
                char[] chars = Character.toChars(firstChar);
                log.info("char " + String.valueOf(chars));
                // The first character was already consumed by read(), so it is put back in front
                // of the rest of the line: 'G' plus "ET /stats HTTP/1.1" rebuilds the request
                // line.
                firstLine = String.valueOf(chars) + in.readLine();
                handlerLog.fine(firstLine);
                // read the rest of the input - many socket don't finish with empty line so readLine will hang
                // if you read passed the end of the bytes sent
                String inputAsHTML = getInputAsHtmlString(firstLine, in);
                // A request line such as "GET /long?times=3 HTTP/1.1" splits into exactly three
                // parts, and only then is the URL taken from the second part.
                final String[] parts = firstLine.split(" ");

                // When the format is unexpected the URL stays "unknown", and substring(1) below
                // turns it into the path "nknown", so such requests end in the file lookup.
                String url = "unknown";
                if (parts.length != 3) {
                    handlerLog.info("Unexcpeted format:" + firstLine);
                    outputLine += "<h2>Unexcpeted format:" + firstLine + "</h2>";
                } else {
                    url = parts[1];
                }

                // Counting happens before routing, so /stats and /reset_stats count themselves.
                // ConcurrentHashMap alone would not make the read-then-write increment atomic,
                // which is why the map is locked.
                if (requestLog!=null) {
                    synchronized (requestLog) {
                        Integer requests = requestLog.get(url);
                        if (requests==null)
                            requests = 0;
                        requestLog.put(url, requests + 1);
                    }
                }
                // read and parse the parameter
                int queryIdx = url.indexOf('?');

                final String path;
                Map<String, String> params = new HashMap<String,String>();
                if (queryIdx < 0) {
                    // Drops the leading slash. For example "/long?times=3&x" gives path "long" and
                    // params {times=3, x=""}; a repeated key keeps its last value.
                    path = url.substring(1);
                } else {
                    path = url.substring(1, queryIdx);
                    String paramString = url.substring(queryIdx + 1);
                    handlerLog.fine(paramString);
                    for (String pair : paramString.split("&")) {
                        int equalIdx = pair.indexOf("=");
                        if (equalIdx < 0) {
                            params.put(pair, "");
                        } else {
                            params.put(pair.substring(0, equalIdx), pair.substring(equalIdx + 1));
                        }
                    }
                    handlerLog.fine(params.toString());
                }

                // Branches are tried in order. Some compare the whole URL exactly, so a query
                // string such as "/chunked?a=1" misses them and falls through to the file lookup,
                // while others compare only the path, mostly ignoring case.
                if (url.equals("/")) {
                    StringBuilder response = new StringBuilder();
                    response.append("<html><body>");
                    response.append(USAGE_HTML);
                    response.append(inputAsHTML);
                    response.append("<p>InetAddress: <b>" + socket.getInetAddress() + "</b></p>");
                    response.append("<p>RemoteSocketAddress: <b>" + socket.getRemoteSocketAddress() + "</b></p>");
                    response.append("</body></html>\r\n");
                    outputLine = response.toString();

                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    // The length is the character count of outputLine, which matches the byte
                    // count only while the text is ASCII.
                    out.print("Content-Length: " + outputLine.length() + "\r\n");
                    out.print("\r\n");
                    out.print(outputLine + "\r\n");

                    log.info("Sending home page");
                } else if (path.equalsIgnoreCase("getline")) {
                    // A missing file parameter throws, and the catch block turns that into a 500
                    // page with the stack trace; lockline and reset below do the same.
                    String fileName = params.get("file");
                    if (fileName == null) {
                        throw new IllegalArgumentException("getline - file not specified");
                    }
                    // Returns the next line of the file and wraps around at the end. An empty file
                    // yields null, so resp.length() throws and the client gets a 500.
                    String resp = ParameterizationManager.INSTANCE.getNextValue(root,fileName);
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + resp.length());
                    out.print("\r\n\r\n");
                    out.print(resp);
                    out.print("\r\n\r\n");
                } else if (path.equalsIgnoreCase("lockline")) {
                    String fileName = params.get("file");
                    if (fileName == null) {
                        throw new IllegalArgumentException("getline - file not specified");
                    }
                    String releaseId = params.get("id");
                    String releaseResp;
                    if (releaseId!=null) {
                        // A non-numeric id throws NumberFormatException, which ends in the 500
                        // page.
                        int id = Integer.parseInt(releaseId);
                        releaseResp = ParameterizationManager.INSTANCE.releaseValue(root,fileName, id);
                    } else {
                        releaseResp = "Not released";
                    }
                    String releaseOnly = params.get("release");
                    String resp;
                    if (releaseOnly==null) {
                        // If no entry becomes free within 1000 ms, getLockedValue throws and the
                        // client receives a 500 page.
                        resp= ParameterizationManager.INSTANCE.getLockedValue(1000,root, fileName);
                    } else {
                        resp = releaseResp;
                    }
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + resp.length());
                    out.print("\r\n\r\n");
                    out.print(resp);
                    out.print("\r\n\r\n");
                } else if (path.equalsIgnoreCase("reset")) {
                    String fileName = params.get("file");
                    if (fileName ==null) {
                        throw new IllegalArgumentException("getline - file not specified");
                    }
                    // Rebuilds the file's queue from disk and forgets every entry currently
                    // locked.
                    String resp = ParameterizationManager.INSTANCE.resetFile(root,fileName);
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + resp.length());
                    out.print("\r\n\r\n");
                    out.print(resp);
                    out.print("\r\n\r\n");
                } else if (path.equalsIgnoreCase("status")) {
                    String resp = ParameterizationManager.INSTANCE.getStatus();
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + resp.length());
                    out.print("\r\n\r\n");
                    out.print(resp);
                    out.print("\r\n\r\n");
                } else if (url.equals("/websocket")) {
                    // Only the handshake reply is sent and no frames follow; the finally block
                    // then closes the connection.
                    out.print(HTTP_RESPONSE_101_WEBSOCKET);
                    out.print("\r\n");
                    log.info("Sending WebSocket");
                } else if (url.equals("/under")) {
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    // Declares 300 bytes but sends only about two dozen before the socket closes,
                    // so the client sees the body end early.
                    out.print("Content-Length: 300\r\n");
                    out.print("\r\n");
                    out.print("less than 300 chars\r\n");
                    out.print("\r\n");
                    log.info("Sending under");
                } else if (url.equals("/over")) {
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    // Declares 30 bytes and sends far more, so everything past the 30th byte lies
                    // outside the declared body.
                    out.print("Content-Length: 30\r\n");
                    out.print("\r\n");
                    out.print("more than 30 chars ladialadialdaldlidaldaladialadialdaldlidaldaladialadialdaldlidaldaladialadialdaldlidaldaladialadialdaldlidalda\r\n");
                    out.print("\r\n");
                    log.info("Sending over");
                } else if (path.equalsIgnoreCase("long")) {
                    // Each line is resp plus CRLF, 10 characters, followed by one closing CRLF.
                    // With the default times=100 the declared length is 100*10+2 = 1002.
                    String resp = "abcde111";
                    // A missing parameter takes the default, while a non-numeric value throws and
                    // ends in a 500 page.
                    int times = getIntParam(params, "times", 100);
                    int sleep = getIntParam(params, "sleep", 50);
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + (times * (resp.length() + 2) + 2));
                    out.print("\r\n\r\n");
                    // Sleeps before each line and flushes after it, so the lines arrive one by
                    // one; the defaults take about 100*50 ms = 5 s.
                    for (int i = 0; i < times; i++) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException ex) {
                        }
                        out.print(resp);
                        out.print("\r\n");
                        out.flush();
                    }
                    out.print("\r\n");
                    log.info("Sending long");
                } else if (path.equals("longpolling")) {
                    String msg = params.get("msg");
                    if (msg==null || msg.length()==0) {
                        // An empty or missing msg, as in the usage link "msg=&sleep=5000", is
                        // replaced by a timestamped text.
                        msg = "Long polling at " + System.currentTimeMillis();
                    }
                    int sleep = getIntParam(params, "sleep", 5000);
                    log.fine("Sending longpolling in " + sleep + " : " + msg);
                    try {
                        // Nothing is written until the sleep ends, so the client waits with no
                        // response at all, as in long polling.
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                    }
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + msg.length());
                    out.print("\r\n\r\n");
                    out.print(msg);
                    out.print("\r\n\r\n");
                } else if (path.equals("streaming")) {
                    String msg = params.get("msg");
                    int sleep = getIntParam(params, "sleep", 1000);
                    int times = getIntParam(params, "times", 5);
                    log.fine("Sending streaming at " + sleep + " intervals, " + times + " * " + msg);
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Transfer-Encoding: chunked\r\n");
                    out.print("Cache-Control: no-cache, no-store\r\n");
                    out.print("Pragma: no-cache\r\n");
                    out.print("Expires: -1\r\n");
                    out.print("\r\n");
                    for (int i=0; i < times; i++) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException ex) {
                        }
                        // The text is chosen again for every chunk, so without msg each chunk
                        // carries a fresh timestamp.
                        String chunk = msg;
                        if (chunk==null || chunk.length()==0) {
                            chunk = "New data at " + System.currentTimeMillis();
                        }
                        int length=chunk.length();
                        // A 5-character message becomes "5\r\nhello\r\n", and 26 characters give
                        // "1a". The size counts characters, which equals bytes only for ASCII.
                        String hexLength=Integer.toHexString(length);
                        out.print(hexLength+"\r\n" + chunk + "\r\n");
                        out.flush();
                    }
                    // The zero-size chunk followed by a blank line marks the end of the chunked
                    // body.
                    out.print("0\r\n\r\n");
                } else if (path.equalsIgnoreCase("stats")) {
                    StringBuilder response = new StringBuilder();
                    response.append("<html><body>");
                    // Locking the server instance makes the check and creation of requestLog one
                    // step, so two simultaneous first visits cannot both create a map.
                    synchronized (JavaTestServer.this) {
                        // The first visit only starts collection and shows zero elapsed time;
                        // later visits list the counts.
                        if (requestLog==null) {
                            statsTime = System.currentTimeMillis();
                            response.append("<b>Starting stats collection");
                            response.append("<li><a href=\"reset_stats\">Reset Statistics</a></li>\r\n");
                            response.append("Elapsed time (sec):" + 0 + "\r\n");
                            requestLog = new ConcurrentHashMap<String,Integer>();
                        } else {
                            response.append("<li><a href=\"reset_stats\">Reset Statistics</a></li>\r\n");
                            // Integer division drops the fraction, so 125400 ms shows as 125.
                            long elapsedTime = (System.currentTimeMillis()-statsTime)/1000;
                            response.append("Elapsed time (sec):" + elapsedTime + "\r\n");
                            response.append("<table><tr>\n" +
                                            "    <th>Count</th>\n" +
                                            "    <th>URL</th>\n" +
                                            "  </tr>");
                            for(Map.Entry<String,Integer> reqEntry : requestLog.entrySet()) {
                                response.append("<tr><td>");
                                response.append(reqEntry.getValue());
                                response.append("</td><td>");
                                response.append(reqEntry.getKey());
                                response.append("</td></tr>");
                            }
                        }
                    }
                    response.append("</table>");
                    response.append("</body></html>\r\n");
                    outputLine = response.toString();
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + outputLine.length() + "\r\n");
                    out.print("\r\n");
                    out.print(outputLine + "\r\n");
                    log.info("Sending state page");
                } else if (path.equalsIgnoreCase("reset_stats")) {
                    // Restarts the timer and empties the counts but keeps collection on. If
                    // statistics were never started, only the timer changes, and the redirect to
                    // /stats then starts them.
                    statsTime = System.currentTimeMillis();
                    if (requestLog!=null) {
                        requestLog.clear();
                    }
                    StringBuilder response = new StringBuilder();
                    outputLine = response.toString();
                    // The body is empty, so the declared length is 0; the browser follows Location
                    // to /stats.
                    out.print(HTTP_RESPONSE_302);
                    out.print("Location: /stats\r\n");
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: " + outputLine.length() + "\r\n");
                    out.print("\r\n");
                    out.print(outputLine + "\r\n");
                    log.info("Sending state page");
                } else if (path.equalsIgnoreCase("sse")) {
                    // Each event is sent as "data: some event N" followed by a blank line, which
                    // ends an event in the text/event-stream format. No length is declared, so the
                    // stream ends when the socket closes.
                    String resp = "data: some event ";
                    log.info("sending sse");
                    int times = getIntParam(params, "times", 20);
                    // By default, 20 events are sent 2 s apart, about 40 s per connection.
                    int sleep = getIntParam(params, "sleep", 2000);
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/event-stream\r\n");
                    out.print("Cache-Control: no-cache\r\n");
                    out.print("\r\n");
                    for (int i = 0; i < times; i++) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException ex) {
                        }
                        log.info("sending " + i);
                        out.print(resp + i);
                        out.print("\r\n\r\n");
                        out.flush();
                    }
                    out.print("\r\n");
                    log.info("Sending sse");
                } else if (path.equalsIgnoreCase("wait")) {
                    // Blocks this handler until a line is typed on the server's standard input,
                    // and that line becomes the body. A second line must follow before the length
                    // header is written, and a closed stdin gives null and so a 500.
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(System.in));
                    log.info("wait - press any key to continue");
                    String outLine = br.readLine();
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    br.readLine();
                    out.print("Content-Length: " + outLine.length());
                    out.print("\r\n\r\n");
                    out.print(outLine);
                    out.print("\r\n\r\n");
                } else if (path.equalsIgnoreCase("nothing")) {
                    log.fine("closing");
                    // Closing the writer closes the socket's output stream and with it the socket,
                    // so the client gets no bytes at all. The thread then lingers for 10 s before
                    // the finally block runs.
                    out.close();
                    log.fine("closed");
                    Thread.sleep(10000);
                    log.fine("wake up");
                } else if (path.equalsIgnoreCase("nothing_once")) {
                    // The flag alternates, so the first request gets no response, the second gets
                    // a page, the third none, and so on; the test and the update are separate
                    // steps on a flag that every thread shares.
                    if (nothing) {
                        nothing = false;
                        log.info("Sending nothing");
                    } else {
                        log.info("Sending not nothing");
                        nothing = true;
                        StringBuilder response = new StringBuilder();
                        response.append("<html><body>");
                        response.append("Not nothing!");
                        response.append("</body></html>\r\n");
                        outputLine = response.toString();
                        out.print(HTTP_RESPONSE_200);
                        out.print("Content-Type: text/html; charset=UTF-8\r\n");
                        out.print("Content-Length: " + outputLine.length());
                        out.print("\r\n\r\n");
                        out.print(outputLine);
                        out.print("\r\n");
                        socket.close();
                    }
                } else if (path.equalsIgnoreCase("drop")) {
                    log.info("Sending drop");
                    // Promises 3000 bytes, sends 23 and closes the socket, so the client sees the
                    // connection drop mid-body.
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Content-Length: 3000\r\n");
                    out.print("\r\n");
                    out.print("start to send something");
                    socket.close();
                } else if (url.equals("/shutdown")) {
                    log.info("Stopping");
                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    // 18 is the length of "Shutting down...\r\n": 16 characters plus CRLF.
                    out.print("Content-Length: 18\r\n");
                    out.print("\r\n");
                    out.print("Shutting down...\r\n");
                    out.print("\r\n");
                    out.flush();
                    // Closes only the listening socket, which makes the blocked accept throw. This
                    // handler still finishes and closes its own socket, and other running handlers
                    // carry on.
                    stopServer();
                } else if (url.equals("/chunked")) {
                    log.info("Sending chunks");

                    out.print(HTTP_RESPONSE_200);
                    out.print("Content-Type: text/html; charset=UTF-8\r\n");
                    out.print("Transfer-Encoding: chunked\r\n");
                    out.print("Cache-Control: no-cache, no-store\r\n");
                    out.print("Pragma: no-cache\r\n");
                    out.print("Expires: -1\r\n");
                    out.print("\r\n");
                    // The second and third chunks split one div in two, so the client has to join
                    // chunks to get valid markup. One example size: "<div>35345vsdfvsdf" is 18
                    // characters, sent as "12".
                    String[] chunks = new String[] {
                        "<div>asdflaskdjfl;aksjdfasd</div>\r\n",
                        "<div>35345vsdfvsdf" ,
                        "t434t34t34t3</div>\r\n",
                        "asdlkjfhasdkljfhlaksjd fhlkasjdfhlkasjdfh lkasjdh "
                        + "flkasjd hflksdha fkljas hdfkljshad lkfjshad lfkjsha"
                        + " dlkfjhas kldjfhaklsjd fhlkasjdh flkashdf lkuqwhfeliuqw"
                        + " h9qw3h84 fopqwhelfkjhas dlkfj haskldj fklasj dfhklasj"
                        + "dh fklajshdlfkjashdlkfjhaskljdfhlaksjdhlkfjh"
                        + "alksjd h",
                        "final chunk."
                    };
                    for (String chunk : chunks) {
                        try {
                            // Waits one second before each chunk so that the chunks arrive visibly
                            // apart.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                        int length = chunk.length();
                        String hexLength = Integer.toHexString(length);
                        out.print(hexLength + "\r\n");
                        out.print(chunk + "\r\n");
                        out.flush();
                    }
                    out.println("0\r\n\r\n");
                } else if (url.equals("/java")) {
                    log.info("Sending java");
                    // Builds 1200 small maps, each with the same two entries, so the serialized
                    // body is large enough to matter.
                    List<Map<String,String>> l = new ArrayList<Map<String,String>>();
                    for(int i=0;i<1200;i++) {
                        Map<String,String> map = new HashMap<String,String>();
                        map.put("Test","Me");
                        map.put("Test2","Me4");
                        l.add(map);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(l);
                    byte[] dummyMessage = baos.toByteArray();

                    String headers = "HTTP/1.1 200 OK\r\n"
                            + "Server: RV Server\r\n"
                            + "Connection: close\r\n"
                            + "content-type: application/x-java-serialized-object;charset=utf-8\r\n"
                            + "content-length: " + dummyMessage.length + "\r\n\r\n";
                    // The binary body goes straight to the socket stream. This is possible because
                    // the PrintWriter has received nothing in this branch, so no buffered text can
                    // come out after it.
                    outputStream.write(headers.getBytes());
                    outputStream.write(dummyMessage);
                }  else if (url.equals("/compress")) {
                    log.info("Sending x-compress data");
                    String inputString = "This is a ZLIB compressed message";
                    byte[] input = inputString.getBytes("UTF-8");
                    // A 100-byte buffer is enough for this short input; deflate returns how many
                    // bytes it produced, and only that many are sent.
                    byte[] dummyMessage = new byte[100];
                    // A Deflater built with no arguments produces zlib format, header and checksum
                    // included; end() releases its native memory.
                    Deflater compresser = new Deflater();
                    compresser.setInput(input);
                    compresser.finish();
                    int compressedDataLength = compresser.deflate(dummyMessage);
                    compresser.end();

                    String headers = "HTTP/1.1 200 OK\r\n"
                            + "Server: RV Server\r\n"
                            + "Connection: close\r\n"
                            + "content-type: application/x-compress\r\n"
                            + "content-length: " + compressedDataLength + "\r\n\r\n";
                    outputStream.write(headers.getBytes());
                    outputStream.write(dummyMessage,0,compressedDataLength);
                } else {
                    StringBuilder response = new StringBuilder();
                    // The URL path is resolved against the document root, or against the working
                    // directory when no root is set.
                    File f = root == null ? new File(path) : new File(root, path);
                    File base = root == null ? new File(".") : new File(root, "");
                    // isInside compares canonical paths, so a path that resolves outside the base,
                    // for example through "..", gets the same 404 as a missing file.
                    if (isInside(base, f) && f.exists()) {
                        FileInputStream fis = new FileInputStream(f);

                        // The whole file is held in memory, with its length cast to int for the
                        // array size.
                        byte[] fileContent = new byte[(int) f.length()];
                        fis.read(fileContent);
                        fis.close();

                        // A .raw file is written as-is with no added headers, so the file itself
                        // must hold the status line, headers and body.
                        if (f.getPath().endsWith(".raw")) {
                            outputStream.write(fileContent);
                            log.info("Sent raw response " + path + " from " + f.getAbsolutePath());
                        } else {
                            String cookieParam = "";
                            String cookieName = params.get("cookie_name");
                            // cookie_name adds a Set-Cookie header. Without cookie_value, the
                            // value is a random double, for example "Set-Cookie: sid=0.4312...".
                            if (cookieName!=null) {
                                String cookieValue = params.get("cookie_value");
                                cookieParam = "Set-Cookie: " + cookieName + "=";
                                if (cookieValue!=null) {
                                    cookieParam += cookieValue;
                                } else {
                                    cookieParam += Math.random();
                                }
                                cookieParam += "\r\n";
                            }
                            String contentType = guessContentType(f, fileContent);
                            outputLine = response.toString();
                            handlerLog.info("Sending File:" + outputLine);
                            StringBuilder headers = new StringBuilder();
                            headers.append(HTTP_RESPONSE_200);
                            headers.append(cookieParam);
                            headers.append("content-type: ");
                            headers.append(contentType);
                            headers.append("\r\n");
                            headers.append("Content-Length: ");
                            headers.append(fileContent.length);
                            headers.append("\r\n\r\n");
                            // The headers are written as bytes and then the file content;
                            // Content-Length is the array's byte count, so binary files are
                            // described exactly.
                            outputStream.write(headers.toString().getBytes());
                            outputStream.write(fileContent);
                            log.info("Sent " + path + " from " + f.getAbsolutePath());
                        }
                    } else {
                        log.info("Not found " + path + " in " + f.getAbsolutePath());
                        // The 404 page shows the absolute path tried and the document root, which
                        // helps to see where a file was expected.
                        outputLine =  "<html><body><h1>404 Not Found</h1>\r\n"
                                + "File Not Found <b>" + path + "</b><br/><br/>\r\n"
                                + "Path on server: " + f.getAbsolutePath() + "<br/>\r\n"
                                + "Document Root : " + (root == null ? "Not Set" : root) + "<br/>\r\n"
                                + "</body></html>";
                        out.print(HTTP_RESPONSE_404);
                        out.print("Content-Length: " + outputLine.length());
                        out.print("\r\n\r\n");
                        out.print(outputLine);
                        out.print("\r\n");
                    }
                }
                handlerLog.fine("done");
            } catch (Exception e) {
                // Any exception in a branch becomes a 500 page with the stack trace. If a branch
                // had already written part of its response, this text is appended after it on the
                // same connection.
                handlerLog.log(Level.WARNING, "Error occurred", e);

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String outputLine = "<html><body>Error occurred <b>" + e.toString() + "</b><br/><pre>" + sw.toString() + "</pre></body></html>";

                out.print(HTTP_RESPONSE_500);
                out.print("Content-Length: " + outputLine.length());
                out.print("\r\n\r\n");
                out.println(outputLine);
                out.print("\r\n\r\n");

                handlerLog.fine("done error reporting");

            } finally {
                // Close streams
                out.close();
                try {
                    in.close();
                    socket.close();
                } catch (IOException ex) {
                    log.log(Level.WARNING, "Failed to close", ex);
                }
            }

        }

        /**
         * Picks a MIME type from the text after the last dot of the whole path, ignoring case. No
         * match, or no dot, gives "text/html;Unknown"; for "dir.v2/readme" the extension is
         * "v2/readme", so the default applies.
         */
        private String guessContentType(File f, byte[] fileContent) {
            String contentType = "text/html;Unknown";
            final String path = f.getPath();
            int lastPoint = path.lastIndexOf('.');
            if (lastPoint >= 0) {
                String extension = path.substring(lastPoint + 1);
                if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
                    contentType = "text/html";
                } else if (extension.equalsIgnoreCase("txt")) {
                    contentType = "text/plain";
                } else if (extension.equalsIgnoreCase("bin")) {
                    contentType = "application/octet-stream";
                } else if (extension.equalsIgnoreCase("gif")) {
                    contentType = "image/gif";
                } else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")) {
                    contentType = "image/jpeg";
                } else if (extension.equalsIgnoreCase("png")) {
                    contentType = "image/png";
                } else if (extension.equalsIgnoreCase("css")) {
                    contentType = "text/css";
                } else if (extension.equalsIgnoreCase("xml")) {
                    contentType = "text/xml";
                }
            }
            return contentType;
        }

        /**
         * A missing parameter gives the default, but one that is present and empty, such as
         * "sleep=", throws NumberFormatException, which ends in a 500 page.
         */
        private int getIntParam(Map<String, String> params, String paramName, int defaultVal) {
            String val = params.get(paramName);
            if (val == null) {
                return defaultVal;
            } else {
                return Integer.parseInt(val);
            }
        }

        /**
         * Return the input stream as html string, reading until an empty line or the end of the stream.
         * Note 1: some socket don't finish with empty line so readLine will hang
         * Note 2: it works if the client started to send something at the time we read the input
         */
        private String getInputAsHtmlString(String firstLine, BufferedReader in) throws IOException {
            // Reads header lines until the blank line or the end of the stream. The blank line
            // itself is kept as "<p></p>", and each line is wrapped as it was received.
            StringBuilder sb = new StringBuilder();
            sb.append("<h2>Input:</h2>");
            sb.append("<p>" + firstLine + "</p>\r\n");
            handlerLog.fine(firstLine);
            String inputLine;
            while (true) {
                inputLine = in.readLine();
                if (inputLine==null) {
                    break;
                }
                sb.append("<p>" + inputLine + "</p>\r\n");
                handlerLog.fine(inputLine);
                if (inputLine.equals("")) {
                    break;
                }
            }
            return sb.toString();
        }

    }

    /**
     * Without arguments it prints the usage but still starts on port 8080 with no document root. A
     * non-numeric port throws before anything is bound.
     */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        if (args.length == 0) {
            System.out.print("Usage:\n\t JavaTestServer [port] [document home]\n");
            System.out.print("Example:\n\t JavaTestServer 8080 C:\\wwwroot\n");
        } else {
            port = Integer.parseInt(args[0]);
        }
        String docRoot = null;
        if (args.length >= 2) {
            docRoot = args[1];
        }
        JavaTestServer jts = new JavaTestServer(port, docRoot);
        jts.runServer();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * stops "/srv/www" from matching "/srv/www2/x", and "/srv/www/../etc" becomes "/srv/etc",
     * which fails; the base itself counts as inside.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Closing the listening socket makes a blocked accept throw, which ends whichever accept loop
     * is running; handlers already started are not affected.
     */
    public void stopServer() throws IOException {
        serverSocket.close();
    }

    /**
     * Binds in the caller's thread, so a bind failure is thrown to the caller, and then accepts on
     * a background thread so that this method returns at once.
     */
    public void startServer() throws IOException {
        serverSocket = new ServerSocket(port);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        new Thread(new ServerHandler(serverSocket.accept(), docRoot)).start();
                    }
                } catch (Exception e) {
                    System.err.println("Error running server: " + e);
                }
            }
        });
        t.start();
    }

    /**
     * Enum singleton shared by all handlers, serving file lines in two modes. getline reads lines
     * in order through fileMap. lockline hands out entries from fileEntries and keeps them in
     * fileBlockedEntries until they are released. Files are keyed by the name given in the
     * request, so two names for one file are tracked apart.
     */
    private enum ParameterizationManager {

        INSTANCE;

        /**
         * One open reader per file name for getline, kept open between requests so that each call
         * continues where the last one stopped.
         */
        private Map<String, BufferedReader> fileMap = new HashMap<String,BufferedReader>();
        /**
         * Entries currently free for lockline, per file name; resetFile replaces the whole queue.
         */
        private Map<String, BlockingDeque<FileEntry>> fileEntries = new HashMap<String, BlockingDeque<FileEntry>>();
        /**
         * Entries handed out and not yet released, keyed by line id; resetFile creates these maps
         * as synchronized maps.
         */
        private Map<String, Map<Integer,FileEntry>> fileBlockedEntries = new HashMap<String, Map<Integer,FileEntry>>();
        private final Logger log = Logger.getLogger(ParameterizationManager.class.getName());

        public synchronized String getNextValue(String root, String fileName) throws FileNotFoundException, IOException {
            BufferedReader br = fileMap.get(fileName);
            if (br == null) {
                br = new BufferedReader(new FileReader(findFile(root, fileName)));
                fileMap.put(fileName, br);
            }
            String line = br.readLine();
            if (line==null) {
                br.close();
                log.info("At end-of-file, restarting");
                br = new BufferedReader(new FileReader(findFile(root, fileName)));
                fileMap.put(fileName, br);
                line = br.readLine();
            }
            return line;
        }

        /**
         * The file is looked up in the working directory first, then in the document root; either
         * way it must lie inside the folder it was found in.
         */
        private File findFile(String root, String fileName) throws IOException {
            File f = new File(fileName);
            if (f.exists() && isInside(new File("."), f)) {
                return f;
            }
            // The root candidate is not checked for existence, so a missing file surfaces later as
            // FileNotFoundException from FileReader; with a null root it is the plain relative
            // name.
            f = new File(root, fileName);
            if (!isInside(root == null ? new File(".") : new File(root), f)) {
                throw new FileNotFoundException(fileName + " is outside the document root");
            }
            return f;
        }

        /**
         * The first loop covers files read through getline and adds queue sizes when they are also
         * used with lockline. The second covers every lockline file, so a file used both ways
         * appears twice, and the numbers are appended with no separator.
         */
        public synchronized String getStatus() {
            StringBuilder sb = new StringBuilder();
            sb.append("<h1>Parameterization Server Status</h1>\r\n");
            for (String file : fileMap.keySet()) {
                sb.append("<h2>" + file + "</h2>\r\n");
                if (fileEntries.containsKey(file)) {
                    sb.append("File entries: " + fileEntries.get(file).size());
                    sb.append("Locked entries: " + fileBlockedEntries.get(file).size());
                }
            }
            for (Map.Entry<String, BlockingDeque<FileEntry>> e : fileEntries.entrySet()) {
                sb.append("<h2>" + e.getKey() + "</h2>\r\n");
                sb.append("File entries: " + e.getValue().size());
            }
            return sb.toString();
        }

        /**
         * Similar to getNextValue, but instead of simply getting the next entry,
         * Get the entry with a lock.
         */
        public String getLockedValue(int timeout, String root, String fileName) throws IOException, InterruptedException {
            BlockingDeque<FileEntry> fileQueue;
            Map<Integer,FileEntry> blockedEntries;
            // The lookup, and the first-time load through resetFile, run under the monitor. The
            // wait below does not, so releases and other calls can proceed while this call waits.
            synchronized(this) {
                fileQueue = fileEntries.get(fileName);
                if (fileQueue==null) {
                    resetFile(root, fileName);
                    fileQueue = fileEntries.get(fileName);
                }
                blockedEntries = fileBlockedEntries.get(fileName);
            }
            try {
                // Takes an entry from the head of the queue, waiting up to timeout ms; null means
                // none became free in time.
                FileEntry entry = fileQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (entry==null) {
                   throw new RuntimeException("Timeout while waiting for value");
                }
                // The entry moves from the queue to the locked map. The reply is "id,value", for
                // example "4,some line" for the fifth line of the file, since ids start at 0.
                blockedEntries.put(entry.getId(), entry);
                return entry.getId() + "," + entry.getValue();
            } catch (InterruptedException e) {
                // The interrupt is wrapped in a RuntimeException, so the handler reports it as a
                // 500.
                throw new RuntimeException("InterruptedException while waiting for value", e);
            }
        }

        /**
         * Releases a locked entry and puts it back into the file's queue.
         */
        public synchronized String releaseValue(String root, String fileName, Integer id) throws IOException, InterruptedException {
            BlockingDeque<FileEntry> fileQueue = fileEntries.get(fileName);
            Map<Integer,FileEntry> blockedEntries = fileBlockedEntries.get(fileName);
            if (blockedEntries==null) {
                String retVal = "File " + fileName + " not reset, Entry " + id + " was not released";
                log.warning(retVal);
                return retVal;
            }
            FileEntry blockedEntry = blockedEntries.remove(id);
            if (blockedEntry==null) {
                String retVal = "Entry " + id + " was released but not blocked";
                log.warning(retVal);
                return retVal;
            } else {
                // put adds at the tail of an unbounded deque, so it never waits, and the released
                // entry is handed out after all the others still free.
                fileQueue.put(blockedEntry);
                return "Released";
            }
        }

        /**
         * Creates a new queue and a new locked map before reading, so entries locked earlier are
         * forgotten and releasing their ids later reports "released but not blocked". The reply
         * names the file and the milliseconds taken, for example "Reset data.txt took 3".
         */
        public synchronized String resetFile(String root, String fileName) throws IOException, InterruptedException {
            long time = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            if (fileEntries.containsKey(fileName)) {
                sb.append("Reset " + fileName);
            } else {
                sb.append("Initialed " + fileName);
            }
            BlockingDeque<FileEntry> fileQueue = new LinkedBlockingDeque<FileEntry>();
            fileEntries.put(fileName,fileQueue);
            fileBlockedEntries.put(fileName, Collections.synchronizedMap(new HashMap<Integer, FileEntry>()));
            BufferedReader br = new BufferedReader(new FileReader(findFile(root, fileName)));
            int id = 0;
            String line;
            // Ids follow file order starting at 0, so the line number minus one identifies each
            // entry.
            while ((line = br.readLine()) != null) {
                fileQueue.put(new FileEntry(id, line));
                id++;
            }
            br.close();
            sb.append(" took " + (System.currentTimeMillis() - time));
            log.info(sb.toString());
            return sb.toString();
        }

        /**
         * Immutable pair of a line's 0-based position in the file and its text, used as the unit
         * that lockline hands out and takes back.
         */
        public class FileEntry {

            private final int id;
            private final String value;

            public int getId() {
                return id;
            }

            public String getValue() {
                return value;
            }

            public FileEntry(int id, String value) {
                this.id = id;
                this.value = value;
            }

        }
    }
}
