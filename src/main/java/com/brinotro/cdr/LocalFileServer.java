/*
 * Serves one file over plain HTTP on a loopback port that the system picks. start binds the socket
 * and starts a daemon thread that accepts connections one at a time and answers each one with the
 * file. getUrl reads the bound port, so it only makes sense after start. stop closes the socket,
 * which ends the accept loop.
 */
package com.brinotro.cdr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * 在 127.0.0.1 的空闲端口上用 HTTP 提供单个文件，作为导入脚本从站点端点取文件失败时的备用地址。
 * 响应带 X-CDR-Import 头，并允许其他源的页面读取。
 */
public class LocalFileServer {
    private final File file;
    private ServerSocket socket;

    public LocalFileServer(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // The loop uses this local copy, so it keeps watching the socket it was started with even
        // if a later start replaces the field.
        final ServerSocket ss = socket;
        Thread t = new Thread(() -> {
            // Closing the socket makes accept throw; that IOException is swallowed and the
            // isClosed check then ends the loop.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    serve(s);
                } catch (IOException ignored) { }
            }
        }, "cdr-local-file");
        // As a daemon, this thread never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** 读掉请求头后返回文件内容（CORS 预检只回头部）。 */
    private void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        // The request is read byte by byte until the blank line that ends the headers, and any
        // body is left unread. Only the last four characters are checked, so each step costs the
        // same. If the client closes first, the loop ends at end of stream and a reply is still
        // attempted.
        while ((c = in.read()) >= 0) {
            head.append((char) c);
            if (head.length() >= 4 && head.indexOf("\r\n\r\n", head.length() - 4) >= 0) break;
        }
        // Any request starting with OPTIONS is treated as a preflight and gets headers only; every
        // other method, for any path, gets the whole file.
        boolean options = head.toString().startsWith("OPTIONS");
        OutputStream out = s.getOutputStream();
        // Content-Length is taken from the file length when the headers are written, and the body
        // below copies whatever the file holds at that time.
        out.write(("HTTP/1.1 200 OK\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + (options ? 0 : file.length()) + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-CDR-Import: 1\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: *\r\n"
                + "Access-Control-Expose-Headers: X-CDR-Import\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        if (!options) {
            try (InputStream f = new FileInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = f.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
        out.flush();
    }

    public String getUrl() {
        try {
            // URLEncoder turns spaces into plus signs, which a path would keep as literal pluses,
            // so they are replaced with %20; for example "my plan.cdr" becomes my%20plan.cdr,
            // while a real plus in the name is already %2B.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException; in that case the result is an empty
            // string.
            return "";
        }
    }

    public void stop() {
        // Does nothing if start was never called, and errors from close are ignored.
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }
}
