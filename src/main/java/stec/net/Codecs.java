/*
 * Converts bytes to and from base64 and uuencoded text, and renders a 16-byte digest as lowercase
 * hex. Every method is static; the only state is the lookup tables, and the static block fills
 * base64DecodeTable once at class load as the inverse of base64EncodeTable. The String overloads
 * wrap the byte[] versions, using the platform default charset both ways. Attachment calls
 * base64Encode on its content, which Message then writes out in fixed-width lines.
 */
package stec.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Codecs
{
    private static final String CRLF = "\r\n";

    private static final char[] hexadecimal =
    {
	'0', '1', '2', '3', '4', '5', '6', '7',
	'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Indexed by a 6-bit value from 0 to 63, giving the output character for each.
     */
    private static final byte[] base64EncodeTable =
    {
	65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83,
	84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106,
	107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
	122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47
    };

    /**
     * Indexed by character code; characters absent from the encode table keep entry 0, and a code
     * outside 0 to 127 has no entry at all.
     */
    private static byte[] base64DecodeTable = new byte[ 128 ];

    static {
	int i;
	int length = base64EncodeTable.length;

	for ( i = 0; i < length; i++ ) {
	    base64DecodeTable[ base64EncodeTable[ i ] ] = ( byte )i;
	}
    }

    public final static String base64Encode( String string )
    {
	return new String( base64Encode( string.getBytes() ) );
    }

    public final static byte[] base64Encode( byte[] bytes )
    {
	int si, di;
	int bytes_length = bytes.length;
	// Four output characters per three input bytes, rounded up: 4 input bytes give ((4+2)/3)*4 =
	// 8.
	byte[] tbytes = new byte[ ( ( bytes_length + 2 ) / 3 ) * 4 ];
	// Full groups run only while three bytes remain; with 4 bytes only si = 0 qualifies, leaving
	// si = 3 for the tail.
	int length = bytes_length - 2;

	for ( si = di = 0; si < length; si += 3 ) {
	    // Each group splits 24 bits into four 6-bit indices; the masks clear the sign bits that
	    // widening a negative byte to int brings in.
	    tbytes[ di++ ] = base64EncodeTable[ ( bytes[ si ] >>> 2 ) & 077 ];
	    tbytes[ di++ ] = base64EncodeTable[
		( ( bytes[ si ] << 4 ) & 077 ) |
		( ( bytes[ si + 1 ] >>> 4 ) & 017 )
		];
	    tbytes[ di++ ] = base64EncodeTable[
		( ( bytes[ si + 1 ] << 2 ) & 077 ) |
		( ( bytes[ si + 2 ] >>> 6 ) & 003 )
		];
	    tbytes[ di++ ] = base64EncodeTable[ bytes[ si + 2 ] & 077 ];
	}

	// Two leftover bytes yield three characters and one yields two, with the missing low bits as
	// zero; in the 4-byte example one byte is left, so the else branch writes 2 characters.
	if ( si < bytes_length ) {
	    tbytes[ di++ ] = base64EncodeTable[ ( bytes[ si ] >>> 2 ) & 077 ];
	    if ( si < bytes_length - 1 ) {
		tbytes[ di++ ] = base64EncodeTable[
		    ( ( bytes[ si ] << 4 ) & 077 ) |
		    ( ( bytes[ si + 1 ] >>> 4 ) & 017 )
		    ];
		tbytes[ di++ ] = base64EncodeTable[ ( bytes[ si + 1 ] << 2 ) & 077 ];
	    } else {
		tbytes[ di++ ] = base64EncodeTable[ ( bytes[ si ] << 4 ) & 077 ];
	    }
	}

	// The remaining slots become '=' padding, so the 4-byte example ends with two of them.
	for ( length = tbytes.length; di < length; di++ ) {
	    tbytes[ di ] = '=';
	}

	return tbytes;
    }

    public final static String base64Decode( String string )
    {
	return new String( base64Decode( string.getBytes() ) );
    }

    /**
     * Expects padded input whose length is a multiple of four; the caller's array is overwritten
     * in place with 6-bit values before unpacking.
     */
    public final static byte[] base64Decode( byte[] bytes )
    {
	int bytes_length = bytes.length, id;

	// Counts back over trailing '=' so that id ends as the number of data characters.
	for ( id = bytes_length; bytes[ id - 1 ] == '='; id-- ) {
	    ;
	}

	// Each 4-character group carries 3 bytes, so the output is data characters minus one per
	// group: 8 characters with two '=' give 6 - 8/4 = 4 bytes.
	byte[] tbytes = new byte[ id - bytes_length / 4 ];

	for ( id = 0; id < bytes_length; id++ ) {
	    bytes[ id ] = base64DecodeTable[ bytes[ id ] ];
	}

	int si, di;
	// Full triples are written while at least three output slots remain; for 4 bytes only di = 0
	// runs, leaving si = 4 and di = 3.
	int length = tbytes.length - 2;

	for ( si = di = 0; di < length; di += 3 ) {
	    tbytes[ di ] =
		(byte)( ( ( bytes[ si ] << 2 ) & 0xFF ) |
		( ( bytes[ si + 1 ] >>> 4 ) & 0x03 ) );
	    tbytes[ di + 1 ] =
		(byte)( ( ( bytes[ si + 1 ] << 4 ) & 0xFF ) |
		( ( bytes[ si + 2 ] >>> 2 ) & 0x0F ) );
	    tbytes[ di + 2 ] =
		(byte)( ( ( bytes[ si + 2 ] << 6 ) & 0xFF ) |
		( bytes[ si + 3 ] & 0x3F ) );
	    si += 4;
	}

	length = tbytes.length;

	// The two tail steps fill the last one or two bytes; in the 4-byte case only this first one
	// runs, built from bytes[4] and bytes[5].
	if ( di < length ) {
	    tbytes[ di ] =
		(byte)( ( ( bytes[ si ] << 2 ) & 0xFF ) |
		( ( bytes[ si + 1 ] >>> 4 ) & 0x03 ) );
	}

	if ( ++di < length ) {
	    tbytes[ di ] =
		(byte)( ( ( bytes[ si + 1 ] << 4 ) & 0xFF ) |
		( ( bytes[ si + 2 ] >>> 2 ) & 0x0F ) );
	}

	return tbytes;
    }

    public final static String UUEncode( String string )
	throws IOException
    {
	byte[] bytes = UUEncode( string.getBytes() );

	return new String( bytes, 0, bytes.length );
    }

    /**
     * Reads up to 45 bytes per line; each line begins with a length character equal to the count
     * plus 0x20, so a full line starts with 77.
     */
    public final static byte[] UUEncode( byte[] bytes )
	throws IOException
    {
	ByteArrayInputStream is =
	    new ByteArrayInputStream( bytes, 0, bytes.length );
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	int n;
	byte[] buffer = new byte[ 45 ];

	while ( ( n = is.read( buffer ) ) != -1 ) {
	    int ch = ( n != 0 ) ? ( ( n & 0x3f ) + 0x20 ) : 0x60;

	    if ( ch == -1 ) {
		break;
	    }

	    os.write( (byte)ch );

	    // Each step turns 3 buffer bytes into four characters of 6 bits plus 0x20, and n counts
	    // down by 3 per group.
	    for ( int i = 0; n > 0; n -= 3, i += 3 ) {
		ch = buffer[ i ] >> 2;
		ch = ( n != 0 ) ? ( ( ch & 0x3f ) + 0x20 ) : 0x60;

		if ( ch == -1 ) {
		    break;
		}

		os.write( (byte)ch );

		ch = ( ( buffer[ i ] << 4 ) & 0x30 ) |
		    ( ( buffer[ i + 1 ] >> 4 ) & 0x0F );
		ch = ( n != 0 ) ? ( ( ch & 0x3f ) + 0x20 ) : 0x60;

		if ( ch == -1 ) {
		    break;
		}

		os.write( (byte)ch );

		ch = ( ( buffer[ i + 1 ] << 2 ) & 0x3c ) |
		    ( ( buffer[ i + 2 ] >> 6 ) & 0x03 );
		ch = ( n != 0 ) ? ( ( ch & 0x3f ) + 0x20 ) : 0x60;

		if ( ch == -1 ) {
		    break;
		}

		os.write( (byte)ch );

		ch = buffer[ i + 2 ] & 0x3f;
		ch = ( n != 0 ) ? ( ( ch & 0x3f ) + 0x20 ) : 0x60;

		if ( ch == -1 ) {
		    break;
		}

		os.write( (byte)ch );
	    }

	    // Each line ends with the second character of CRLF, a lone newline.
	    os.write( CRLF.charAt( 1 ) );
	}

	/* EndOfFile line */
	int ch = 0;
	// After the read loop n is -1, so this writes 0x20, a length character for zero bytes.
	ch = ( n != 0 ) ? ( ( ch & 0x3f ) + 0x20 ) : 0x60;
	os.write( (byte)ch );
	os.write( (byte)CRLF.charAt( 1 ) );

	return os.toByteArray();
    }

    public final static String UUDecode( String string )
    {
	return new String( UUDecode( string.getBytes() ) );
    }

    /**
     * Each line starts with a length character; one that maps to 0, such as 0x20 or 0x60, ends
     * decoding.
     */
    public final static byte[] UUDecode( byte[] bytes )
    {
	ByteArrayOutputStream os = new ByteArrayOutputStream();

	for ( int i = 0, length = bytes.length;
	      i < length;
	      i++ ) {
	    int n = ( bytes[ i ] - 0x20 ) & 0x3f;

	    if ( n <= 0 ) {
		break;
	    }

	    i++;

	    // Each 4-character group yields three bytes, or one or two in the final group when fewer
	    // remain; afterwards the outer loop's i++ steps over one character, the newline UUEncode
	    // writes.
	    for ( ; n > 0; n -= 3, i += 4 ) {
		byte byt;

		if ( n >= 3 ) {
		    byt = (byte)
			( ( ( ( bytes[ i ] - 0x20 ) & 0x3f ) << 2 ) |
			( ( ( bytes[ i + 1 ] - 0x20 ) & 0x3f ) >> 4 ) );
		    os.write( byt );

		    byt = (byte)
			( ( ( ( bytes[ i + 1 ] - 0x20 ) & 0x3f ) << 4 ) |
			( ( ( bytes[ i + 2] - 0x20 ) & 0x3f ) >> 2 ) );
		    os.write( byt );

		    byt = (byte)
			( ( ( ( bytes[ i + 2] - 0x20 ) & 0x3f ) << 6 ) |
			( ( bytes[ i + 3 ] - 0x20 ) & 0x3f ) );
		    os.write( byt );
		} else {
		    if ( n >= 1 ) {
			byt = (byte)
			    ( ( ( ( bytes[ i ] - 0x20 ) & 0x3f ) << 2 ) |
			    ( ( ( bytes[ i + 1 ] - 0x20 ) & 0x3f ) >> 4 ) );
			os.write( byt );
		    }

		    if ( n >= 2 ) {
			byt = (byte)
			    ( ( ( ( bytes[ i + 1 ] - 0x20 ) & 0x3f ) << 4 ) |
			    ( ( ( bytes[ i + 2] - 0x20 ) & 0x3f ) >> 2 ) );
			os.write( byt );
		    }
		}
	    }
	}

	return os.toByteArray();
    }

    /**
     * Returns null unless given exactly 16 bytes; otherwise 32 hex characters, high nibble first,
     * so byte 0xA5 becomes 'a' then '5'.
     */
    public final static String MD5Encode( byte[] message_digest )
    {
	if ( message_digest.length != 16 ) {
	    return null;
	}

	char[] buffer = new char[ 32 ];

	for ( int i = 0; i < 16; i++ ) {
	    int low = message_digest[ i ] & 0x0f;
	    // Masking before the shift keeps a negative byte's high nibble within 0 to 15.
	    int high = ( message_digest[ i ] & 0xf0 ) >> 4;

	    buffer[ i * 2 ] = hexadecimal[ high ];
	    buffer[ i *2 + 1 ] = hexadecimal[ low ];
	}

	return new String( buffer );
    }

}
