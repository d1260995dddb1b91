package com.calvonex.portal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

/**
 * Maintain connection to the portal.
 */
public abstract class PortalConnection {
    /**
     * Holds a configuration of a proxy server.
     * 
     */
    public class ProxyConfig {
        ProxyConfig(String host, int port, boolean requiresAuthentication, String userId, String passwd) {
            this.host = host;
            this.port = port;
            this.requiresAuthentication = requiresAuthentication;
            this.userId = userId;
            this.passwd = passwd;
        }
        
        public String   host;
        public int      port;
        public boolean  requiresAuthentication = false;
        public String   userId;
        public String   passwd;
    }
    /** 
     * Construct an unconnected portal object that does not use a proxy. 
     */
    protected PortalConnection() {
        // A multithreaded manager lets the synchronized login and the unsynchronized requests
        // share one client, with connections returned to the pool on release.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        hasAuthenticated = false;
    }
    
    /**
     * Construct a portal object that uses a proxy with the proxy details supplied. 
     * 
     * @param host Host address of the proxy.
     * @param port Port number being used on the proxy. 
     * @param requiresAuthentication Does the proxy server require authentication.
     * @param userId User ID (if authentication required).
     * @param passwd Password (if authentication required).
     */
    public PortalConnection(String host, int port, boolean requiresAuthentication, String userId, String passwd) {
        proxyConfig = new ProxyConfig(host, port, requiresAuthentication, userId, passwd); 
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        HostConfiguration hc = httpClient.getHostConfiguration();
        hc.setProxy(host, port);
        if (requiresAuthentication) {
            // A null realm means these credentials are offered for any realm at that proxy host
            // and port.
            httpClient.getState().setProxyCredentials(
                    new AuthScope(host, port, null),
                    new UsernamePasswordCredentials(userId, passwd)
            );
        }
        hasAuthenticated = false;  
    }
    
    
    /**
     * Returns null when the no-proxy constructor was used.
     */
    public ProxyConfig getProxyConfig() {
        return proxyConfig; 
    }
    
    /**
     * Execute a command specified on the {@code args} array.  The array
     * contains the command-line parameters passed to the program.
     */
    public void executeCommandLine(String[] args) throws PortalException {
        Options options = new Options();
        addCommandLineOptions(options);
        try {
            // The third argument stops option parsing at the first non-option token. The command
            // name and everything after it are left in getArgList unparsed. For example, "-u a -p
            // b login x" leaves ["login", "x"].
            CommandLine line = new GnuParser().parse(options, args, true);
            processCommandLine(line);
            List<String> rest = line.getArgList();
            // A command line made only of options has no command and is an internal error.
            if (rest.isEmpty())
                throw new PortalException(PC_SGXX_Portal_command_not_specified,
                                          PortalException.PORTAL_INT_ERROR);

            final String command = rest.get(0);
            /* Chop off the command name from the arguments.  */
            final String[] command_args 
                = rest.subList(1,
                               rest.size()).toArray(new String[0]);
            executeCommand(command, command_args);
        }
        catch (PortalException e) {
            /* Don't double-wrap a portal exception.  */
            throw e;
        }
        catch (Exception e) {
            // Parse errors and any other non-portal exception end up here with PORTAL_INT_ERROR.
            throw new
                PortalException(PC_Unable_to_execute_SGXX_Portal_command_line,
                                e, PortalException.PORTAL_INT_ERROR);
        }
    }

    /**
     * Add --user, --password, --key-store and --key-password options
     * to {@code options}.  Subclasses should add their own command-line
     * options.
     */
    protected void addCommandLineOptions(Options options) {
        Option user_opt 
            = new Option("u", "user", true, "portal username");
        // A missing required option makes the parser throw. executeCommandLine wraps that as an
        // internal error.
        user_opt.setRequired(true);
        options.addOption(user_opt);

        Option password_opt
            = new Option("p", "password", true, "portal password");
        password_opt.setRequired(true);
        options.addOption(password_opt);

        options.addOption(new Option(null, "key-store", 
                                     true, "key-store file"));
        options.addOption(new Option(null, "key-password", 
                                     true, "key-store password"));
    }

