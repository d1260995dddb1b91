/*
 * Holds the result of running an external program: the captured stdout and stderr lines, the
 * exceptions collected during the run, and the exit code. The constructor keeps the given lists
 * without copying them, so later changes to those lists show up in the getters. threw() is decided
 * once, when the object is built, by whether the exception list was non-empty. get_exceptions
 * turns each exception into its toString line followed by one line per stack frame. toString joins
 * every section into one bracketed string.
 */
package com.calvonex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class
ProgramRunnerOutput
{
    public ProgramRunnerOutput(List<String> stdout, List<String> stderr, 
			       List<Exception> exceptions, int exitcode)
    {
	this.stdout = stdout;
	this.stderr = stderr;

	this.exceptions = exceptions;
	// A null exception list throws NullPointerException here, and an empty one leaves threw_e
	// false.
	if(exceptions.size() >0 )
	    threw_e = true;

	this.exitcode = exitcode;
    }

    private List<String> stdout;
    private List<String> stderr;

    private void
    logException (Exception e, List<String> output)
    {
	output.add(e.toString());
	StackTraceElement[] frames = e.getStackTrace();
	for(int i=0; i<frames.length; i++)
	{
	    output.add(frames[i].toString());
	}
    }

    private boolean threw_e = false;
    private List<Exception> exceptions;
    private int exitcode;

    public boolean threw()
    {
	return threw_e;
    }

    public int get_exitcode()
    {
	return exitcode;
    }

    public String[]
    get_stdout()
    {
	// Each call returns a new array, so changing the array has no effect on the stored list.
	return stdout.toArray(new String[0]);
    }

    public String[]
    get_stderr()
    {
	return stderr.toArray(new String[0]);
    }

    public String[]
    get_exceptions()
    {
	ArrayList<String> output = new ArrayList<String>();

	ListIterator<Exception> eiter = exceptions.listIterator();
	while(eiter.hasNext())
	{
	    Exception e = eiter.next();
	    logException(e, output);
	}

	return output.toArray(new String[0]);
    }
    
    // for debugging
    @Override
    public String
    toString()
    {
	List<String> result = new ArrayList<String>();

	result.add("*** STDOUT ***");
	result.addAll(stdout);

	result.add("*** STDERR ***");
	result.addAll(stderr);

	if(threw_e)
	{
	    result.add("*** EXCEPTIONS ***");
	    String[] excs = get_exceptions();
	    for(int i=0; i<excs.length; i++)
		result.add(excs[i]);
	}

	result.add("*** EXITCODE = "+exitcode+" ***");

	return Arrays.deepToString(result.toArray());
    }
}
