package com.sollalix.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Collection of routines connected with OS
 */
public class OS {
	/**
	 * Exit code to be used by Watchdog routine
	 */
	public final static int WatchdogExit = -1;
	/**
	 * Having input stream fetch information available
	 * @param in input stream
	 * @param sb buffer to store data retrieved
	 * @return true if some data was fetched, false if nothing to fetch
	 */
	private static boolean fetchAvailable(InputStream in, StringBuffer sb) {
		int avail;
		try {
		   avail = in.available();
		} catch (IOException ex) {
		   return false;
	 	}
		if (avail > 0) {
			int  i;
			byte[] buf = null;
			try {
			   buf = new byte[avail];
			   i = in.read(buf);
		 	} catch (IOException ex) {
			   return false;
		 	}
            // Uses the count actually read, which may be less than available() reported.
            sb.append(new String(buf, 0, i));
			return true;
		}
		return false;
	}

	/**
	 * Wait for process, collecting its output
	 * @param p process to watch
	 * @param allocatedTime timeout for process
	 * @param stdOutBuffer buffer to store STDOUT
	 * @param stdErrBuffer buffer to store STDERR
	 * @return exit code of process, WatchdogExit if timeout happened
	 */
    public static int runProcess(Process p,
			 				   int allocatedTime,
			 				   StringBuffer stdOutBuffer,
			 				   StringBuffer stdErrBuffer) {
	    // One-element arrays let the anonymous watchdog read the process and write the result.
	    final Process[] process = {p};
        InputStream stdOut = process[0].getInputStream();
        InputStream stdErr = process[0].getErrorStream();
        final int[] ret = {-2};

        /* Watchdog */
        Runnable r = new Runnable() {
        	int ticks = 0;
            public void run() {
	            for (;;) {
			        try {
				    	Thread.sleep(500);
	    			} catch (InterruptedException ex) {
		    		}
		    		ticks ++;
		    		try {
		    			if (process[0] != null) {
		    				ret[0] = process[0].exitValue();
		    			}
                        // Reached only once exitValue stops throwing, which means the process has
                        // finished.
                        break;
		    		} catch (IllegalThreadStateException ex) {
		    			// Ticks come every 500 ms, so allocatedTime is in seconds: with 10 the
		    			// timeout fires on tick 21, about 10.5 s. Zero disables the timeout.
		    			if (ticks > 2*allocatedTime && allocatedTime != 0) {
		    				ret[0] = OS.WatchdogExit;
		    				break;
		    			}
		    		}
	    		}
            }
        };

        Thread t = new Thread(r);
        /* Start watchdog */
        t.start();
        try {
            // Pipes are drained every 500 ms while the watchdog runs, so a chatty child does not
            // block on a full pipe.
            for (;;) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                fetchAvailable(stdOut, stdOutBuffer);
                fetchAvailable(stdErr, stdErrBuffer);
                if (!t.isAlive()) {
                    break;
                }
            }
        } catch(Throwable ex) {
            // Any failure while polling is treated as a timeout, so the process gets destroyed
            // below.
            ret[0] = OS.WatchdogExit;
        }
        if (ret[0] == OS.WatchdogExit) {
            process[0].destroy();
            process[0] = null;
        }
        System.gc();
        System.runFinalization();
        // Output left after exit is drained. The loop ends only when neither stream yields data in
        // a pass.
        for (;;) {
            if (!fetchAvailable(stdOut, stdOutBuffer) &&
                    !fetchAvailable(stdErr, stdErrBuffer)) {
                break;
            }
        }
        return ret[0];
    }

	/**
	 * Execute command having timeout routine, STDOUT and STDERR filled
	 * @param cmdarray command options
	 * @param environment additional environment
	 * @param allocatedTime timeout for command execution
	 * @param stdOutBuffer buffer to store STDOUT
	 * @param stdErrBuffer buffer to store STDERR
	 * @return exit code of command
	 */
	public static int runCommand(
			String[] cmdarray,
			String[] environment,
			int allocatedTime,
			StringBuffer stdOutBuffer,
			StringBuffer stdErrBuffer) {
    	Process p;
        try {
            p = Runtime.getRuntime().exec(cmdarray, environment);
        } catch (Throwable ex) {
            // The launch failure trace goes to the STDOUT buffer, or to the STDERR buffer if that
            // one is null.
            StringBuffer sb = stdOutBuffer != null? stdOutBuffer:stdErrBuffer;
            if (sb == null) {
                return 1;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            ex.printStackTrace(ps);
            ps.flush();
            sb.append(baos.toString());
            return 1;
        }
        return OS.runProcess(p, allocatedTime, stdOutBuffer, stdErrBuffer);
	}
}
