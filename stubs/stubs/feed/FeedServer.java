/*
 * Replaces the public news feed servers (RSS 2.0 / Atom feeds and their article pages) that the
 * collection job polls; those hosts are out of reach here. An in-process HTTPS server on the
 * loopback address with a self-signed certificate made at start by the JDK's keytool. It serves,
 * from the text files given to it (first line: title, the rest: body):
 *   /rss.xml and /atom.xml        the feed documents listing every article (fresh publication times)
 *   /articles/<name>.html          each article as an HTML page
 *   /text/<name>.txt               each text file as it is (plain text, not a feed)
 * and 404 for anything else. Feeds carry ETag and Last-Modified and answer 304 to a matching
 * If-None-Match (or, without it, to an If-Modified-Since not older than the last change).
 * Clients trust it through clientSocketFactory().
 */
package stubs.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class FeedServer implements Closeable {
    private static final char[] PASSWORD = "feed-stub".toCharArray();
    private static KeyStore keyStore;

    private final Map<String, Article> articles = new LinkedHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SSLContext serverContext;
    private int revision;
    private Instant lastChange = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    private static final class Article {
        final String name;
        final String title;
        final String body;
        final String text;
        Instant published;

        Article(String name, String title, String body, String text, Instant published) {
            this.name = name;
            this.title = title;
            this.body = body;
            this.text = text;
            this.published = published;
        }
    }

    public FeedServer(List<Path> textFiles) throws Exception {
        for (Path file : textFiles) add(file);
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(), PASSWORD);
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Unlike the public feed hosts on the default HTTPS port, this server binds the loopback
        // address on a port chosen at start (port 0), so every address a client uses has to come
        // from url().
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Adds one text file as an article published now (newest first in the feeds). */
    public synchronized void add(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        int newline = text.indexOf('\n');
        String title = (newline < 0 ? text : text.substring(0, newline)).trim();
        String body = newline < 0 ? "" : text.substring(newline + 1).trim();
        articles.put(name, new Article(name, title, body, text, Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        changed();
    }

    /** Moves an article's publication time into the past by the given age. */
    public synchronized void age(String name, Duration age) {
        articles.get(name).published = Instant.now().minus(age).truncatedTo(ChronoUnit.SECONDS);
        changed();
    }

    /** Regenerates the feeds with the same articles (new build date, new validators). */
    public synchronized void republish() {
        changed();
    }

    private void changed() {
        revision++;
        lastChange = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    public String url(String path) {
        return "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /** How many requests reached the given path. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** A socket factory that trusts this server's certificate (for HttpsURLConnection). */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("feed", keyStore().getCertificate("feed"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        try {
            synchronized (this) {
                if (path.equals("/rss.xml") || path.equals("/atom.xml")) {
                    String etag = "\"rev-" + revision + "\"";
                    String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(lastChange, ZoneOffset.UTC));
                    exchange.getResponseHeaders().set("ETag", etag);
                    exchange.getResponseHeaders().set("Last-Modified", lastModified);
                    if (notModified(exchange, etag)) {
                        exchange.sendResponseHeaders(304, -1);
                        return;
                    }
                    boolean rss = path.equals("/rss.xml");
                    send(exchange, 200, rss ? "application/rss+xml" : "application/atom+xml", rss ? rss() : atom());
                    return;
                }
                Article article = null;
                if (path.startsWith("/articles/") && path.endsWith(".html")) {
                    article = articles.get(path.substring(10, path.length() - 5));
                    if (article != null) send(exchange, 200, "text/html", page(article));
                } else if (path.startsWith("/text/") && path.endsWith(".txt")) {
                    article = articles.get(path.substring(6, path.length() - 4));
                    if (article != null) send(exchange, 200, "text/plain", article.text);
                }
                if (article == null) send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1><p>" + escape(path) + "</p></body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private boolean notModified(HttpExchange exchange, String etag) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                if (tag.trim().equals(etag) || tag.trim().equals("*")) return true;
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince == null) return false;
        try {
            Instant since = ZonedDateTime.parse(ifModifiedSince.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return !lastChange.isAfter(since);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<Article> newestFirst() {
        List<Article> list = new ArrayList<>(articles.values());
        list.sort((a, b) -> b.published.compareTo(a.published));
        return list;
    }

    private String rss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        sb.append("<title>Feed stub</title><link>").append(url("/")).append("</link><description>Articles from text files</description>\n");
        sb.append("<lastBuildDate>").append(rfc1123(lastChange)).append("</lastBuildDate>\n");
        for (Article a : newestFirst()) {
            sb.append("<item><title>").append(escape(a.title)).append("</title>")
                    .append("<link>").append(url("/articles/" + a.name + ".html")).append("</link>")
                    .append("<guid>").append(url("/articles/" + a.name + ".html")).append("</guid>")
                    .append("<pubDate>").append(rfc1123(a.published)).append("</pubDate>")
                    .append("<description>").append(escape(summary(a))).append("</description></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    private String atom() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
        sb.append("<title>Feed stub</title><id>").append(url("/atom.xml")).append("</id><updated>").append(lastChange).append("</updated>\n");
        for (Article a : newestFirst()) {
            sb.append("<entry><title>").append(escape(a.title)).append("</title>")
                    .append("<link href=\"").append(url("/articles/" + a.name + ".html")).append("\"/>")
                    .append("<id>").append(url("/articles/" + a.name + ".html")).append("</id>")
                    .append("<published>").append(a.published).append("</published><updated>").append(lastChange).append("</updated>")
                    .append("<summary>").append(escape(summary(a))).append("</summary></entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    private String page(Article a) {
        // Article pages hold only the title, the body's paragraphs and a fixed nav, script and
        // footer, much less than a real news page carries.
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(a.title)).append("</title><script>var stub = 1;</script></head><body>\n")
                .append("<nav><a href=\"/\">Home</a></nav>\n<article><h1>").append(escape(a.title)).append("</h1>\n");
        for (String paragraph : a.body.split("\\n\\s*\\n")) {
            if (!paragraph.isBlank()) sb.append("<p>").append(escape(paragraph.trim())).append("</p>\n");
        }
        return sb.append("</article>\n<footer>Feed stub</footer></body></html>\n").toString();
    }

    private static String summary(Article a) {
        return a.body.length() > 200 ? a.body.substring(0, 200) : a.body;
    }

    private static String rfc1123(Instant t) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(t, ZoneOffset.UTC));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One self-signed EC certificate for 127.0.0.1/localhost per JVM, made with the JDK's keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File dir = Files.createTempDirectory("feed-stub").toFile();
        File file = new File(dir, "feed.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD), "-noprompt").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        dir.delete();
        keyStore = store;
        return store;
    }

    /** Serves the given text files until stopped, e.g. for a manual run; prints the feed URLs. */
    public static void main(String[] args) throws Exception {
        List<Path> files = new ArrayList<>();
        for (String arg : args) files.add(Path.of(arg));
        FeedServer feedServer = new FeedServer(files);
        System.out.println(feedServer.url("/rss.xml"));
        System.out.println(feedServer.url("/atom.xml"));
        Thread.currentThread().join();
    }
}
