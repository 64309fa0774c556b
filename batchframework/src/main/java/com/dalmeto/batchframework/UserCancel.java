package com.dalmeto.batchframework;

import java.io.IOException;

/**
 * Starts a thread that listens to User input for issuing a graceful shutdown
 */
public class UserCancel
{
	public static final String copyright    = "Licensed Materials -- Property of Example Corp\n" +
    "(c) Copyright Example Corp. 2003, 2011\n" + 
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	public static void start()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				BatchController controller =  BatchController.getController();

				while( !controller.isShuttingDown() )
				{
					try {
						// Blocks until a byte arrives on standard input.
						int i = System.in.read();
						// -1 means standard input has ended, for example when it is redirected.
						// Sleeping 2 seconds keeps the loop from spinning.
						if( i == -1 )
						{
							// End of input stream.  So there is no user keyboard entry.  Just sleep
							try {
								Thread.sleep( 2000 );
							} catch (InterruptedException e) {
								// ignored
							}
							continue;
						}

						char ch = (char)i;
						// Only 'q' or 'Q' requests shutdown. The loop ends once the controller
						// reports that it is shutting down.
						if( (ch != 'q') && (ch != 'Q' ) )
							continue;   // Ignore this input

						controller.requestShutdown();
					}
					catch (IOException iox) {
						// ignore this
					}
				}
			}
		};

		Thread thread = new Thread( r, "Cancel" );
		// Daemon, so a thread blocked on read does not keep the JVM alive.
		thread.setDaemon( true );
		thread.start();
	}
}
