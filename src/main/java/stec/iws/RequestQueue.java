/*
 * Hands accepted sockets from producer to worker threads in FIFO order. next blocks on this
 * object's monitor until add queues a socket and calls notifyAll.
 */
package stec.iws;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

final class RequestQueue
{
	private Vector queue;

	protected RequestQueue()
	{
		queue = new Vector();
	}

	protected RequestQueue(int size)
	{
		queue = new Vector(size);
	}

	protected final synchronized void add(Socket socket) throws IOException
	{
		queue.addElement(socket);
		notifyAll();
	}

	protected final synchronized Socket next()
	{
		while(queue.size() == 0)
		{
			try
			{
				wait();
			}
			catch(InterruptedException ex)
			{
				// An interrupt during shutdown returns null. Otherwise the thread goes back to
				// waiting.
				if (iws.shutdown)
					return null;
			}
		}
		Socket socket = (Socket)queue.elementAt(0);
		queue.removeElementAt(0);
		return socket;
	}
}
