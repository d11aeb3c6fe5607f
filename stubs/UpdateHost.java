/*
 * 替身（stubs/）：代替拿不到的更新站点 https://www.vendor.example/download/（version.json
 * 和它指向的安装包），以及 https://cdr.studio.example 上供快捷方式下载的图标。
 * 它在 127.0.0.1:443 上用 HTTPS 提供一个目录里的文件：/download/名字 与 /名字 都取该目录下的文件。
 * stubs/hosts 把这些域名指到本机（-Djdk.net.hosts.file），证书由构建时的 keytool 生成
 * （-Dstub.keystore，JVM 用 -Djavax.net.ssl.trustStore 信任它）。测试和启动器共用这一个站点。
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateHost {
    /** 提供哪个目录放在系统属性里，这样不同类加载器里的调用方看到的是同一个站点。 */
    private static final String ROOT = "stub.root";

    private UpdateHost() { }

    /** 改为提供 dir 里的文件；本进程里还没有站点时先在 443 端口启动它。 */
    public static synchronized void serve(File dir) throws Exception {
        System.setProperty(ROOT, dir.getAbsolutePath());
        if (System.getProperty("stub.running") != null) return;
        char[] pass = System.getProperty("stub.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) path = path.substring("/download".length());
            File f = new File(System.getProperty(ROOT), path);
            if (path.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
            ex.close();
        });
        server.start();
        System.setProperty("stub.running", "1");
    }
}
