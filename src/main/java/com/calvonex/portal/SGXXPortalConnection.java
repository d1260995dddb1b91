/*
 * Gives a command-line client for a portal server that it reaches over XML-RPC. executeCommand
 * matches a command name to one of the handler methods, and any name it doesn't know goes to the
 * superclass. Each handler parses its arguments with commons-cli. It then either builds a
 * parameter map and calls executeXmlRpcMethod itself, or hands an option table to the inherited
 * runRemoteCommand. The license and reseller handlers print the string reply, while the upload
 * handlers print nothing. Failures reach callers as PortalException, and getPath supplies the
 * fixed server path.
 */
package com.calvonex.portal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.xmlrpc.XmlRpcException;

/********************************************************************
 *
 * XML-RPC connection to a portal server.
 *
 ********************************************************************/

public
class SGXXPortalConnection
    extends PortalConnection
{
    /**
     * Used by main; all connection settings come from the superclass default constructor.
     */
    public
    SGXXPortalConnection ()
    {
	super();
    }

    /**
     * Passes the host, port and credentials unchanged to the superclass.
     */
    public
    SGXXPortalConnection (String host,
			  int port,
			  boolean requiresAuthentication,
			  String userId,
			  String password)
    {
	super(host, port, requiresAuthentication, userId, password);
    }

    /**
     * Packs the four arguments into one map under fixed keys and sends that map as the only
     * positional parameter of "download_license".
     */
    public String
    requestLicense (String host_os_name,
		    String target_arch_name,
		    String target_os_name,
		    String[] host_ids
		    )
	throws XmlRpcException, PortalException
    {
	HashMap map = new HashMap();
	map.put("host_os_name",     host_os_name);
	map.put("target_arch_name", target_arch_name);
	map.put("target_os_name",   target_os_name);
	map.put("host_ids",         host_ids);

	// The reply is cast to String, so a reply of any other type throws ClassCastException.
	String result = (String)executeXmlRpcMethod("download_license",
						    new Object[] { map });
	return result;
    }

    public void
    requestLicenseCommand (String [] args)
	throws PortalException, ParseException, XmlRpcException
    {
	// All four options are marked required, so a missing one makes parse throw a ParseException,
	// which executeCommand wraps as a PortalException.
	Option host_os_opt = new Option("h", "host-os", true,
					"host operating system");
	host_os_opt.setRequired(true);
	Option target_arch_opt = new Option("a", "target-arch", true,
					    "target architecture");
	target_arch_opt.setRequired(true);
	Option target_os_opt = new Option("o", "target-os", true,
					  "target operating system");
	target_os_opt.setRequired(true);
	Option host_id_opt = new Option("i", "host-id", true,
					"host ID");
	host_id_opt.setRequired(true);
	// With unlimited values, "-i 1234 5678" gives host_ids the two entries "1234" and "5678",
	// collected until the next option.
	host_id_opt.setArgs(Option.UNLIMITED_VALUES);

	Options options = new Options();
	options.addOption(host_os_opt);
	options.addOption(target_arch_opt);
	options.addOption(target_os_opt);
	options.addOption(host_id_opt);

	// Passing true makes parsing stop at the first token it doesn't recognise; that token and
	// everything after it are left in the argument list instead of causing an error.
	CommandLine line = (new GnuParser()).parse(options, args, true);
	// Values are looked up by long name, so "-h" and "--host-os" are read the same way.
	String host_os = line.getOptionValue(host_os_opt.getLongOpt());
	String target_arch = line.getOptionValue(target_arch_opt.getLongOpt());
	String target_os = line.getOptionValue(target_os_opt.getLongOpt());
	String[] host_ids = line.getOptionValues(host_id_opt.getLongOpt());
	String key = requestLicense(host_os, target_arch, target_os, host_ids);
	System.out.println(key);
    }

    public void
    resellerCreateUserCommand (String [] args)
	throws ParseException, PortalException, XmlRpcException
    {
        // Several rows pass null as the short name, so those options have only a long form.
        Option [] option_table = {
	    newOption("n", "realname",		true,   "name",                        true),
	    newOption("a", "address",		true,   "email address",               true),
	    newOption("c", "company",		true,   "organization name",           false),
	    newOption(null, "street-address1",  true,   "street address (line 1)",     true),
	    newOption(null, "street-address2",  true,   "street address (line 2)",     false),
	    newOption(null, "city",		true,   "city",                        true),
	    newOption(null, "state",            true,   "state or province",           false),
	    newOption(null, "zip",              true,   "zip or post code",            false),
	    newOption(null, "country",          true,   "country",                     true),
	    newOption(null, "telephone",	true,   "telephone number",            false)};

	// The option table, the remote method name and the raw arguments all go to the inherited
	// runRemoteCommand, and its result is printed as a String.
	String result = (String)runRemoteCommand("reseller_create_user", option_table, args);
	System.out.println(result);
    }

    public void
    resellerCreateSubscriptionCommand (String [] args)
	throws ParseException, PortalException, XmlRpcException
    {
        Option [] option_table = {
	    newOption("c", "customer",            true, "customer ID",              true),
	    newOption("h", "host-os",             true, "host system",              true),
	    newOption("a", "target-arch",         true, "target architecture",      true),
	    newOption("o", "target-os",           true, "target operating system",  true),
	    newOption("e", "edition",             true, "edition name",             true),
	    newOption("s", "seats",               true, "number of users",          true),
	    newOption("i", "reseller-order-id",   true, "reseller order identifier",true)};

	String result = (String)runRemoteCommand("reseller_create_subscription", option_table, args);
	System.out.println(result);
    }

    public void
    resellerGetLicenseCommand (String [] args)
	throws ParseException, PortalException, XmlRpcException
    {
        Option [] option_table = {
	    newOption("s", "subscription", true, "subscription ID", true),
	    newOption("h", "host-id",      true, "FlexLM host IDs", true, true)};

	String result = (String)runRemoteCommand("reseller_get_license", option_table, args);
	System.out.println(result);
    }

    public void
    MIPSGetLicenseCommand (String [] args)
	throws ParseException, PortalException, XmlRpcException
    {
        // In this table only the "-e" row passes false as the third argument.
        Option [] option_table = {
	    newOption("b", "borrow-hours", true,  "hours for which license may be borrowed", false),
	    newOption("c", "count",        true,  "count",                                    false),
	    newOption("e", "is-eval",      false, "evaluation license",                       false),
	    newOption("h", "host-os",      true,  "host operating system",                    false),
	    newOption("i", "host-id",      true,  "FlexLM Host ID",                           false, true),
	    newOption("s", "server-id",    true,  "FlexLM Server ID",                         false, true),
	    newOption("x", "expiration",   true,  "expiration date (YYYY-MM-DD)",             true)};

	String result = (String)runRemoteCommand("mips_get_license", option_table, args);
	System.out.println(result);
    }

    public void
    uploadReleaseByManifestCommand (String [] args)
	throws FileNotFoundException, IOException, XmlRpcException, PortalException, ParseException
    {
	Option delay_opt = new Option("d", "delay", false,
				      "delay announcement");
	Options options = new Options();
	options.addOption(delay_opt);

	// Because parsing stops at the first non-option, "-d" must come before the manifest path;
	// otherwise it ends up in the leftover list and is ignored.
	CommandLine line = (new GnuParser()).parse(options, args, true);
	List<String> rest = line.getArgList();

	// Read in the entire file contents into a single string
	String manifest = rest.get(0);
	// If no path was given, rest.get(0) throws IndexOutOfBoundsException. A missing file throws
	// FileNotFoundException. Either way executeCommand wraps the error.
	BufferedReader br = new BufferedReader(new FileReader(manifest));
	StringBuilder sb = new StringBuilder();
	String inputLine;
	// The finally block closes the reader even when readLine fails partway through.
	try {
	    while ((inputLine = br.readLine()) != null) {
		// Each line gets a '\n' appended, so "a\r\nb" becomes "a\nb\n": CRLF endings turn into LF,
		// and a last line without a newline gains one.
		sb.append(inputLine);
		sb.append('\n');
	    }
	} finally {
	    br.close();
	}

	// Create hash map for the upload parameters
	HashMap map = new HashMap();
	map.put("manifest", sb.toString());
	if (line.hasOption(delay_opt.getLongOpt())) {
	    // The "delay" key is only added when the flag is present; without the flag it is absent
	    // rather than false.
	    map.put("delay", true);
	}

	// The remote result is thrown away, so this command prints nothing on success.
	executeXmlRpcMethod("upload_release_by_manifest", new Object[] { map });
    }

    public void
    uploadReleaseCommand (String [] args)
	throws XmlRpcException, ParseException, PortalException
    {
	// Required here: target arch, target OS, version, package type, edition and package. Edition,
	// customer, license-feature and package each accept several values.
	Option target_arch_opt = new Option("a", "target-arch", true,
					    "target architecture");
	target_arch_opt.setRequired(true);
	Option target_os_opt = new Option("o", "target-os", true,
					  "target operating system");
	target_os_opt.setRequired(true);
	Option version_opt = new Option("v", "version", true,
					"release version string");
	version_opt.setRequired(true);
	Option package_type_opt = new Option("t", "package-type", true,
					     "preview | release | update" );
	package_type_opt.setRequired(true);
	Option editions_opt = new Option("e", "edition", true,
					 "editions included this release");
	editions_opt.setRequired(true);
	editions_opt.setArgs(Option.UNLIMITED_VALUES);
	Option customers_opt = new Option("c", "customer", true,
					  "customers to whom this release will be visible even without a subscription");
	customers_opt.setArgs(Option.UNLIMITED_VALUES);
	Option lic_features_opt = new Option("l", "license-feature", true,
					     "license features required for this release");
	lic_features_opt.setArgs(Option.UNLIMITED_VALUES);
	Option private_opt = new Option("p", "private", false,
					"release should be provided only to specified customers");
	// "--package" has a null short name, so it can only be given in long form.
	Option package_opt = new Option(null, "package", true,
					"package descriptor");
	package_opt.setRequired(true);
	package_opt.setArgs(Option.UNLIMITED_VALUES);

	Options options = new Options();
	options.addOption(target_arch_opt);
	options.addOption(target_os_opt);
	options.addOption(version_opt);
	options.addOption(editions_opt);
	options.addOption(package_type_opt);
	options.addOption(customers_opt);
	options.addOption(lic_features_opt);
	options.addOption(private_opt);
	options.addOption(package_opt);

	// This call passes a built Options object rather than an Option array. Its result is ignored.
	runRemoteCommand("upload_release", options, args);
    }

    public void
    uploadReleaseDocsCommand (String [] args)
	throws XmlRpcException, ParseException, PortalException
    {
	// Works like uploadReleaseCommand but has no package-type or license-feature options, and
	// takes its descriptors through the required "--doc" option.
	Option target_arch_opt = new Option("a", "target-arch", true,
					    "target architecture");
	target_arch_opt.setRequired(true);
	Option target_os_opt = new Option("o", "target-os", true,
					  "target operating system");
	target_os_opt.setRequired(true);
	Option version_opt = new Option("v", "version", true,
					"release version string");
	version_opt.setRequired(true);
	Option editions_opt = new Option("e", "edition", true,
					 "editions included this release");
	editions_opt.setRequired(true);
	editions_opt.setArgs(Option.UNLIMITED_VALUES);
	Option private_opt = new Option("p", "private", false,
					"release should be provided only to specified customers");
	Option customers_opt = new Option("c", "customer", true,
					  "customers to whom this release will be visible even without a subscription");
	customers_opt.setArgs(Option.UNLIMITED_VALUES);
	Option doc_opt = new Option(null, "doc", true,
				    "package descriptor");
	doc_opt.setRequired(true);
	doc_opt.setArgs(Option.UNLIMITED_VALUES);

	Options options = new Options();
	options.addOption(target_arch_opt);
	options.addOption(target_os_opt);
	options.addOption(version_opt);
	options.addOption(editions_opt);
	options.addOption(customers_opt);
	options.addOption(private_opt);
	options.addOption(doc_opt);

	runRemoteCommand("upload_release_docs", options, args);
    }

    @Override
    public void
    executeCommand (String command,
                    String [] args)
        throws PortalException
    {
        // Matching is exact and case-sensitive. A null command makes equals throw
        // NullPointerException, which the last catch below turns into a PortalException.
        try {
	    if (command.equals("mips-get-license"))
		MIPSGetLicenseCommand(args);
	    else if (command.equals("request-license"))
		requestLicenseCommand (args);
            else if (command.equals("reseller-create-user"))
		resellerCreateUserCommand(args);
            else if (command.equals("reseller-create-subscription"))
		resellerCreateSubscriptionCommand(args);
            else if (command.equals("reseller-get-license"))
		resellerGetLicenseCommand(args);
            else if (command.equals("upload-release"))
		uploadReleaseCommand(args);
	    else if (command.equals("upload-release-by-manifest"))
		uploadReleaseByManifestCommand(args);
	    else if (command.equals("upload-release-docs"))
		uploadReleaseDocsCommand(args);
	    else
                super.executeCommand(command, args);
        } catch (PortalException e) {
	    // Rethrown unchanged so it keeps its own code. This also covers PortalExceptions that come
	    // from super.executeCommand.
	    throw e;
        } catch (XmlRpcException e) {
	    // Only the message of the XmlRpcException is carried into the PortalException; the
	    // exception object itself is not passed on.
	    throw new PortalException(e.getMessage(), PortalException.PORTAL_INT_ERROR);
        } catch (Exception e) {
	    // Any other failure, such as ParseException, IOException or a runtime exception, is
	    // wrapped whole with the internal-error code.
	    throw new PortalException(e, PortalException.PORTAL_INT_ERROR);
        }
    }

    @Override
    protected String
    getPath ()
    {
	// Overrides the inherited hook with a fixed path.
	return "/GNUToolchain/";
    }

    public static void main (String [] args)
    {
        // Uses the no-argument constructor, so every connection setting comes from the superclass;
        // doMain is given the raw arguments.
        SGXXPortalConnection pc = new SGXXPortalConnection();
        pc.doMain(args);
    }
}