    /**
     * Take an already parsed (and validated) command line.
     */
    protected synchronized void processCommandLine(CommandLine line)
        throws Exception
    {
        /* A non-default host uses the test socket factory, optionally
           with a key store.  */
        if (!defaultHost.equals(getHost())) {
            // A key password is read only when a key store is given. Otherwise it is ignored.
            String key_store = line.getOptionValue("key-store");
            TestPortalSocketFactory factory;
            if (key_store != null) {
                String key_password = line.getOptionValue("key-password");
                factory = new TestPortalSocketFactory(key_store,
                                                      key_password);
            } else
                factory = new TestPortalSocketFactory();
            Protocol protocol 
                = new Protocol(getScheme(), (ProtocolSocketFactory)factory,
                               getPort());
            // This registration is process-wide. It replaces the socket factory for this scheme
            // for every HttpClient in the JVM, not just this connection.
            Protocol.registerProtocol(getScheme(), protocol);
        }
        
        /* Both options are required, so the parser has already checked
           that they are present.  */

        username = line.getOptionValue("user");
        password = line.getOptionValue("password");
        // Logging in here means bad credentials fail the whole command line before the command
        // itself runs.
        login(username, password);
    }

    /**
     * Log in to the Sourcery G++ Portal.  If the subclass did not call
     * {@code processCommandLine}, it must call {@code login}.
     */
    protected synchronized void login() throws PortalException {
        login(username, password);
    }
    
    /**
     * login to the portal (lazy evaluation).
     * Should be re-called if username and password has changed.
     */
    public synchronized void login(String username, String password)
            throws PortalException {
        /* Only authenticate once.  */
        if (this.username.equals(username) == false ||
            this.password.equals(password) == false) {
            // A change to either credential clears the authenticated flag, so the next block makes
            // a fresh remote login even if an earlier pair succeeded.
            hasAuthenticated = false;
        }
        if (!hasAuthenticated) {
            HashMap map = new HashMap();
            map.put("username", username);
            map.put("password", password);
            try {
                executeXmlRpcMethod("login", new Object[] { map });
            }
        
        catch (PortalException e) {
            /* Portal exceptions are final. */
            throw e;
        }

            catch (XmlRpcException e) {
                // Only faults whose message contains one of the two exception prefixes count as
                // server-side login errors. The prefix is removed so the user sees the remaining
                // text. Any other fault is reported as a connection failure.
                String msg = e.getMessage();
                if (msg.indexOf(ROUNDUP_CGI_EXCEPTIONS) != -1)
                    msg = msg.replaceFirst(ROUNDUP_CGI_EXCEPTIONS, "");
                else if (msg.indexOf(ROUNDUP_EXCEPTIONS) != -1)
                    msg = msg.replaceFirst(ROUNDUP_EXCEPTIONS, "");
                else
                    throw new 
                        PortalException
                        (PC_Unable_to_communicate_with_the_SGXX_Portal, e,
                         PortalException.PORTAL_CONN_FAIL);
                msg = PC_Could_not_log_in + msg;
                // Login failures are told apart from other server faults by substring only. They
                // get PORTAL_LOGIN_FAIL, and everything else gets PORTAL_NO_CODE.
                if (msg.indexOf(ROUNDUP_INVALID_LOGIN) != -1
                    || msg.indexOf(ROUNDUP_LOGIN_ERROR) != -1) {
                    throw new PortalException(msg, e,
                                              PortalException.PORTAL_LOGIN_FAIL);
                }
                throw new PortalException(msg, e, PortalException.PORTAL_NO_CODE);
            }

            catch (Exception e) {
                throw new
                    PortalException(PC_Unable_to_communicate_with_the_SGXX_Portal,
                                    e, PortalException.PORTAL_CONN_FAIL);
            }
            
            // Reached only when the remote call returned normally. After any failure the stored
            // pair is left unchanged and hasAuthenticated stays false, so the next call retries.
            this.username = username;
            this.password = password;
            hasAuthenticated = true;
        }
    }

