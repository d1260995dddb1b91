package standin.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Stand-in for the portal server: XML-RPC over HTTPS at /GNUToolchain/ on port 443 of this
 * machine (loopback). The sign-in checks the users file (user=password); customers,
 * subscriptions and releases are kept in memory; the licence calls always refuse. A GET of
 * /GNUToolchain/PATH serves PATH from the files folder.
 *
 * Portal USERS_FILE FILES_FOLDER KEY_STORE KEY_STORE_PASSWORD
 */
public class Portal {
    private static final String PATH = "/GNUToolchain/";

    private final Properties users = new Properties();
    private final File files;
    private final Map<String, Map<?, ?>> customers = new HashMap<String, Map<?, ?>>();
    private final Map<String, Map<?, ?>> subscriptions = new HashMap<String, Map<?, ?>>();
    private final List<Map<?, ?>> releases = new ArrayList<Map<?, ?>>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };

    private Portal(File usersFile, File files) throws IOException {
        InputStream in = new FileInputStream(usersFile);
        users.load(in);
        in.close();
        this.files = files;
        rpc.setHandlerMapping(method -> request -> call(method, (Map<?, ?>) request.getParameter(0)));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: Portal USERS_FILE FILES_FOLDER KEY_STORE KEY_STORE_PASSWORD");
            System.exit(2);
        }
        start(new File(args[0]), new File(args[1]), new File(args[2]), args[3]);
        System.out.println("Stand-in portal at https://localhost" + PATH);
    }

    /** A TLS context that presents the key store's certificate. */
    public static SSLContext context(File keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keyStore);
        keys.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static HttpsServer start(File usersFile, File files, File keyStore, String password) throws Exception {
        final Portal portal = new Portal(usersFile, files);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context(keyStore, password)));
        server.createContext(PATH, exchange -> {
            try {
                portal.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    public OutputStream newOutputStream() throws IOException {
                        exchange.getResponseHeaders().set("Content-Type", "text/xml");
                        exchange.sendResponseHeaders(200, 0);
                        return exchange.getResponseBody();
                    }

                    public void close() {
                    }
                });
            } catch (XmlRpcException e) {
                throw new IOException(e);
            }
            return;
        }
        File file = new File(files, exchange.getRequestURI().getPath().substring(PATH.length()));
        if (!file.isFile() || exchange.getRequestURI().getPath().contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
    }

    /** Fails unless each field is there and not empty. */
    private static void require(Map<?, ?> fields, String... names) throws XmlRpcException {
        for (String name : names) {
            Object value = fields.get(name);
            if (value == null || value.equals("") || value instanceof Object[] && ((Object[]) value).length == 0)
                throw new XmlRpcException("Missing field: " + name);
        }
    }

    private synchronized Object call(String method, Map<?, ?> fields) throws XmlRpcException {
        if (method.equals("login")) {
            Object password = users.getProperty(String.valueOf(fields.get("username")));
            if (password == null || !password.equals(fields.get("password")))
                throw new XmlRpcException("roundup.exceptions.LoginError: Invalid login");
            return Boolean.TRUE;
        } else if (method.equals("reseller_create_user")) {
            require(fields, "realname", "address", "street_address1", "city", "country");
            String id = Integer.toString(customers.size() + 1);
            customers.put(id, fields);
            return id;
        } else if (method.equals("reseller_create_subscription")) {
            require(fields, "customer", "host_os", "target_arch", "target_os", "edition", "seats", "reseller_order_id");
            if (!customers.containsKey(fields.get("customer")))
                throw new XmlRpcException("Unknown customer: " + fields.get("customer"));
            if (!String.valueOf(fields.get("seats")).matches("[0-9]+"))
                throw new XmlRpcException("Seats must be a whole number: " + fields.get("seats"));
            String id = Integer.toString(subscriptions.size() + 1);
            subscriptions.put(id, fields);
            return id;
        } else if (method.equals("upload_release")) {
            require(fields, "target_arch", "target_os", "version", "package_type", "editions", "packages");
        } else if (method.equals("upload_release_docs")) {
            require(fields, "target_arch", "target_os", "version", "editions", "docs");
        } else if (method.equals("upload_release_by_manifest")) {
            require(fields, "manifest");
        } else if (method.matches("download_license|reseller_get_license|mips_get_license")) {
            throw new XmlRpcException("Licences are refused by this stand-in portal.");
        } else {
            throw new XmlRpcException("No such method: " + method);
        }
        releases.add(fields);
        return Boolean.TRUE;
    }
}
