/*
 * Talks SMTP over one socket to deliver a Message. A constructor connects, on port 25 unless
 * another is given, checks the 220 greeting and sends HELO. After that, send issues MAIL FROM, one
 * RCPT TO per recipient, DATA, the message text and a lone '.', and close sends QUIT. Every
 * command goes through writeln, which flushes it and reads one reply line that must begin with the
 * expected code or a ProtocolException is thrown. The socket and its two streams are shared by all
 * these calls.
 */
package stec.net;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;

import stec.lang.DString;

public final class Mailer
{
    private static final int SMTP_PORT = 25;
    private static final String START = "220";
    private static final String HELLO = "HELO ";
    private static final String RESET = "RSET";
    private static final String FROM = "MAIL FROM: ";
    private static final String TO = "RCPT TO: ";
    private static final String DATA = "DATA";
    private static final String READY = "250";
    private static final String START_BODY = "354";
    private static final String EOD = ".";
    private static final String EOL = "\r\n";

    protected Socket s;
    protected PrintStream os;
    protected DataInputStream is;

    public Mailer( InetAddress _ip )
	throws IOException
    {
	this( _ip, SMTP_PORT );
    }

    public Mailer( String _ip )
	throws IOException
    {
	this( _ip, SMTP_PORT );
    }

    public Mailer( InetAddress _ip, int _port )
	throws IOException
    {
	super();

	_mailer( new Socket( _ip, _port ) );
    }

    public Mailer( String _ip, int _port )
	throws IOException
    {
	super();

	_mailer( new Socket( _ip, _port ) );
    }

    private final void _mailer( Socket socket )
	throws IOException
    {
	InetAddress here;
	String host;

	s = socket;
	is = new DataInputStream( s.getInputStream() );
	os = new PrintStream( s.getOutputStream() );

	String in = this.readLine( is );

	// A greeting not starting with 220 aborts the connection setup and closes the socket.
	if ( !in.startsWith( START ) ) {
	    s.close();
	    throw new ProtocolException( in );
	}

	// If the local host cannot be resolved, HELO names the socket's local address.
	try {
	    here = InetAddress.getLocalHost();
	} catch ( Exception e ) {
	    here = s.getLocalAddress();
	}

	host = here.getHostName();

	this.writeln( os, HELLO + host, READY );
    }

    public final void send( Message _message )
	throws IOException, ProtocolException
    {
	this.writeln( os, FROM + singleLine( _message.getFrom() ), READY );
	// The To value goes out as a single RCPT TO; only the Cc list is split.
	this.writeln( os, TO + singleLine( _message.getTo() ), READY );

	String list = _message.getCC();

	if ( list != null ) {
	    String toAddress;
	    // Cc is a ';'-separated list: "a; b" gives two RCPT TO commands, each address trimmed.
	    int count = DString.dcount( list, ";" );

	    for ( int i = 0; i < count; i++ ) {
		toAddress = DString.extract( list, ";", i ).trim();

		this.writeln( os, TO + singleLine( toAddress ), READY );
	    }
	}

	this.writeln( os, DATA, START_BODY );
	// Message.send writes headers, body and attachments straight to the stream with no replies in
	// between; the server answers only after the '.' line.
	_message.send( os );
	this.writeln( os, EOD, READY );
    }

    /**
     * Sends QUIT and closes; an IOException is ignored, and the socket is closed all the same.
     */
    public final void close()
    {
	try {
	    this.writeln( os, "QUIT", "221" );

	    s.close();
	    // Cleared so that finalize does not close the socket again.
	    s = null;
	} catch ( IOException e ) {
	    if ( s != null ) {
		try {
		    s.close();
		} catch ( IOException ex ) {}
	    }
	}
    }

    @Override
    protected final void finalize()
	throws Throwable
    {
	if ( s != null ) {
	    try {
		s.close();
	    } catch ( Exception ex ) {}
	}
    }

    /**
     * Throws ProtocolException carrying the server's reply line when that line does not start with
     * _rc.
     */
    private final void writeln( PrintStream _ps,
				String _message,
				String _rc )
	throws IOException, ProtocolException
    {
	this.write( _ps, _message );
	_ps.print( EOL );
	_ps.flush();

	String in = this.readLine( is );

	if ( !in.startsWith( _rc ) ) {
	    throw new ProtocolException( in );
	}
    }

    private final void write( PrintStream _ps,
			      String _message )
	throws ProtocolException, IOException
    {
	_ps.print( _message );
    }

    private final String readLine( DataInputStream is )
	throws IOException
    {
	String input = null;

	input = is.readLine();

	// The server closed the connection.
	if ( input == null ) {
	    throw new EOFException( "SMTP connection closed" );
	}

	return input;
    }

    /**
     * Turns CR and LF into spaces so an address cannot end the command line and begin another.
     */
    private static String singleLine( String value )
    {
	if ( value == null ) {
	    return null;
	}

	return value.replace( '\r', ' ' ).replace( '\n', ' ' );
    }

    private final void debug( String msg )
    {
	System.out.println( msg );
    }
}