    /**
     * A helper function called by {@code executeCommandLine} to finish
     * performing the action the user requested.
     * 
     * This function is called from within the @c
     * try...catch(Exception) block, so throwing an exception from here
     * is safe.
     */
    public void executeCommand(String command, String[] args)
        throws PortalException 
    {
        try {
            // Only "login" is recognised here. Any other name is an internal error.
            if (command.equals("login"))
                loginCommand(args);
            else
                throw new PortalException(PC_Unknown_SGXX_Portal_command + command,
                                          PortalException.PORTAL_INT_ERROR);
        }
        catch (PortalException e) {
            /* Don't double wrap.  */
            throw e;
        }
        catch (Exception e) {
            throw new PortalException(PC_Unable_to_execute_SGXX_Portal_command, e,
                                      PortalException.PORTAL_INT_ERROR);
        }
    }

    /**
     * Called from @ref executeCommand if the user asked to check the
     * username/password combination.
     */
    public void loginCommand(String[] args)
        throws HttpException, IOException, PortalException 
    {
        // processCommandLine has already logged in with the same stored pair, so this makes no
        // further remote call. It only repeats the earlier result.
        login();
    }

    /**
     * Fetch information from the portal.
     * 
     * @param path Local path within portal to use.
     * @return Request data from portal
     */
    public String doGet(String path)
        throws HttpException, IOException, PortalException
    {
        login();
        
        // The path is resolved against the portal URI as an unescaped relative reference.
        String uri = new URI(getURI(), path, false).toString();
        GetMethod get = new GetMethod(uri);
        return doHttpMethod(get);
    }
    
    /**
     * Input stream that releases the HTTP connection when closed.
     */
    public class PortalInputStream
        extends BufferedInputStream
    {
        protected GetMethod get = null;
        
        public PortalInputStream( GetMethod get, InputStream ins ) 
            throws IOException
        {
            super(ins);
            this.get = get;
        }
        
        @Override
        public void close()
            throws IOException
        {
            super.close();
            // Closing returns the connection to the shared pool. The stream from doGetRaw holds
            // its connection until the caller closes it.
            get.releaseConnection();
        }
        
    }
    
    /**
     * Fetch the path and query of {@code raw} from the portal host as
     * a stream.
     */
    public InputStream doGetRaw( java.net.URL raw )
        throws HttpException, IOException, PortalException
    {
        login();
        
        // Only the user info, path and query of raw are used. Scheme, host and port always come
        // from this connection, and the path and query are taken as already escaped.
        URI uri = new URI( getScheme(), raw.getUserInfo(), 
                getHost(), getPort() );
        uri.setEscapedPath( raw.getPath() );
        uri.setEscapedQuery( raw.getQuery() );
        GetMethod method = new GetMethod( uri.toString() );
        httpClient.executeMethod( method );
        
        return new PortalInputStream(
                method, method.getResponseBodyAsStream() );
    }

    /**
     * Execute a roundup remote command method.  @c command should be
     * one of the methods exported to xmlrpc by roundup.  @c
     * option_table specifies the command line for the command.  @c
     * args is the actual command line used to execute the command.
     */
    protected Object runRemoteCommand(String command, Option[] option_table,
                                      String[] args)
        throws XmlRpcException, ParseException, PortalException
    {
        Options options = new Options();
        for (int i = 0; i<option_table.length; ++i)
            options.addOption(option_table[i]);
        return runRemoteCommand(command, options, args);
    }

