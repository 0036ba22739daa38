/*
 * Reads an HTTP request from an underlying stream: raw request and header lines first, then a body
 * limited by a byte budget. _init attaches the stream and zeroes both counters. The underscore
 * methods count every byte in bytesRead and copy it to the handler's debug log unless the source
 * is a ByteArrayInputStream. _readHeader builds one header line, joining folded continuation
 * lines, within max_request_header_length. setBytesAvailable then sets the budget that the public
 * servlet-facing reads spend.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Public reads are capped by bytesAvailable and return -1, 0 or null once it reaches zero. The
 * underscore methods read without that cap (but _readLine(), which readLine() uses) and only count
 * bytesRead.
 */
public final class RequestInputStream extends ServletInputStream
{
	private Request request;
	private InputStream is;
	private long bytesRead;
	private long bytesAvailable;
	/**
	 * Allocated once when a maximum header length is configured and reused by every _readHeader
	 * call. Each call copies its result into a new String, so reuse does not alter earlier
	 * results.
	 */
	byte[] header_buffer;

	public RequestInputStream(Request _request)
	{
		if (iws.max_request_header_length != -1)
			header_buffer = new byte[iws.max_request_header_length];
		request = _request;
	}

	protected final void _init(InputStream _is)
	{
		is = _is;
		bytesRead = 0;
		// With a zero budget every public read reports end of data until setBytesAvailable is
		// called.
		bytesAvailable = 0;
	}

	protected final int _read() throws IOException
	{
		int byt = is.read();
		if (byt != -1)
		{
			bytesRead++;
			if (request.handler.debug_log_request_os != null &&
				!(is instanceof ByteArrayInputStream))
				request.handler.debug_log_request_os.write(byt);
		}
		return byt;
	}

	protected final int _read(byte[] bytes) throws IOException
	{
		return _read(bytes, 0, bytes.length);
	}

	protected final int _read(byte[] bytes, int offset, int length) throws IOException
	{
		int count = is.read(bytes, offset, length);
		if (count > 0)
		{
			bytesRead += count;
			if (request.handler.debug_log_request_os != null &&
				!(is instanceof ByteArrayInputStream))
				request.handler.debug_log_request_os.write(bytes, offset, count);
		}
		return count;
	}

	protected final long _skip(long n) throws IOException
	{
		// Skipped bytes are counted but, unlike read bytes, never copied to the debug log.
		long count = is.skip(n);
		if (count > 0)
			bytesRead += count;
		return count;
	}

	/**
	 * Returns a copy of buffer with size extra zeroed bytes at the end. Callers keep only the
	 * filled prefix.
	 */
	private static final byte[] grow_array(byte[] buffer, int size)
	{
		byte[] nbuffer = new byte[buffer.length + size];
		System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
		return nbuffer;
	}

	/**
	 * Returns one line without its trailing LF or CRLF, read no further than bytesAvailable; a
	 * partial string at its end or at end of stream, and null when the stream ends before any
	 * byte. Ten 90-byte reads leave 124 bytes free, under 128, so the buffer grows to 2048 with
	 * 1148 free.
	 */
	protected final String _readLine() throws IOException
	{
		byte[] buffer = new byte[1024];
		int length;
		int total_length = 0;
		int remaining_length = 1024;
		while (true)
		{
			// bytesAvailable is not lowered inside this loop, so subtracting total_length gives
			// the budget left. For example, with a budget of 50 and 30 bytes already read, at most
			// 20 more are requested.
			length = _readLine(buffer, total_length, (int)Math.min(remaining_length, bytesAvailable - total_length));
			if (length != -1)
			{
				if (length <= 0)
					break;
				total_length += length;
				if (buffer[total_length - 1] == '\n')
				{
					if (--total_length > 0 && buffer[total_length - 1] == '\r')
						total_length--;
				}
				else
				{
					remaining_length -= length;
					if (remaining_length < 128)
					{
						remaining_length += 1024;
						buffer = grow_array(buffer, 1024);
					}
					continue;
				}
			}
			else if (total_length == 0)
				return null;
			break;
		}
		return new String(buffer, 0, total_length);
	}

	protected final int _readLine(byte[] buffer, int sOffset, int length) throws IOException
	{
		int count = Utils.readLine(is, buffer, sOffset, length);
		if (count > 0)
		{
			bytesRead += count;
			if (request.handler.debug_log_request_os != null &&
				!(is instanceof ByteArrayInputStream))
				request.handler.debug_log_request_os.write(buffer, sOffset, count);
		}
		return count;
	}

