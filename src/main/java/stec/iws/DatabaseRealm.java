package stec.iws;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import stec.lang.DString;

//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN DATABASE REALM CLASS                                        /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
/**
A Realm that authenticates users and computers against ACLs, users and
groups stored in a database.
*/
public final class DatabaseRealm extends Realm 
{
/**
 * One connection, opened in init, is shared by every query in this realm.
 */
private Connection connection = null;


//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN INITIALIZATION METHODS                                    /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

/** 
Initiates the realm by loading the database driver and opening a
connection using the driver, url, user and password parameters.
*/
public final void init(Hashtable init_parameters) throws Exception
{
// The whole body, super.init included, is inside the try so any failure reaches destroy.
try {
	super.init(init_parameters);

    Object obj = init_parameters.get("driver");
    if (obj == null)        throw new Exception(iws.local_strings.getLocalString("err.field_was_not_found", "driver"));
    String driver = ((String [])obj)[0];

    obj = init_parameters.get("url");
    if (obj == null)        throw new Exception(iws.local_strings.getLocalString("err.field_was_not_found", "url"));
    String url = ((String [])obj)[0];

    obj = init_parameters.get("user");
    String username = (obj == null ? "" : ((String [])obj)[0]);

    obj = init_parameters.get("password");
    String password = (obj == null ? "" : ((String [])obj)[0]);

    // The driver is loaded only after the required parameters are found.
    Class.forName(driver);

    connection = DriverManager.getConnection(url, username, password);
    connection.setAutoCommit(true);
}
catch(Exception ex)
{
    // destroy closes the connection if it was opened and calls super.destroy, then the exception
    // is rethrown.
    destroy();
    throw ex;
} // catch
} // init(Hashtable)




//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN COMPUTER METHODS                                          /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////


	/** return true if the computer is allowed access */
	public final boolean authenticateComputer(String _acls, String _hostname, String _ip_address, String _method) throws Exception 
	{

	// Let's go through the ACLs given
	int count = DString.dcount(_acls, ',');
	// ACLs are a comma-separated list with entries trimmed. The first ACL that matches decides the
	// result, so later ACLs are never consulted even when it denies the method.
	for (int i = 0; i < count; i++) {
		String acl = DString.extract(_acls, ',', i).trim();
		
		// given that the acl has computer, let's see if this computer is allowed
		int id = checkACL(acl, _hostname, _ip_address);
		if (id != -1) 
		{
			// got the ACL to work with!
			if (canAccess(id, _method))			return (true);
			else								return (false);
		} // if
	} // for
	return (false);		// access denied
} // authenticateComputer(String, String, String, String)

	/** return the id of the computer ACL if it matches; otherwise, -1 */
	private final int checkACL(String _acl, String _hostname, String _ip_address) throws Exception 
	{

	// Let's split up the ACL type/value
	int offset = _acl.indexOf('.');
	String type = _acl.substring(0, offset);
	String value = _acl.substring(offset + 1);
	if (type.equalsIgnoreCase("hostname")) 
	{
		if (!value.equalsIgnoreCase(_hostname))		return (-1);
	} // if
	else
	if (type.equalsIgnoreCase("ip_address")) 
	{
		if (!value.equalsIgnoreCase(_ip_address))	return (-1);
	} // if
	else
	if (type.equalsIgnoreCase("ip_range")) 
	{
		// For ip_range the match is left to checkRange.
		if (!checkRange(value, _ip_address))		return (-1);
	} // if
	else
	{		// no good
		// An unknown type yields -1 without touching the database.
		return (-1);
	} // else
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
        // A matching ACL must also be a row in Select_ACL; its ID is what access rights are looked
        // up by.
        stmt = connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");
        stmt.setString(1, _acl);
        rs = stmt.executeQuery();
        if (rs.next())      return (rs.getInt(1));
        else                return (-1);
    } // try
    finally
    {
        // The result set is closed before its statement, and close errors are ignored so they do
        // not replace the return value or the original exception.
        if (rs != null)
        {
            try { rs.close(); } catch(Exception ex) {}
        } // if
        
        if (stmt != null)
        {
            try { stmt.close(); } catch(Exception ex) {}
        } // if
    } // finally
} // checkACL(String, String, String)




//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN GROUP METHODS                                             /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////


