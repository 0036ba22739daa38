/*
 * Holds one mail attachment's name, description and content; the constructor stores the content
 * already base64-encoded for sending.
 */
package stec.net;

public class Attachment
{
    public String name;
    public byte[] item;
    public String description;
    
    public Attachment( String _name,
                       byte[] _item,
                       String _description )
    {
	super();
	name = _name;
	item = Codecs.base64Encode( _item );
	description = _description;
    }
}
