// A plain stand-in for the login service (a sign-in service, not rebuilt here), for trying the
// example on this machine. GET /user/vertify over HTTPS answers from the Cookie header it is sent:
// {"code":0,"userinfo":{"id":"<djfrtuid>"}} when djfrttok and djfrtuid are there, {"code":1} otherwise.
// Run: java stubs/LoginService.java PORT KEYSTORE   (a PKCS12 key store, password "changeit")
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginService {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/user/vertify", exchange -> {
            Map<String, String> cookies = new HashMap<>();
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            for (String header : headers == null ? List.<String>of() : headers) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.split("=", 2);
                    if (nameValue.length == 2 && !nameValue[1].isBlank()) {
                        cookies.put(nameValue[0].trim(), nameValue[1].trim());
                    }
                }
            }
            String uid = cookies.get("djfrtuid");
            String answer = cookies.containsKey("djfrttok") && uid != null
                    ? "{\"code\":0,\"userinfo\":{\"id\":\"" + uid + "\"}}" : "{\"code\":1}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("login service stand-in on https://localhost:" + args[0] + "/user/vertify");
    }
}