    /**
     * Execute a roundup remote command method.  @c command should be
     * one of the methods exported to xmlrpc by roundup.  @c
     * options specifies the command line for the command.  @c
     * args is the actual command line used to execute the command.
     * Returns the value returned by the remote command.
     */
    protected Object runRemoteCommand(String command, Options options,
                                      String[] args)
        throws XmlRpcException, ParseException, PortalException
    {
        CommandLine line
            = new GnuParser().parse(options, args, true);
        HashMap map = new HashMap();
        Iterator iter = options.getOptions().iterator();
        while (iter.hasNext()) {
            Option opt = (Option) iter.next();
            String long_opt = opt.getLongOpt();
            // Every option must have a long name, because it is both the lookup key and, with '-'
            // turned into '_', the map key. For example, "key-store" becomes "key_store".
            String name = long_opt.replace('-', '_');
            // hasArgs is true for options built with multiple set. Their values go as a String[]
            // under a plural key, so "file" is sent as "files".
            if (opt.hasArgs()) {
                String[] values = line.getOptionValues(long_opt);
                if (values == null)
                    values = new String[0];
                map.put(name + "s", values);
            } else if (opt.hasArg()) {
                String value = line.getOptionValue(long_opt);
                if (value == null)
                    // Default value.
                    value = new String();
                map.put(name, value);
            } else {
                map.put(name, Boolean.valueOf(line.hasOption(long_opt)));
            }
        }
            
        return executeXmlRpcMethod(command, new Object[]{map});
    }

    protected Object executeXmlRpcMethod(String method, Object[] params)
        throws XmlRpcException, PortalException
    {
        XmlRpcClient xc;
        try {
            xc = getXmlRpcClient();
        } catch (Exception e) {
            throw new PortalException(PC_Unable_to_connect_to_the_SGXX_Portal, e,
                                      PortalException.PORTAL_CONN_FAIL);
        }
        // XmlRpcException passes through unwrapped so that login can inspect its message text.
        return xc.execute(method, params);
    }

    protected String doPost(ArrayList<NameValuePair> form) 
            throws IOException, PortalException {
        login();
        // Only this overload logs in first. The array overloads post with whatever session state
        // the client already has.
        return doPost(form.toArray(new NameValuePair[form.size()]));
    }
    
    protected String doPost(NameValuePair[] form) 
            throws IOException {
        return doPost("", form);
    }
    
    protected String doPost( String path, NameValuePair[] form ) 
            throws IOException {
        String uri = new URI(getURI(), path, false).toString();
        PostMethod post = new PostMethod(uri);
        post.setRequestBody(form);
        return doHttpMethod(post);
    }
    
    /**
     * The body is returned whatever the status code. Lines are decoded with the platform default
     * charset and rejoined with '\n', so line endings are normalised and a trailing newline is
     * always added.
     */
    private String doHttpMethod(HttpMethodBase method) throws IOException {
        try {
            httpClient.executeMethod(method);
            InputStream is = method.getResponseBodyAsStream();
            BufferedReader br = new BufferedReader(new InputStreamReader( is ));
            StringBuilder builder = new StringBuilder();
            String inputLine;
            while( (inputLine = br.readLine()) != null ) {
                builder.append(inputLine);
                builder.append('\n');
            }
            return builder.toString();
        } finally {
            method.releaseConnection();
        }
    }
    
    protected void addFormValue(ArrayList<NameValuePair> form, 
            String field, String value) {
        form.add(new NameValuePair( field, value ));
    }
    
    protected void addFormValues(ArrayList<NameValuePair> form,
            String field, String[] values ) {
        if( values == null )
            return;
        for( String value : values )
            addFormValue(form, field, value);
    }

    public URI getURI() {
        try
        {
            return new URI(getScheme(), (String) null, getHost(), getPort(),
                    getPath());
        }
        catch (URIException e)
        {
            // The parts come from the connection's own methods, so an invalid URI is treated as a
            // programming error rather than a checked failure.
            throw new Error("Invalid URI", e);
        }
    }
    
    public String getURIAsString() {
        return getURI().toString();
    }
    
    public String getRegistrationURLAsString() {
        // The suffix is appended as text, so the portal URI must end with '/' for it to form its
        // own path segment.
        return getURIAsString() + "user?@template=register";
    }
    
    public String getSupportRequestURLAsString()
    {
        return getURIAsString() + "issue?@template=submit";
    }
    
    protected abstract String getPath();

    protected String getScheme()
    {
        // The scheme is also the key under which processCommandLine registers its protocol.
        return new String(HttpsURL.DEFAULT_SCHEME);
    }

