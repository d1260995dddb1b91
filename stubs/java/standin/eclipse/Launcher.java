/*
 * Unlike the real Eclipse launcher, which starts the OSGi framework and runs the application
 * named, this stub does the work of only two applications itself and reports any other
 * -application as unknown.
 */
package standin.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Eclipse launcher jar: it does the work of the two applications that the
 * installer actions run, on a simple site format.
 *
 * A site is a URL (file: folder, jar:file:X.zip!/, http: or https:) whose site.xml lists
 * {@code <feature id="ID" version="V" label="LABEL"/>}; a folder or zip site may hold
 * features/ID_V/, the files that installing the feature lays into the Eclipse folder.
 *
 * org.eclipse.equinox.p2.director: -repository A,B offers the IU ID.feature.group for each
 * feature; -list, -installIU A,B, -uninstallIU A,B and -verifyOnly work on the Eclipse folder's
 * p2/profile.properties (IU=version).
 *
 * org.eclipse.update.core.standaloneUpdate -command search|install|disable|uninstall works on the
 * product's add-on registry, uninstall/registry-*.properties beside the Eclipse folder.
 *
 * The Eclipse folder is -destination, else the folder whose plugins/ holds this jar. A failure
 * prints a message and exits 1.
 */
public class Launcher {
    /**
     * The real launcher hands arguments it does not know to the application, whereas this stub
     * throws on any argument that is neither one of these flags nor an option followed by a value.
     */
    private static final List<String> FLAGS = Arrays.asList(
        "-noSplash", "-consoleLog", "-debug", "-list", "-verifyOnly", "-roaming");

    private final Map<String, String> options = new HashMap<String, String>();
    private File eclipse;

    public static void main(String[] args) {
        Launcher launcher = new Launcher();
        try {
            launcher.run(args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    private void run(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (FLAGS.contains(args[i]))
                options.put(args[i], "");
            else if (args[i].startsWith("-") && i + 1 < args.length)
                options.put(args[i], args[++i]);
            else
                throw new Exception("Unexpected argument: " + args[i]);
        }
        String destination = options.get("-destination");
        eclipse = destination != null ? new File(destination)
            : new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile().getParentFile();

        String application = String.valueOf(options.get("-application"));
        if (application.equals("org.eclipse.equinox.p2.director"))
            director();
        else if (application.equals("org.eclipse.update.core.standaloneUpdate"))
            standaloneUpdate(String.valueOf(options.get("-command")));
        else
            throw new Exception("Unknown application: " + application);
    }

    private List<String> list(String option) {
        String value = options.get(option);
        return value == null || value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    /** The features of a site, each {id, version, label}. */
    private static List<String[]> features(String site) throws Exception {
        List<String[]> result = new ArrayList<String[]>();
        InputStream in;
        try {
            in = new URL(site.endsWith("/") ? site + "site.xml" : site + "/site.xml").openStream();
        } catch (IOException e) {
            throw new Exception("Cannot read the site " + site + ": " + e);
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("feature");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element feature = (Element) nodes.item(i);
                result.add(new String[] { feature.getAttribute("id"), feature.getAttribute("version"),
                                          feature.getAttribute("label") });
            }
        } finally {
            in.close();
        }
        return result;
    }

    /** The file behind a file: URL, escaped or not. */
    private static File file(String url) {
        try {
            return new File(new java.net.URI(url));
        } catch (Exception e) {
            return new File(url.substring("file:".length()));
        }
    }

    /** Lays the files of features/ID_V/ of a folder or zip site into the Eclipse folder. */
    private void layFiles(String site, String id, String version) throws IOException {
        String prefix = "features/" + id + "_" + version + "/";
        if (site.startsWith("jar:")) {
            ZipFile zip = new ZipFile(file(site.substring(4, site.indexOf("!/"))));
            try {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix))
                        continue;
                    File to = new File(eclipse, entry.getName().substring(prefix.length()));
                    to.getParentFile().mkdirs();
                    Files.copy(zip.getInputStream(entry), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                zip.close();
            }
        } else if (site.startsWith("file:")) {
            Path from = new File(file(site), prefix).toPath();
            if (!Files.isDirectory(from))
                return;
            try (Stream<Path> files = Files.walk(from)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    Path to = eclipse.toPath().resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path))
                        Files.createDirectories(to);
                    else
                        Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
        }
        return properties;
    }

