/*
 * Copies an input stream to a print stream until end of stream, as a Runnable so it can run on its
 * own thread.
 */
package impl;

import java.io.InputStream;
import java.io.PrintStream;

import utilities.SystemOut;

class bcpRunner implements Runnable 
{
    private final InputStream is;
    private final PrintStream os;

    bcpRunner(InputStream is, PrintStream os) {
        this.is = is;
        this.os = os;
    }

    @Override
	public void run() 
    {
        try
        {
        	int chr;
            // Each byte is printed as one char, so multi-byte text is split byte by byte; an error
            // ends the copy and is printed.
            while ((chr = is.read()) != -1)
                os.print((char) chr);
        } 
        catch (Exception e) 
        {
        	SystemOut.println(e.toString());	 
        }
    }
}
