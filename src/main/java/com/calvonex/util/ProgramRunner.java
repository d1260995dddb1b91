package com.calvonex.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

//////////////////////////////////////////////////////////////////// 
/** 
 * A callable class that runs a specified string array or single
 * string as a program. Returns stdout, stderr and exceptions after
 * process exit.
 */ 
public class 
ProgramRunner 
{
    //////////////////////////////////////////////////////////////////// 
    /** 
     * Reads lines of text from a stream until EOF to make sure the
     * stream's buffer never fills. A list of the lines of text read
     * is stored and can be retrieved after the thread finishes.
     */ 
    private static class InputStreamDrainerThread extends Thread 
    {
	private InputStream fInputStream;

	/** 
	 * Constructs a InputStreamDrainerThread.
	 * 
	 * @param inputStream Stream to read.
	 */ 
        public
        InputStreamDrainerThread(InputStream inputStream) 
        {
            fInputStream = inputStream;
        }

	/** 
	 * Reads the contents of the stream.
	 */ 
        @Override
        public void
        run ()
        { 
            try 
	    { 
		InputStreamReader is = new InputStreamReader(fInputStream);
		BufferedReader reader = new BufferedReader(is);
		String line;
		
		while((line = reader.readLine()) != null) 
		    output.add(line);
	    }
            catch (Exception e)
	    {
                exceptions.add(e);
	    }
        } 
        
        public List<String> output = new ArrayList<String>();
        public List<Exception> exceptions = new ArrayList<Exception>();
    } 

    ////////////////////////////////////////////////////////////////////
    /** 
     * Since we don't have closures, we must wrap up this method in a
     * worker object.
     */ 
    private static class Worker implements Callable<ProgramRunnerOutput>
    {
	/** 
	 * Constructs a worker.
	 * 
	 * @param args Can be either String[] of a single String
	 */ 
	public Worker(Object args, Object envp, boolean throws_e)
	{
	    this.fArgs=args;
	    this.envp=envp;
	    this.throws_e=throws_e;
	}

	public ProgramRunnerOutput
	call ()
	    throws Exception
	{
	    List<Exception> exceptions = new ArrayList<Exception>();

		try 
		{
		    if(fArgs instanceof String[])
		    {
			if(envp==null)
			    fProcess = Runtime.getRuntime().exec((String[])(fArgs));
			else
			    fProcess = Runtime.getRuntime().exec((String[])(fArgs), (String[])(envp));
		    }
		    else
		    {
			if(envp==null)
			    fProcess = Runtime.getRuntime().exec((String)(fArgs));
			else
			    fProcess = Runtime.getRuntime().exec((String)(fArgs), (String[])(envp));
		    }
		}
		catch(Exception e)
		{
		    if(throws_e)
			throw e;
		    else
		    {
			exceptions.add(e);
                        return new ProgramRunnerOutput(new ArrayList<String>(), new ArrayList<String>(), exceptions, -1);
		    }
		}
		finally
		{
		    fExecCalled = true;
		}
		
                InputStreamDrainerThread stderrDrainer = 
                    new InputStreamDrainerThread(fProcess.getErrorStream());
                stderrDrainer.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));

		List<String> stdout = new ArrayList<String>();
		int err = -1;

	        try 
		{ 
		    String line;
		    while((line = reader.readLine()) != null) 
		    {
			stdout.add(line);
		    }
		    err = fProcess.waitFor();
                    stderrDrainer.join();
		} 
		catch (Exception e) 
		{
		    if(throws_e)
			throw e;
		    else
			exceptions.add(e);
		} 
		finally
		{
		    reader.close();
		    fProcess.getErrorStream().close();
		    fProcess.getOutputStream().close();
		}
		
		if(err != 0 && throws_e)
		    throw new Exception("Process exited with error "+err);

                exceptions.addAll(stderrDrainer.exceptions);
                return new ProgramRunnerOutput(stdout, stderrDrainer.output, exceptions, err);
	}

	// This is called by the thread that will be cancelled waiting
	// on the worker thread to call exec, unless that thread ended
	// without it (cancelled before it started)
	void 
	terminate(Thread runner)
	{
	    while(fExecCalled==false && runner.isAlive())
	    {
		Thread.yield();
	    }

	    if(fProcess != null)
		fProcess.destroy();
	}

	private volatile boolean fExecCalled;
	private Process fProcess = null;
	// Contains String[] or String; envp is String[] or null
	private Object fArgs;
	private Object envp;
	private boolean throws_e;
    } 

    ////////////////////////////////////////////////////////////////////
    /** 
     * Returns console stdout after program finishes. Process is
     * killed if timeout is exceeded.
     * 
     * @param args Can be a String[] or String
     * @param timeout Timeout in seconds
     */ 
    public static String[]
    outputLines(Object args, int timeout)
	throws Exception
    {
	return exec(args, null, timeout, true).get_stdout();
    }

    public static ProgramRunnerOutput
    exec(Object args, Object envp, int timeout, boolean throw_exception)
	throws Exception
    {
	Worker w = new Worker(args, envp, throw_exception);
		
	FutureTask<ProgramRunnerOutput> ft = new FutureTask<ProgramRunnerOutput>(w);
	Thread runner = new Thread(ft);
	runner.start();
	try
	{ 
	    return ft.get(timeout, TimeUnit.SECONDS);
	} 
	catch (Exception e) 
	{ 
	    /* Cancel the task, then wait for the execing thread to 
	     * set the process field in the worker so we can terminate it.
	     */
	    ft.cancel(true);
	    w.terminate(runner);
	    throw e;
	}
    }

}