	/**
	 * The uri flag only chooses the status set when the limit is exceeded: 414 for the request
	 * line, 413 for a header.
	 */
	protected final String _readHeader(boolean uri) throws IOException
	{
		int remaining_length;
		byte[] buffer;
		if (iws.max_request_header_length == -1)
		{
			remaining_length = 1024;
			buffer = new byte[1024];
		}
		else
		{
			remaining_length = iws.max_request_header_length;
			buffer = header_buffer;
		}
		int length;
		int total_length = 0;
		boolean multiline = false;
		while (true)
		{
			length = _readLine(buffer, total_length, remaining_length);
			if (length == -1)
				break;
			// A zero-length read is retried instead of ending the header.
			if (length <= 0)
				continue;
			total_length += length;
			// The previous line's terminator was already stripped, so its first continuation byte
			// is overwritten with a space and the rest shifted left past leading blanks. For
			// example, "A: x" followed by "\t y" becomes "A: x y". A continuation made only of
			// blanks is dropped entirely.
			if (multiline)
			{
				int tlength = total_length - length;
				buffer[tlength] = ' ';
				tlength++;
				boolean found = false;
				for (int i = tlength; i < total_length; i++)
				{
					if (buffer[i] != ' ' && buffer[i] != '\t')
					{
						System.arraycopy(buffer, i, buffer, tlength, total_length - i);
						total_length -= (i - tlength);
						found = true;
						break;
					}
				}
				if (! found)
					total_length -= length;
				multiline = false;
			}
			if (buffer[total_length - 1] == '\n')
			{
				if (--total_length > 0 && buffer[total_length - 1] == '\r')
					total_length--;
				// An empty line, meaning the blank line before the body, always ends the read, and
				// so does any line when folding is disabled.
				if (total_length <= 0 || ! iws.multiline_request_headers)
					break;
				// Peeks one byte and pushes it back. A following space or tab marks the next line
				// as a continuation of this header.
				is.mark(1);
				int chr = is.read();
				is.reset();
				if (chr != ' ' && chr != '\t')
					break;
				multiline = true;
			}
			remaining_length -= length;
			// Without a limit the buffer grows as in _readLine. With a limit, using it up sets the
			// error status and throws.
			if (iws.max_request_header_length == -1)
			{
				if (remaining_length < 128)
				{
					remaining_length += 1024;
					buffer = grow_array(buffer, 1024);
				}
			}
			else if (remaining_length <= 0)
			{
				if (uri)
					request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
				else
					request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				throw new IOException(iws.local_strings.getLocalString(
					"err.request_header_length_exceeds_maximum_request_header_length",
					String.valueOf(iws.max_request_header_length)));
			}
		}
		return new String(buffer, 0, total_length);
	}

	protected final void setBytesAvailable(long _bytesAvailable)
	{
		bytesAvailable = _bytesAvailable;
	}

	public final int read() throws IOException
	{
		if (bytesAvailable > 0)
		{
			int byt = _read();
			// An end of stream before the budget is spent zeroes the budget, so later reads return
			// -1 at once.
			if (byt == -1)
				bytesAvailable = 0;
			else
				bytesAvailable--;
			return byt;
		}
		return -1;
	}

	public final int read(byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	public final int read(byte[] bytes, int offset, int length) throws IOException
	{
		if (bytesAvailable > 0)
		{
			if (length > bytesAvailable)
				length = (int)bytesAvailable;
			int count = _read(bytes, offset, length);
			if (count == -1)
				bytesAvailable = 0;
			else
				bytesAvailable -= count;
			return count;
		}
		return -1;
	}

	/**
	 * Returns 0, not -1, once the budget is spent.
	 */
	public final long skip(long length) throws IOException
	{
		if (bytesAvailable > 0)
		{
			if (length > bytesAvailable)
				length = bytesAvailable;
			long count = _skip(length);
			if (count > 0)
				bytesAvailable -= count;
			return count;
		}
		return 0;
	}

	public final String readLine() throws IOException
	{
		if (bytesAvailable > 0)
		{
			// count the bytes actually consumed, including the line terminator
			long o_bytesRead = bytesRead;
			String line = _readLine();
			if (line == null)
				bytesAvailable = 0;
			else
				bytesAvailable -= bytesRead - o_bytesRead;
			return line;
		}
		return null;
	}

	public final int readLine(byte[] buffer, int sOffset, int length) throws IOException
	{
		if (bytesAvailable > 0)
		{
			if (length > bytesAvailable)
				length = (int)bytesAvailable;
			int count = _readLine(buffer, sOffset, length);
			if (count == -1)
				bytesAvailable = 0;
			else
				bytesAvailable -= count;
			return count;
		}
		return -1;
	}

	/**
	 * Servlet code cannot close the connection this way. Only _close closes the underlying stream.
	 */
	public final void close() throws IOException
	{
	}

	public final long getBytesRead()
	{
		return bytesRead;
	}

	public final long getBytesAvailable()
	{
		return bytesAvailable;
	}

	public final InputStream getInputStream()
	{
		return is;
	}

	final void _close() throws IOException
	{
		is.close();
	}
}
