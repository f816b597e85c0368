// Stand-in for the distribution server and its log endpoint: java stubs/DistServer.java <folder> <port>
// Serves <folder>'s files and directory indexes (links, folders as name/) on 127.0.0.1, else 404.
// Prints each POST /log body.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class DistServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            boolean inside = file.toPath().startsWith(root.toPath());
            byte[] body = null;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/log")) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes()));
                body = new byte[0];
            } else if (inside && file.isDirectory()) {
                StringBuilder index = new StringBuilder();
                File[] entries = file.listFiles();
                Arrays.sort(entries);
                for (File entry : entries) {
                    String name = entry.getName() + (entry.isDirectory() ? "/" : "");
                    index.append("<a href=\"" + name + "\">" + name + "</a><br>\n");
                }
                body = index.toString().getBytes();
            } else if (inside && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + args[1]);
    }
}
