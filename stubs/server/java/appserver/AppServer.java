/*
 * Stand-in for the app's server, app-server.example, which can't be had here. It listens on
 * 127.0.0.1:443 over TLS with the certificate in stubs/server/server.p12 (stubs/server/hosts,
 * given as jdk.net.hosts.file, points app-server.example at this machine) and works from the
 * users, survey apps and uninstall codes in stubs/server/data.json:
 *  - SOAP at /api/WebServices/Login_Android.php, namespace "server": getLogIn(email, password)
 *    and getCode(survey), each answering a JSON string;
 *  - the files in stubs/server/files: APKs at /api/Encuestas/<route>, icons at /api/images/<inc>.jpg.
 * The tests and the README's start run it in-process.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class AppServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Path DIR = Paths.get("stubs", "server").toAbsolutePath();
    private static HttpsServer server;

    private AppServer() {
    }

    /** Starts the server, once per process: each Robolectric sandbox loads this class anew. */
    public static synchronized void start() throws Exception {
        if (Boolean.getBoolean("appserver.running")) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/WebServices/Login_Android.php", AppServer::soap);
        server.createContext("/api/", AppServer::file);
        server.start();
        System.setProperty("appserver.running", "true");
    }

    private static void soap(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelopeBody = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element operation = firstElement(envelopeBody.getChildNodes());
            String name = operation.getLocalName();
            JsonObject answer;
            if ("getLogIn".equals(name)) {
                answer = logIn(param(operation, "email"), param(operation, "password"));
            } else if ("getCode".equals(name)) {
                answer = code(param(operation, "survey"));
            } else {
                throw new IllegalArgumentException("Operación desconocida: " + name);
            }
            body = "<ns1:" + name + "Response xmlns:ns1=\"server\"><return>" + escape(answer.toString())
                    + "</return></ns1:" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
                + "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        send(exchange, status, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private static JsonObject logIn(String email, String password) throws IOException {
        for (JsonElement element : data().getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equals(email) && user.get("password").getAsString().equals(password)) {
                JsonObject answer = answer(true, "");
                answer.add("id", user.get("id"));
                answer.add("desc", user.get("name"));
                answer.add("user", user.get("email"));
                answer.add("pass", user.get("password"));
                JsonArray apps = new JsonArray();
                for (JsonElement item : user.getAsJsonArray("apps")) {
                    JsonObject app = item.getAsJsonObject();
                    JsonObject out = new JsonObject();
                    out.add("id", app.get("id"));
                    out.add("name", app.get("name"));
                    out.add("tp", app.get("type"));
                    out.add("inc", app.get("icon"));
                    out.add("app", app.get("route"));
                    apps.add(out);
                }
                answer.add("apps", apps);
                return answer;
            }
        }
        return answer(false, "Correo electrónico o contraseña incorrectos.");
    }

    private static JsonObject code(String survey) throws IOException {
        JsonElement code = data().getAsJsonObject("codes").get(survey);
        if (code == null) {
            return answer(false, "La encuesta " + survey + " no está registrada.");
        }
        JsonObject answer = answer(true, "");
        answer.add("code", code);
        return answer;
    }

    /** Answers the file under stubs/server/files named by the path after /api/, or 404. */
    private static void file(HttpExchange exchange) throws IOException {
        Path root = DIR.resolve("files");
        String path = exchange.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+", "/");
        Path file = root.resolve(path.replaceFirst("^/", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
    }

    private static JsonObject data() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static JsonObject answer(boolean status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msje", message);
        return answer;
    }

    private static String param(Element operation, String name) {
        NodeList nodes = operation.getElementsByTagNameNS("*", name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static Element firstElement(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("SOAP Body vacío");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