    private static void store(Properties properties, File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
    }

    /**
     * The real p2 director reads p2 repository metadata and keeps installed units in the profile
     * registry under p2/org.eclipse.equinox.p2.engine. This stub reads site.xml and a flat
     * properties file instead, and lays feature files without resolving any dependencies.
     */
    private void director() throws Exception {
        // IU -> {version, site, feature id}
        Map<String, String[]> offered = new TreeMap<String, String[]>();
        for (String site : list("-repository"))
            for (String[] feature : features(site))
                if (!offered.containsKey(feature[0] + ".feature.group"))
                    offered.put(feature[0] + ".feature.group", new String[] { feature[1], site, feature[0] });
        if (options.containsKey("-list"))
            for (Map.Entry<String, String[]> iu : offered.entrySet())
                System.out.println(iu.getKey() + "=" + iu.getValue()[0]);

        File profileFile = new File(eclipse, "p2/profile.properties");
        Properties profile = load(profileFile);
        List<String> problems = new ArrayList<String>();
        for (String iu : list("-uninstallIU"))
            if (!profile.containsKey(iu))
                problems.add(iu + " is not installed in " + eclipse + ".");
        for (String iu : list("-installIU"))
            if (!offered.containsKey(iu))
                problems.add(iu + " is not available from the repositories " + list("-repository") + ".");
        if (!problems.isEmpty()) {
            for (String problem : problems)
                System.out.println(problem);
            throw new Exception("Operation failed: nothing was changed.");
        }
        if (options.containsKey("-verifyOnly") || list("-installIU").isEmpty() && list("-uninstallIU").isEmpty())
            return;

        for (String iu : list("-uninstallIU")) {
            profile.remove(iu);
            System.out.println("Uninstalled " + iu);
        }
        for (String iu : list("-installIU")) {
            String[] from = offered.get(iu);
            layFiles(from[1], from[2], from[0]);
            profile.setProperty(iu, from[0]);
            System.out.println("Installed " + iu + " " + from[0]);
        }
        store(profile, profileFile);
    }

    /** The add-on registry files, not the backups. */
    private List<File> registries() {
        List<File> result = new ArrayList<File>();
        File[] files = new File(eclipse.getParentFile(), "uninstall").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.startsWith("registry-") && name.endsWith(".properties") && !name.endsWith("-backup.properties"))
                result.add(files[i]);
        }
        return result;
    }

    private void standaloneUpdate(String command) throws Exception {
        String id = options.get("-featureId");
        String version = options.get("-version");
        if (command.equals("search")) {
            for (String[] feature : features(String.valueOf(options.get("-from"))))
                System.out.println("\"" + feature[2] + "\" " + feature[0] + " " + feature[1]);
            return;
        }
        if (!Arrays.asList("install", "disable", "uninstall").contains(command) || id == null || version == null)
            throw new Exception("Unknown command or missing -featureId, -version: " + command);
        List<File> registries = registries();
        if (registries.isEmpty())
            throw new Exception("No add-on registry beside " + eclipse + ".");
        if (command.equals("install")) {
            String site = String.valueOf(options.get("-from"));
            boolean listed = false;
            for (String[] feature : features(site))
                listed |= feature[0].equals(id) && feature[1].equals(version);
            if (!listed)
                throw new Exception("The site " + site + " does not offer " + id + " " + version + ".");
        }
        for (File registry : registries) {
            Properties installed = load(registry);
            if (command.equals("install"))
                installed.setProperty(id, version);
            else if (!version.equals(installed.getProperty(id)))
                throw new Exception(id + " " + version + " is not installed.");
            else if (command.equals("uninstall"))
                installed.remove(id);
            store(installed, registry);
        }
        System.out.println(command + " " + id + " " + version + ": done");
    }
}
