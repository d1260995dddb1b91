package com.calvonex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

///////////////////////////////////////////////////////////////////////////////
/**  
 * Write out a serialized Java object to a string. Suitable for writing out
 * objects since ascii only and textual escape codes aren't of our problem
 * since encoding is restricted to 'A' to 'P'.
 */ 
public class 
StringSerializer
{
    public 
    StringSerializer()
	throws IOException
    {
    }
    
    public StringSerializer 
    write(Object obj) 
	throws IOException
    {
	fObjectOutput.writeObject(obj);
	return this;
    }
    
    public String
    string()
    {
	byte[] raw = fByteOutput.toByteArray();

	char[] chars = new char[2*raw.length];
	for(int i=0; i<raw.length; i++)
	{
	    chars[2*i+0]=(char)('A'+(raw[i]&0xF));
	    chars[2*i+1]=(char)('A'+((raw[i]>>>4)&0xF));
	}

	return new String(chars);
    }

    private ByteArrayOutputStream fByteOutput = new ByteArrayOutputStream();
    private ObjectOutputStream    fObjectOutput = new ObjectOutputStream(fByteOutput);
}
