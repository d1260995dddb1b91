package com.calvonex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class
ShellSupport
{
    /** 
     * Get a complete environment setup for Process().exec from all 
     * vars available to the current JVM. 
     * 
     * @return List of environment variables for Process().exec.
     * @throws SecurityException
     */ 
    public static List<String>	
    getenv() 
        throws SecurityException
    {
	Map<String,String> map = System.getenv();
	Set<String> keys = map.keySet(); 
	Iterator<String> iter = keys.iterator(); 
	List<String> cp_env = new ArrayList<String>(); 
	
	while(iter.hasNext()) 
	{ 
            String key = iter.next();
	    String value = map.get(key); 
	    cp_env.add(key+"="+value); 
	} 

	return cp_env; 
    }

    private static final String ENC_START = "%";
    /** 
     * Expand out all variables (${VARIABLE}) in a string.
     *
     * @param vars String with ${VAR} contained in it.
     * @param values Lookup map for contents of ${VAR} 
     * entries.
     * @return String with ${VAR} entries expanded.
     */ 
    public static String
    ExpandVars(String vars, Map<String, String> values)
    {
	String TSTART = "${";
	String TEND = "}";

	int v_start = 0;
	int v_end = 0;
	int c_end = 0;
	String vname = null;
	String val = null;

	String res = new String();

	while(v_start > -1 && v_end > -1)
	{
	    v_start = vars.indexOf(TSTART, v_start);

	    if(v_start > -1)
	    {
		res=res.concat(vars.substring(c_end, v_start)); 
		v_end = vars.indexOf(TEND, v_start);

		if(v_end > -1)
		{
		    vname = vars.substring(v_start+TSTART.length(), v_end);
		    val = values.get(vname);
		    if(val != null)
			res=res.concat(val); 
		    c_end=v_start=v_end+TEND.length();
		}
		else
		{
		    res=res.concat(vars.substring(v_start, vars.length())); 
		}
	    }
	    else
	    {
		res=res.concat(vars.substring(c_end, vars.length())); 
	    }
	}

	return res;
    } 

    /** 
     * Encode all offending characters in a URL but not things that
     * might occur in a path.
     * 
     * @param path Path to URL encode
     * @param enc Encoding to use see: java.net.URLEncoder
     * 
     * @return Path with escape sequences.
     * @throws UnsupportedEncodingException
     */ 
    public static String 
    URLEncodePath(String path, String enc)
        throws UnsupportedEncodingException
    {
        if(path.indexOf(ENC_START) != -1)
	    return path;

	char[] chars = path.toCharArray();
	String add;
	String encoded = new String();
	
	for(int i=0; i<chars.length; i++)
	{
	    add = new String(chars, i, 1);

	    switch(chars[i])
	    {
	    case '/':
	    case '\\':
	    case ':':
		encoded = encoded.concat(add);
		break;
		
	    default:
		// URLEncoder writes a space as '+', which a path keeps as a plus sign.
		add = URLEncoder.encode(add, enc).replace("+", "%20");
		encoded = encoded.concat(add);
	    }
	}

	return encoded; 
    }

}
