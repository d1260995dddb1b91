package com.zerog.ia.api.pub;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the installer program's proxy: the installer variables of one run and its services. */
public class IAProxy {
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");
    private final Properties variables;
    private File tempDirectory;
    /** The names of the variables that the action set, in order. */
    public final Set<String> setNames = new LinkedHashSet<String>();

    public IAProxy(Properties variables) {
        this.variables = variables;
    }

    /** Replaces each $NAME$ by its value ("" when unknown) and $/$ by the file separator. */
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = name.equals("/") ? File.separator : variables.getProperty(name, "");
            m.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        m.appendTail(result);
        return result.toString();
    }

    public void setVariable(String name, Object value) {
        if (name.startsWith("$") && name.endsWith("$") && name.length() > 1)
            name = name.substring(1, name.length() - 1);
        variables.setProperty(name, value == null ? "" : value.toString());
        setNames.add(name);
    }

    public File getTempDirectory() throws IOException {
        if (tempDirectory == null)
            tempDirectory = Files.createTempDirectory("installer").toFile();
        return tempDirectory;
    }

    public Object getService(Class<?> service) {
        return service == CustomError.class ? new CustomError() : null;
    }

    /** The file URL of a resource; a relative name is taken from the folder in $IA_PROJECT_DIR$. */
    public URL getResource(String name) {
        File file = new File(substitute(name));
        if (!file.isAbsolute())
            file = new File(substitute("$IA_PROJECT_DIR$"), file.getPath());
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
