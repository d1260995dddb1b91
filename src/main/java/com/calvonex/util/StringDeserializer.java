package com.calvonex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

///////////////////////////////////////////////////////////////////////////////
/**  
 * Read in a serialized Java object from a string. Suitable for reading in 
 * objects since ascii only and textual escape codes aren't of our problem
 * since encoding is restricted to 'A' to 'P'.
 */ 
public class 
StringDeserializer
{
    private ObjectInputStream fObjectInputStream;

    public 
    StringDeserializer(String p) 
	throws IOException
    {
	// char [] -> byte []
	char[] chars = p.toCharArray();
	byte[] raw = new byte[chars.length/2];
	for(int i=0; i<chars.length/2; i++)
	{
	    // decrement by 'A' since that's the base we encode from
	    int low = chars[2*i+0]-'A';
	    int hi = chars[2*i+1]-'A';
	    int value = ((hi<<4)+low);
	    raw[i] = (byte)value;
	}

        ByteArrayInputStream bytes = new ByteArrayInputStream(raw);

	fObjectInputStream = new ObjectInputStream(bytes);
    }
    
    public Object
    read() 
        throws IOException
    {
	try 
	{ 	
	    return fObjectInputStream.readObject();
	}
	catch(ClassNotFoundException e)
	{
	    throw new IOException("Cannot deserialize due to ClassNotFoundException");
	}
    }
}