    public static String getHost()
    {
        // The system property, when set, overrides the default host. Because this method is
        // static, a subclass method of the same name hides it rather than overriding it.
        return System.getProperty(getHostProperty(), defaultHost);
    }

    protected static String getHostProperty()
    {
        return "com.calvonex.portal.PortalConnection.host";
    }

    protected int getPort() {
        // This port is also passed to the protocol registered in processCommandLine.
        return 443;
    }

    protected Option newOption(String opt, String longOpt,
                               boolean hasArg, String description,
                               boolean isRequired, boolean multiple)
    {
        Option o = new Option(opt, longOpt, hasArg, description);
        o.setRequired(isRequired);
        // Unlimited values make hasArgs true, which runRemoteCommand relies on to send an array.
        if (multiple)
            o.setArgs(Option.UNLIMITED_VALUES);
        return o;
    }

    protected Option newOption(String opt, String longOpt,
                               boolean hasArg, String description,
                               boolean isRequired)
    {
        return newOption(opt, longOpt, hasArg, description, isRequired, false);
    }

    private static final String defaultHost = "support.portal.example";
    private HttpClient httpClient;
    private org.apache.xmlrpc.client.XmlRpcClient xmlClient;
    private String username = "";
    private String password = "";
    private boolean hasAuthenticated;
    private static final String ROUNDUP_CGI_EXCEPTIONS = "roundup.cgi.exceptions.";
    private static final String ROUNDUP_EXCEPTIONS = "roundup.exceptions.";
    private static final String ROUNDUP_INVALID_LOGIN = "Invalid Login";
    private static final String ROUNDUP_LOGIN_ERROR = "LoginError"; 
    private static final String PC_SGXX_Portal_command_not_specified
        = "Sourcery G++ Portal command not specified."; //$NON-NLS-1$
    
    private static final String PC_Unable_to_execute_SGXX_Portal_command_line
        = "Unable to execute Sourcery G++ Portal command-line."; //$NON-NLS-1$
    private static final String PC_Unknown_SGXX_Portal_command
        = "Unknown Sourcery G++ Portal command: "; //$NON-NLS-1$
    private static final String PC_Unable_to_execute_SGXX_Portal_command
        = "Unable to execute Sourcery G++ Portal command."; //$NON-NLS-1$
    private static final String PC_Unable_to_communicate_with_the_SGXX_Portal
        = "Unable to communicate with the Sourcery G++ Portal; please email support@portal.example."; //$NON-NLS-1$
    private static final String PC_Unable_to_connect_to_the_SGXX_Portal
        = "Unable to connect to the Sourcery G++ Portal; please email support@portal.example."; //$NON-NLS-1$
    private static final String PC_Could_not_log_in
        = "Could not log in: "; //$NON-NLS-1$

    private ProxyConfig proxyConfig = null;
    
    /**
     * Run the command line, reporting errors and exiting with status 1.
     */
    protected void doMain(String[] args) {
        try
        {
            executeCommandLine(args);
        }
        catch (PortalException e)
        {
            System.err.println("error: " + e.getMessage()); //$NON-NLS-1$
            // Any PortalException ends the process with status 1. Other runtime exceptions are not
            // caught here.
            System.exit(1);
        }
    }


    private synchronized XmlRpcClient getXmlRpcClient() throws URIException, MalformedURLException
    {
        // The client is built once, on first use. Its server URL is fixed then, so a later change
        // to the host property is not seen. It reuses httpClient, so the proxy settings and any
        // cookies kept in its state are shared between XML-RPC calls and the plain GET and POST
        // requests.
        if (xmlClient == null) {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(getURIAsString()));
            xmlClient = new XmlRpcClient();
            
            XmlRpcCommonsTransportFactory factory
                = new XmlRpcCommonsTransportFactory(xmlClient);
            factory.setHttpClient(httpClient);
            xmlClient.setTransportFactory(factory);
            xmlClient.setConfig(config);
        }
        return xmlClient;
    }
}
