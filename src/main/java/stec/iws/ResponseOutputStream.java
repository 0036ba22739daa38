package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The output stream returned by
 * {@link javax.servlet.ServletResponse#getOutputStream()} of a
 * response ({@link stec.iws.Response Response}). The response headers
 * are sent before the first write, flush or close.
 *
 *
 * @see stec.iws.Response
 * @see javax.servlet.ServletOutputStream
 */
public final  class ResponseOutputStream extends ServletOutputStream {
        
	private Response response;
	private long bytesWritten;
        private OutputStream os;
	
	/**
	 * Creates the output stream for the given response.
	 */
	public ResponseOutputStream(Response _response) {
		response = _response;
	}

	/**
	 * Swaps the target stream and restarts the byte count. The count includes header bytes written
	 * through _print.
	 */
	protected final void _init(OutputStream _os) {
            os = _os;
            bytesWritten = 0;
	}
	
	protected final void _write(int byt) throws IOException {
		os.write(byt);
		bytesWritten++;
		// Bytes going into a ByteArrayOutputStream (a chain buffer) are not copied to the debug
		// log, so only bytes written to the connection are logged.
		if ( response.handler.debug_log_response_os != null && ! (os instanceof ByteArrayOutputStream) )
                    response.handler.debug_log_response_os.write(byt);
	}
	
	protected final void _write(byte[] bytes) throws IOException {
		os.write(bytes);
		bytesWritten += bytes.length;
		if ( response.handler.debug_log_response_os != null && ! (os instanceof ByteArrayOutputStream) )
                    response.handler.debug_log_response_os.write(bytes);
	}
	
	protected final void _write(byte[] bytes, int offset, int length) throws IOException {
		os.write(bytes, offset, length);
		bytesWritten += length;
		if ( response.handler.debug_log_response_os != null && ! (os instanceof ByteArrayOutputStream) )
                    response.handler.debug_log_response_os.write(bytes, offset, length);
	}
	
	protected final void _print(String str) throws IOException {
		// Header text is encoded with the platform default charset.
		byte[] bytes = str.getBytes();
		os.write(bytes);
		bytesWritten += bytes.length;
		if ( response.handler.debug_log_response_os != null && ! (os instanceof ByteArrayOutputStream) )
                    response.handler.debug_log_response_os.write(bytes);
	}
	
	protected final void _print(char chr) throws IOException {
		// Only the low 8 bits of the char are written.
		os.write(chr);
		bytesWritten++;
		if ( response.handler.debug_log_response_os != null && ! (os instanceof ByteArrayOutputStream) )
                    response.handler.debug_log_response_os.write(chr);
	}
	
	/**
	 * HTTP lines end with CR LF (13, 10).
	 */
	protected final void _println() throws IOException {
		_write(13);
		_write(10);
	}
	
	protected final void _println(String str) throws IOException {
		_print(str);
		_println();
	}

	protected final void _flush() throws IOException {
		os.flush();
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public final void write(int byt) throws IOException {
		// Public writes send headers first. The underscore methods skip this so header lines can
		// be written.
		response.sendHeaders();
		_write(byt);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public final void write(byte[] bytes) throws IOException {
		response.sendHeaders();
		_write(bytes);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public final void write(byte[] bytes, int offset, int length) throws IOException {
		response.sendHeaders();
		_write(bytes, offset, length);
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public final void flush() throws IOException {
		response.sendHeaders();
		_flush();
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public final void close() throws IOException {
		// The underlying stream is only flushed, never closed, so the connection can be kept
		// alive.
		response.sendHeaders();
		_flush();
	}
	
	public final long getBytesWritten() {
		return bytesWritten;
	}
	
	/**
	 * Returns the underlying stream that this response is using to
	 * send information back to the user.
	 */
	public final OutputStream getOutputStream() {
		return os;
	}
	
	final void _close() throws IOException {
		os.close();
	}
	
}
