/*
 * Stand-in for the two servers Chaos Theory names and that can't be had here:
 * the promotion (ad) server promo.example, which ShowAd asks for a sponsored app,
 * and the picture feed www.imagefeed.example, which ChaosTheory fetches level pictures from.
 *
 * It is a plain HTTP proxy on 127.0.0.1: start the JVM that runs the suite with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and the requests for both hosts come here.
 * Run: java stubs/StandInServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StandInServer {

    static final String PROMO_HOST = "promo.example";
    static final String FEED_HOST = "www.imagefeed.example";
    static final Pattern ICON = Pattern.compile("/promotion/icon/(\\d+)\\.png");
    static final Pattern PICTURE = Pattern.compile("/explode/image/(\\d+)_HOT_360X640\\.jpeg");

    /** The promoted apps, in the order they are offered: id, title, description. */
    static final String[][] APPS = {
        {"201", "Star Racer", "Race your ship through seven star systems, dodge the comets, collect fuel cells"
            + " and beat the clock on every track. Unlock new ships as you win, tune their engines"
            + " and shields, and take on the champions of each system. Twenty tracks, three"
            + " difficulty levels and a ghost of your best lap to race against. Free to try!"},
        {"202", "Word Hunt", "Find the hidden words before the time runs out."},
        {"203", "Pocket Chess", "Chess for your phone, with ten levels of play."},
    };

    /** Every request the stand-in has answered, as its full URL; tests read it. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final HttpServer server;

    StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        requests.add("http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        String path = uri.getPath();
        Matcher icon = ICON.matcher(path);
        Matcher picture = PICTURE.matcher(path);
        byte[] body = null;
        if (host.equals(PROMO_HOST) && path.equals("/promotion/promotion2.aspx")) {
            body = ad(parameter(uri.getQuery(), "lastid")).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals(PROMO_HOST) && icon.matches()) {
            body = draw(48, 48, Integer.parseInt(icon.group(1)), "png");
        } else if (host.equals(FEED_HOST) && picture.matches()) {
            int n = Integer.parseInt(picture.group(1));
            body = n >= 1 && n <= 100 ? draw(360, 640, n, "jpeg") : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static String parameter(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** The app after lastid, or the first when lastid is none of them, as key=value# pairs, id first. */
    static String ad(String lastid) {
        int next = 0;
        for (int i = 0; i < APPS.length; i++) {
            if (APPS[i][0].equals(lastid)) {
                next = (i + 1) % APPS.length;
            }
        }
        String[] app = APPS[next];
        return "id=" + app[0] + "#title=" + app[1]
                + "#imageurl=http://" + PROMO_HOST + "/promotion/icon/" + app[0] + ".png"
                + "#description=" + app[2]
                + "#appurl=http://" + PROMO_HOST + "/apps/" + app[0] + ".jad#";
    }

    /** A picture drawn from n: bands and a disc in colours that are never black. */
    static byte[] draw(int width, int height, int n, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (n * 37 % 100) / 100f;
        int bands = 2 + n % 7;
        for (int i = 0; i < bands; i++) {
            g.setColor(Color.getHSBColor(hue + i * 0.08f, 0.6f, 0.55f + 0.4f * i / bands));
            g.fillRect(0, i * height / bands, width, height / bands + 1);
        }
        g.setColor(Color.getHSBColor(hue + 0.5f, 0.5f, 0.95f));
        g.fillOval(width / 6, height / 2 - width / 3, width * 2 / 3, width * 2 / 3);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in for " + PROMO_HOST + " and " + FEED_HOST + " on 127.0.0.1:" + standIn.port());
    }
}
