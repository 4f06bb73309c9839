// Stand-in for the project's update API: an HTTP server on this machine answering from a folder
// of core/<mcVersion>/*.jar and loader/*.jar.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class UpdateApi {

    public static void main(String[] args) throws IOException {
        System.out.println("Update API stand-in on port " + start(new File(args[0]), Integer.parseInt(args[1])));
    }

    /** Returns the port; 0 picks a free one. */
    public static int start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            File jar = null;
            if (path.startsWith("/api/versions/core/latest/bukkit/")) jar = newestJar(new File(folder, "core/" + path.substring(33)));
            if (path.equals("/api/versions/loader/latest/bukkit")) jar = newestJar(new File(folder, "loader"));
            if (new File(folder, path).isFile()) body = Files.readAllBytes(new File(folder, path).toPath());
            if (jar != null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("version", version(jar));
                answer.addProperty("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
                        + folder.toURI().relativize(jar.toURI()).getPath());
                answer.addProperty("hash", sha256(jar));
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static File newestJar(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return null;
        return Arrays.stream(jars).max(Comparator.comparing(jar -> ModuleDescriptor.Version.parse(version(jar)))).orElse(null);
    }

    /** core-1.2.0.jar gives 1.2.0. */
    private static String version(File jar) {
        return jar.getName().replaceFirst("^.*?-(\\d.*)\\.jar$", "$1");
    }

    private static String sha256(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