/** return true if the user is a member of the group */
public final boolean checkGroup(String _groupname, String _username) throws Exception 
{
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
        // A row comes back only when a user with this name is a member of the group with this
        // name.
        stmt = connection.prepareStatement("SELECT Username FROM Users WHERE ID = (SELECT User_ID FROM GroupMembers WHERE Group_ID = (SELECT ID FROM Groups WHERE Groupname = ?) and User_ID = (SELECT ID FROM Users WHERE Username = ?))");
        stmt.setString(1, _groupname);
        stmt.setString(2, _username);
        rs = stmt.executeQuery();
        if (rs.next())      return (true);
        else                return (false);
    } // try
    finally
    {
        if (rs != null)
        {
            try { rs.close(); } catch(Exception ex) {}
        } // if
        
        if (stmt != null)
        {
            try { stmt.close(); } catch(Exception ex) {}
        } // if
    } // finally
} // checkGroup(String, String)




//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN AUTHENTICATION METHODS                                    /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////


/** return true if the user is authenticated correctly */
public final boolean authenticateUser(String _acls, String _username, String _password, String _method) throws Exception 
{

// Check the user's credentials first
if (!isValid(_username, _password))     return (false);

// Let's go through the ACLs given
int count = DString.dcount(_acls, ',');
// Reached only after the credentials match. As for computers, the first ACL that matches decides.
for (int i = 0; i < count; i++) 
{
	String acl = DString.extract(_acls, ',', i).trim();

	// given that the acl has a specified path,
	// let's check the ACLs themselves to see if this path is specified
    int id = checkACL(acl, _username);
    if (id != -1)
    {
        return (canAccess(id, _method));
    } // if
} // for
return (false);	// access denied
} // authenticateUser(String, String, String, String)

	/** return true if the username and password match a user */
	private final boolean isValid(String _username, String _password) throws SQLException 
	{
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
        // Both username and password must match the same Users row.
        stmt = connection.prepareStatement("SELECT ID FROM Users WHERE Username = ? and Password = ?");
        stmt.setString(1, _username);
        stmt.setString(2, _password);
        rs = stmt.executeQuery();
        if (!rs.next())      return (false);
        else                 return (true);
    } // try
    finally
    {
        if (rs != null)
        {
            try { rs.close(); } catch(Exception ex) {}
        } // if
        
        if (stmt != null)
        {
            try { stmt.close(); } catch(Exception ex) {}
        } // if
    } // finally
} // isValid(String, String)

	/** return the id of the user ACL if it matches; otherwise, -1 */
	private final int checkACL(String _acl, String _username) throws Exception 
	{

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
        // Unlike the computer check, the Select_ACL lookup comes before the ACL is parsed.
        stmt = connection.prepareStatement("SELECT ID FROM Select_ACL WHERE ACL = ?");
        stmt.setString(1, _acl);
        rs = stmt.executeQuery();
        if (rs.next()) 
        {
            int id = rs.getInt(1);
            int offset = _acl.indexOf('.');
            String type = _acl.substring(0, offset);
            String name = _acl.substring(offset + 1);
            // Types are compared case-sensitively: "group.name" matches through group membership,
            // "user.name" by exact username, and any other type gives -1.
            if (type.equals("group")) 
            {
                if (checkGroup(name, _username))        return (id);
            } // if
            else if (type.equals("user")) 
            {
                if (name.equals(_username))             return (id);
            } // else if
            // else invalid!
        } // if
        
        return (-1);
    } // try
    finally
    {
        if (rs != null)
        {
            try { rs.close(); } catch(Exception ex) {}
        } // if
        
        if (stmt != null)
        {
            try { stmt.close(); } catch(Exception ex) {}
        } // if
    } // finally
} // checkACL(String, String)

    private final boolean canAccess(int _id, String _method) throws Exception 
    {
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // The rights of one ACL: "*" grants every method, other rights match the method
            // case-insensitively, and no rows means denied.
            rs = stmt.executeQuery("SELECT Access_Right FROM Select_ACLRights WHERE ID = " + _id);
            while (rs.next()) 
            {
                String right = rs.getString(1);
                if (right.equals("*"))                      return (true);
                else if (right.equalsIgnoreCase(_method))   return (true);
            } // while
            return (false);
        } // try
        finally
        {
            if (rs != null)
            {
                try { rs.close(); } catch(Exception ex) {}
            } // if
            
            if (stmt != null)
            {
                try { stmt.close(); } catch(Exception ex) {}
            } // if
        } // finally
    } // canAccess(int, String)
    

/**
 * The connection is closed first, and super.destroy runs in finally even if closing throws.
 */
public final synchronized void destroy()
{
try {
    if (connection != null)
    {
        try { connection.close(); } catch(Exception ex) {}
        connection = null;
    } // if
} // try
finally
{
    super.destroy();
} // finally
}

	/**
	 * The principal is built from the name alone, with no database lookup.
	 */
	public final Principal getPrincipal(String username) 
	{
		return (new PrincipalImpl(username));
	} // getPrincipal(String)


} // class DatabaseRealm
