/*
 * Stand-in for the remote feed and radio servers the app talks to, which cannot be had here.
 * It serves the RSS feed read by Rss94173 and the radio and remote-clip URLs of the playlists.
 *
 * Run from the project root: java stubs/feed-server/FeedServer.java
 * It listens on 127.0.0.1:8729. For an emulator or device: adb reverse tcp:8729 tcp:8729
 *
 *   /feed.xml            RSS 2.0 feed of five items (the third has an audio enclosure)
 *   /thumb/<n>.png       a small solid-colour image per item
 *   /article/<n>.html    the page each item links to
 *   /stream1, /stream2   an endless audio/mpeg loop of clip.mp3
 *   /clip.mp3            clip.mp3 as it is, with its ID3 artist, album and year
 *   /7.html              a SHOUTcast status line
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Local HTTP server standing in for the app's feed and radio hosts.
 */
public class FeedServer {
    private static final String BASE = "http://127.0.0.1:8729";
    private static final String[] TITLES = {"Harbour reopens", "Spring concert", "Weekly podcast",
            "Library hours", "Football results"};
    private static final Color[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.MAGENTA};

    public static void main(String[] args) throws IOException {
        byte[] clip = Files.readAllBytes(Path.of("stubs", "feed-server", "clip.mp3"));
        byte[] frames = withoutTags(clip);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8729), 0);
        server.createContext("/feed.xml", exchange ->
                send(exchange, "application/rss+xml", feed(clip.length).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/thumb/", exchange -> {
            int n = itemNumber(exchange, "/thumb/", ".png");
            if (n < 0) {
                notFound(exchange);
            } else {
                send(exchange, "image/png", thumbnail(COLOURS[n - 1]));
            }
        });
        server.createContext("/article/", exchange -> {
            int n = itemNumber(exchange, "/article/", ".html");
            if (n < 0) {
                notFound(exchange);
            } else {
                String page = "<html><body><h1>" + TITLES[n - 1] + "</h1><p>" + description(n) + "</p></body></html>";
                send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/stream1", exchange -> stream(exchange, frames));
        server.createContext("/stream2", exchange -> stream(exchange, frames));
        server.createContext("/clip.mp3", exchange -> send(exchange, "audio/mpeg", clip));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>1,1,5,100,3,128,Stand-in Song</body></html>".getBytes(StandardCharsets.US_ASCII)));
        // Streams never end, so each connection gets its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Feed server on " + BASE);
    }

    private static String feed(int clipLength) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n")
                .append("<channel>\n<title>Stand-in News</title>\n<link>").append(BASE).append("/</link>\n")
                .append("<description>Local stand-in feed</description>\n");
        for (int n = 1; n <= TITLES.length; n++) {
            xml.append("<item>\n")
                    .append("  <title>").append(TITLES[n - 1]).append("</title>\n")
                    .append("  <link>").append(BASE).append("/article/").append(n).append(".html</link>\n")
                    .append("  <description>").append(description(n)).append("</description>\n")
                    .append("  <pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            ZonedDateTime.of(2026, 12, 14 - n, 9, 0, 0, 0, ZoneOffset.UTC))).append("</pubDate>\n")
                    .append("  <guid isPermaLink=\"false\">stand-in-").append(n).append("</guid>\n")
                    .append("  <media:thumbnail url=\"").append(BASE).append("/thumb/").append(n).append(".png\"/>\n");
            if (n == 3) {
                xml.append("  <enclosure url=\"").append(BASE).append("/clip.mp3\" type=\"audio/mpeg\" length=\"")
                        .append(clipLength).append("\"/>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static String description(int n) {
        return "Stand-in article " + n + " about " + TITLES[n - 1].toLowerCase() + ".";
    }

    /**
     * The n of a path like /thumb/3.png, or -1 when it names no item.
     */
    private static int itemNumber(HttpExchange exchange, String prefix, String suffix) {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) return -1;
        try {
            int n = Integer.parseInt(path.substring(prefix.length(), path.length() - suffix.length()));
            return n >= 1 && n <= TITLES.length ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] thumbnail(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * The MPEG frames of the clip: its ID3v2 header and ID3v1 trailer cut off, so the loop is
     * plain audio.
     */
    private static byte[] withoutTags(byte[] mp3) {
        int start = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            // The ID3v2 size is four 7-bit bytes and leaves out the 10-byte header.
            start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        int end = mp3.length;
        if (end - 128 >= start && mp3[end - 128] == 'T' && mp3[end - 127] == 'A' && mp3[end - 126] == 'G') {
            end -= 128;
        }
        return Arrays.copyOfRange(mp3, start, end);
    }

    /**
     * Sends the one-second clip over and over, about once a second, until the client goes away.
     */
    private static void stream(HttpExchange exchange, byte[] frames) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(frames);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
