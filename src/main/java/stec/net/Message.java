/*
 * Builds an outgoing mail message and writes it as the text Mailer sends after DATA. The fields
 * hold sender, recipients, subject, body, extra header lines and Attachment objects; send writes
 * headers, then body, then attachments, in that order. With no attachments the output is plain
 * headers and body. With any, the headers declare multipart/mixed, the body becomes the first
 * part, each attachment a further part, and a final boundary closes the message. Header values
 * pass through singleLine so each stays on one line.
 */
package stec.net;

import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public final class Message
{
    /**
     * Width of each base64 line in an attachment part.
     */
    private static final int MAXLINESIZE = 74;
    private static final String[] DAY = {
	"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    private static final String[] MONTH = {
	"Jan", "Feb", "Mar", "Apr", "May", "Jun",
	"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    private static final String EOL = "\r\n";
    /**
     * MIME boundary: sendHeaders opens the first part with it, and sendAttachments opens each
     * further part and closes the message with it.
     */
    private static final String delimiter = "---bOuNdArY";

    private String fromAddress;
    private String toAddress;
    private String ccAddress;
    private String subject;
    private String message;
    private String date;
    private Vector attachments;
    private Vector headers;

    /**
     * Leaves headers and attachments null, so set must run before addHeader, addAttachment or
     * send.
     */
    public Message()
    {
	super();
    }

    public Message( String _from, String _to, String _subject, String _message )
    {
	super();

	this.set( _from, _to, null, _subject, _message, null, null );
    }

    public Message( String _from, String _to, String _cc,
		    String _subject, String _message )
    {
	super();

	this.set( _from, _to, _cc, _subject, _message, null, null );
    }

    public Message( String _from, String _to, String _cc,
		    String _subject, String _message,
		    Vector _headers, Vector _attachments )
    {
	super();

	this.set( _from, _to, _cc, _subject, _message, _headers, _attachments );
    }

    /**
     * A null header or attachment Vector becomes a new empty one; a non-null one is kept by
     * reference, so later addHeader or addAttachment calls also change the caller's Vector.
     */
    public final void set( String _from, String _to, String _cc,
			   String _subject, String _message,
			   Vector _headers, Vector _attachments )
    {
	fromAddress = _from;
	toAddress = _to;
	ccAddress = _cc;
	subject = _subject;
	message = _message;
	date = getDate();

	if ( _headers == null ) {
	    headers = new Vector();
	} else {
	    headers = _headers;
	}

	if ( _attachments == null ) {
	    attachments = new Vector();
	} else {
	    attachments = _attachments;
	}
    }

    public final String getFrom()
    {
	return fromAddress;
    }

    public final String getTo()
    {
	return toAddress;
    }

    public final String getCC()
    {
	return ccAddress;
    }

    public final void setTo( String _toAddress )
    {
	toAddress = _toAddress;
    }

    public final void setCC( String _ccAddress )
    {
	ccAddress = _ccAddress;
    }

    /**
     * Stored as "key: value"; sendHeaders writes it after Date, with CR and LF turned into spaces.
     */
    public void addHeader( String key, String value )
    {
	this.headers.addElement(
	    key + ": " + value
	);
    }

    public final void addAttachment( Attachment _attachment )
    {
	attachments.addElement( _attachment );
    }

    public final void sendHeaders( PrintStream _ps )
    {
	_ps.print( "From: " );
	_ps.print( singleLine( fromAddress ) );
	_ps.print( EOL );

	_ps.print( "To: " );
	_ps.print( singleLine( toAddress ) );
	_ps.print( EOL );

	if ( ccAddress != null ) {
	    _ps.print( "Cc: " );
	    // Cc holds the same ';'-separated list that Mailer splits; commas replace the semicolons
	    // in the header.
	    _ps.print( singleLine( ccAddress ).replace( ';', ',' ) );
	    _ps.print( EOL );
	}

	_ps.print( "Subject: " );
	_ps.print( singleLine( subject ) );
	_ps.print( EOL );
	_ps.print( "Date: " );
	_ps.print( getDate() );
	_ps.print( EOL );

	int i, size = headers.size();

	for ( i = 0; i < size; i++ ) {
	    _ps.print( singleLine( (String)headers.elementAt( i ) ) );
	    _ps.print( EOL );
	}

	// With attachments, the MIME headers and the first part's header are written here, so the body
	// that sendBody writes next becomes the text part.
	if ( attachments.size() > 0 ) {
	    _ps.print( "Mime-Version: 1.0" );
	    _ps.print( EOL );
	    _ps.print( "Content-Type: multipart/mixed; boundary=\"" );
	    _ps.print( delimiter );
	    _ps.print( "\"" );
	    _ps.print( EOL );
	    _ps.print( EOL );
	    _ps.print( "This is a multi-part message in MIME format." );
	    _ps.print( EOL );

	    _ps.print( EOL );
	    _ps.print( "--" );
	    _ps.print( delimiter );
	    _ps.print( EOL );
	    _ps.print( "Content-Type: text/plain; charset=\"us-ascii\"" );
	    _ps.print( EOL );
	}

	// This blank line ends the header block, or the first part's headers when attachments exist.
	_ps.print( EOL );
    }

    /**
     * Prefixing "\n" lets the first line be dot-doubled too, and substring(1) drops it again, so
     * "a\n.b" goes out as "a\n..b".
     */
    public final void sendBody( PrintStream _ps )
    {
	// SMTP: each line that begins with '.' is sent with one more '.', which the receiver removes.
	_ps.print( ( "\n" + message ).replace( "\n.", "\n.." ).substring( 1 ) );
	_ps.print( EOL );
    }

    public final void sendAttachments( PrintStream _ps )
    {
	int size = attachments.size();

	if ( size > 0 ) {
	    Attachment attachment;
	    int i;

	    for ( i = 0; i < size; i++ ) {
		attachment = (Attachment)attachments.elementAt( i );

		_ps.print( "--" );
		_ps.print( delimiter );
		_ps.print( EOL );
		_ps.print( "Content-Type: application/octet-stream; name=\"" );
		_ps.print( singleLine( attachment.name ) );
		_ps.print( "\"" );
		_ps.print( EOL );
		_ps.print( "Content-Transfer-Encoding: base64" );
		_ps.print( EOL );
		_ps.print( "Content-Disposition: attachment; filename=\"" );
		_ps.print( singleLine( attachment.name ) );
		_ps.print( "\"" );
		_ps.print( EOL );

		if ( attachment.description != null ) {
		    _ps.print( "Content-Description: " );
		    _ps.print( singleLine( attachment.description ) );
		    _ps.print( EOL );
		}

		_ps.print( EOL );

		// The item is already base64 text from the Attachment constructor and is cut into 74-byte
		// lines: 160 bytes give iLines = 2, lines at 0 and 74, then 12 bytes from 148.
		int   o,
		    length = attachment.item.length,
		    iLines =  length / MAXLINESIZE;

		for ( o = 0; o < iLines; o++ ) {
		    _ps.write( attachment.item, o * MAXLINESIZE, MAXLINESIZE );
		    _ps.print( EOL );
		}

		// Writes the remaining partial line, if any; o equals iLines at this point.
		if ( iLines * MAXLINESIZE < length ) {
		    _ps.write(
			attachment.item,
			o * MAXLINESIZE,
			length - o * MAXLINESIZE
		    );
		    _ps.print( EOL );
		}
	    }

	    // The closing boundary has '--' on both sides and is written only when there is at least
	    // one attachment.
	    _ps.print( "--" );
	    _ps.print( delimiter );
	    _ps.print( "--" );
	    _ps.print( EOL );
	}
    }

    /**
     * CR and LF become spaces; null passes through, and print then writes the text null.
     */
    private static String singleLine( String value )
    {
	if ( value == null ) {
	    return null;
	}

	return value.replace( '\r', ' ' ).replace( '\n', ' ' );
    }

    public final void send( PrintStream _ps )
    {
	this.sendHeaders( _ps );
	this.sendBody( _ps );
	this.sendAttachments( _ps );
    }

    /**
     * Formats the current local time as "Day, d Mon yyyy hh:mm:ss +hhmm", with the day of month
     * not padded and each time field padded to two digits.
     */
    public static String getDate()
    {
	Date dt;
	StringBuffer out;

	dt = new Date();
	out = new StringBuffer();

	// Day of Week Lit
	out.append( DAY[ dt.getDay() ] );
	out.append( ", " );

	// Day of Month Number
	out.append( dt.getDate() );
	out.append( " " );

	// Month Lit
	out.append( MONTH[ dt.getMonth() ] );
	out.append( " " );

	// Year Number
	String val;

	// getYear counts from 1900, so a value of 100 or more has 1900 added, while 99 or less is
	// printed as is.
	if ( dt.getYear() > 99 ) {
	    val = String.valueOf( 1900 + dt.getYear() ) + " ";
	} else {
	    val = String.valueOf( dt.getYear() ) + " ";
	}

	out.append( val );

	// Hours
	if ( dt.getHours() < 10 ) {
	    val = "0" + String.valueOf( dt.getHours() );
	} else {
	    val = String.valueOf( dt.getHours() );
	}
	out.append( val + ":" );

	// Minutes
	if ( dt.getMinutes() < 10 ) {
	    val = "0" + String.valueOf( dt.getMinutes() );
	} else {
	    val = String.valueOf( dt.getMinutes() );
	}
	out.append( val + ":" );

	// Seconds
	if ( dt.getSeconds() < 10 ) {
	    val = "0" + String.valueOf( dt.getSeconds() );
	} else {
	    val = String.valueOf( dt.getSeconds() );
	}
	out.append( val + " " );

	// TimeZone
	int tz = dt.getTimezoneOffset();

	// Sign
	if ( tz > 0 ) {
	    // getTimezoneOffset gives the minutes to add to local time to reach UTC, so a positive
	    // value means behind UTC and takes '-'.
	    out.append( "-" );
	} else {
	    out.append( "+" );
	}

	// Hour Offset
	tz = Math.abs( tz );

	if ( tz / 60 < 10 ) {
	    out.append( "0" );
	}

	// Hours and minutes of the offset are each zero-padded: an offset of -330 gives "+", "05" and
	// "30", so "+0530".
	out.append( String.valueOf( tz / 60 ) );

	// Minute Offset
	if ( tz % 60 < 10 ) {
	    out.append( "0" );
	}

	out.append( String.valueOf( tz % 60 ) );

	return out.toString();
    }
}
