// Stand-in for the voucher web service, which can't be had here: serves the vouchers listed in
// stubs/vouchers.txt (one a line: id, brand, message) to the app's voucher check.
// Run from the project's root: java stubs/VoucherServer.java PORT [TIMEOUT_MINUTES]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class VoucherServer
{
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        int timeoutMinutes = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            int status = 404;
            String body = "";
            if (path.matches(".*/get_voucher_notification\\.php/?"))
            {
                status = 200;
                body = answer(param(exchange.getRequestURI().getRawQuery(), "shownIDS"), timeoutMinutes);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("voucher server on http://127.0.0.1:" + port + "/get_voucher_notification.php");
    }

    // The first voucher whose id is not among the shown ones, or an empty body when all were shown.
    static String answer(String shownIDS, int timeoutMinutes) throws java.io.IOException
    {
        List<String> shown = Arrays.asList(shownIDS.split(","));
        for (String line : Files.readAllLines(Paths.get("stubs", "vouchers.txt")))
        {
            String[] voucher = line.split(",", 3);
            if (voucher.length < 3 || shown.contains(voucher[0].trim())) continue;
            return "{\"notificationID\":" + voucher[0].trim()
                    + ",\"brandName\":" + quote(voucher[1]) + ",\"notificationMessage\":" + quote(voucher[2])
                    + ",\"timestamp\":" + System.currentTimeMillis() / 1000 + ",\"timeout_minutes\":" + timeoutMinutes + "}";
        }
        return "";
    }

    static String param(String query, String name)
    {
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String quote(String text)
    {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
