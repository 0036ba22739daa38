/*
 * Writes a web server's access, event and error log entries as rows in three database tables
 * through one JDBC connection. init must run first: it opens the connection and prepares one
 * insert statement per table, and each output overload fills that statement's parameters and
 * executes it. The connection and the three statements are shared by all calls, and destroy
 * releases them. Error entries are also printed to stderr, and error and event text is stored as
 * Java-serialized String bytes rather than as plain text.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
///// BEGIN DATABASELOGGER CLASS                                                /////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
/**
A logger that writes access, error, and event log entries into database
tables.  Error log entries are also echoed to stderr.
*/
public final class DatabaseLogger extends Logger {
	/**
	 * Empty string written in place of any null text value, so string columns receive "" rather
	 * than SQL NULL.
	 */
	private static String NONE = "";
    /**
     * Opened by init and closed by _destroy; it stays null until a connection succeeds.
     */
    private Connection connection = null;
    
    /**
     * The three statements are prepared once in init and reused for every entry, so an output call
     * before a successful init has no statement to use.
     */
    private PreparedStatement     insertErrorStatement                  = null;
    private PreparedStatement     insertEventStatement                  = null;
    private PreparedStatement     insertAccessStatement                 = null;

/**
Connects to the database and prepares the insert statements.
@param _parameters      The logger parameters (driver, url, user, password).
*/
public final void init(Hashtable _parameters) throws Exception
{
    super.init(_parameters);
    Object obj = _parameters.get("driver");
    if (obj == null)        throw new Exception(iws.local_strings.getLocalString("err.was_not_specified", "driver"));
    // Each parameter value is a String array, and only its first element is used.
    String driver = ((String [])obj)[0];
    // Loading the driver class by name makes the driver available to DriverManager before the
    // connection is opened.
    Class.forName(driver);

    obj = _parameters.get("url");
    if (obj == null)        throw new Exception(iws.local_strings.getLocalString("err.was_not_specified", "url"));
    String url = ((String [])obj)[0];

    obj = _parameters.get("user");
    // A missing user or password is sent as an empty string instead of failing.
    String username = (obj == null ? "" : ((String [])obj)[0]);

    obj = _parameters.get("password");
    String password = (obj == null ? "" : ((String [])obj)[0]);

    try {
        connection = DriverManager.getConnection(url, username, password);
        // With auto-commit on, each executeUpdate in the output methods is committed by itself, so
        // no commit call is needed.
        connection.setAutoCommit(true);
        
        // Access Log
        StringBuffer query = new StringBuffer();
        query.append("INSERT INTO AccessLog (");
        query.append("Date_Time");
        query.append(", Remote_Address");
        query.append(", Remote_Host");
        query.append(", Remote_User");
        query.append(", Host");
        query.append(", Port");
        query.append(", Local_Address");
        query.append(", Content_Length");
        query.append(", Request_Length");
        query.append(", Response_Time");
        query.append(", Status_Code");
        query.append(", Error_Code");
        query.append(", Request_Method");
        query.append(", Request_URI");
        query.append(", User_Agent");
        query.append(", Referer");
        query.append(", Protocol");
        query.append(", Server_Service");
        // The 18 placeholders match the 18 columns listed above, and output(AccessLogEntry) binds
        // indexes 1 to 18 in the same order, so adding a column means changing the column list,
        // the placeholders and the setters together.
        query.append(") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertAccessStatement = connection.prepareStatement(query.toString());
        
        // Clearing the buffer lets the same StringBuffer build the next query.
        query.setLength(0);
        query.append("INSERT INTO EventLog (");
        query.append("Date_Time");
        query.append(", Message");
        query.append(") VALUES (?,?)");
        insertEventStatement = connection.prepareStatement(query.toString());
        
        query.setLength(0);
        query.append("INSERT INTO ErrorLog (");
        query.append("Date_Time");
        query.append(", Exception");
        query.append(", Message");
        query.append(") VALUES (?,?,?)");
        insertErrorStatement = connection.prepareStatement(query.toString());
    } // try
    catch(Exception ex)
    {
        // Closes any statement prepared so far and the connection before rethrowing, so a failed
        // init keeps no open resources.
        _destroy();
        throw ex;
    } // catch
} // init(Hashtable)

	/**
	Writes the specified error log entry to the ErrorLog table and to stderr.
	@param entry The error log entry to be written.
	*/
	public final void output(ErrorLogEntry entry) throws SQLException, IOException
	{
        // The entry reaches stderr before the database insert, so it is still printed when the
        // insert throws.
        System.err.print(entry.message);
		Utils.printStackTrace(System.err, entry.error);
        
        insertErrorStatement.setTimestamp(1, new java.sql.Timestamp(entry.timestamp));
        
        // The error column gets either the empty string or the full stack trace text, so it always
        // holds a String.
        Object error = null;
        if (entry.error == null)
            error = NONE;
        else
        {
            // Renders the stack trace into memory so it can be stored as a single String.
            CharArrayWriter buf = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(buf);
            Utils.printStackTrace(writer, entry.error);
            error = String.valueOf(buf);
        } // else
        
        // The String is written with Java serialization, so the column holds serialized object
        // bytes and a reader must deserialize them with ObjectInputStream to get the text back.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(error);    
        byte [] array = bos.toByteArray();
        // The byte count is passed with the stream so the driver knows how much to read.
        insertErrorStatement.setBinaryStream(2, new ByteArrayInputStream(array), array.length);

        Object message = entry.message == null ? NONE : entry.message;
        // A new ObjectOutputStream is needed for the message so its bytes form their own
        // serialized stream, separate from the error column.
        bos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(bos);
        oos.writeObject(message);    
        array = bos.toByteArray();
        insertErrorStatement.setBinaryStream(3, new ByteArrayInputStream(array), array.length);
        
        insertErrorStatement.executeUpdate();
	}


	/**
	Writes the specified event log entry to the EventLog table.
	@param entry	The event to be logged.
	*/
	public final void output(EventLogEntry entry) throws SQLException, IOException		
	{
        // entry.timestamp is taken as milliseconds since the epoch, which is what
        // java.sql.Timestamp expects.
        insertEventStatement.setTimestamp(1, new java.sql.Timestamp(entry.timestamp));
        Object message = entry.message == null ? NONE : entry.message;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(message);    
        byte [] array = bos.toByteArray();
        insertEventStatement.setBinaryStream(2, new ByteArrayInputStream(array), array.length);
        insertEventStatement.executeUpdate();
	}
	

	/**
	Writes the specified access log entry to the AccessLog table.
	@param entry The access log information to be logged.
	*/

    public final void output(AccessLogEntry entry) throws SQLException
	{
        insertAccessStatement.setTimestamp(1, new java.sql.Timestamp(entry.timestamp));
        insertAccessStatement.setString(2, entry.remoteAddress == null ? NONE : entry.remoteAddress);
        insertAccessStatement.setString(3, entry.remoteHost == null ? NONE : entry.remoteHost);
        insertAccessStatement.setString(4, entry.remoteUser == null ? NONE : entry.remoteUser);
        insertAccessStatement.setString(5, entry.host == null ? NONE : entry.host);
        // A port of -1 is recorded as 80.
        insertAccessStatement.setInt(6, entry.port == -1 ? 80 : entry.port);
        insertAccessStatement.setString(7, entry.localAddress == null ? NONE : entry.localAddress);
        // A content length of -1 is recorded as 0.
        insertAccessStatement.setInt(8, entry.contentLength == -1 ? 0 : (int)entry.contentLength);
        insertAccessStatement.setInt(9, (int)entry.requestLength);
        insertAccessStatement.setInt(10, (int)entry.responseTime);
        insertAccessStatement.setInt(11, entry.statusCode);
        insertAccessStatement.setInt(12, entry.errorCode);
        insertAccessStatement.setString(13, entry.requestMethod == null ? NONE : entry.requestMethod);
        insertAccessStatement.setString(14, entry.requestURI == null ? NONE : entry.requestURI);
        insertAccessStatement.setString(15, entry.userAgent == null ? NONE : entry.userAgent);
        insertAccessStatement.setString(16, entry.referer == null ? NONE : entry.referer);
        insertAccessStatement.setString(17, entry.protocol == null ? NONE : entry.protocol);
        insertAccessStatement.setString(18, entry.serverService == null ? NONE : entry.serverService);
        insertAccessStatement.executeUpdate();
	}
	
	
	public final synchronized void destroy()
	{
        try {
            // The finally block runs _destroy even when the parent destroy throws, so the
            // statements and connection are always released.
            super.destroy();
        } // try
        finally {
            _destroy();
        } // finally
    } // destroy()


	/**
	 * Closes each statement and then the connection, ignoring close failures, and sets each field
	 * to null. A second call therefore does nothing, which lets both init and destroy call it.
	 */
	private final void _destroy()
	{
        if (insertEventStatement != null)
        {
            // A failure closing one statement is ignored so the remaining statements and the
            // connection still get closed.
            try { insertEventStatement.close(); }
            catch(Exception ex) {}
            insertEventStatement = null;
        } // if

        if (insertErrorStatement != null)
        {
            try { insertErrorStatement.close(); }
            catch(Exception ex) {}
            insertErrorStatement = null;
        } // if

        if (insertAccessStatement != null)
        {
            try { insertAccessStatement.close(); }
            catch(Exception ex) {}
            insertAccessStatement = null;
        } // if

        if (connection != null)
        {
            try { connection.close(); }
            catch(Exception ex) {}
            connection = null;
        } // if
    }
	
	
} // class DatabaseLogger
