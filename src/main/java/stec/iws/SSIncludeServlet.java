/*
 * Serves a page by reading the resource found for the request, scanning its text for "<!-- ...
 * -->" blocks and replacing recognised directives (#echo, #include, #exec, #config, #fsize,
 * #flastmod) with generated output, while everything else is copied to the response writer. A
 * per-request IncludeContext carries the writer, the variable table, the tokenizer and parsed
 * var/value of the current statement, and the errmsg, timefmt and sizefmt settings, which the
 * directive handlers read and update in turn. service builds the context, reads the whole resource
 * into memory, builds the variable table and calls process. #include recurses into process with a
 * child context that shares the variables and writer and hands its settings back. Blocks that are
 * not directives or fail to parse are written out unchanged.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

public final class SSIncludeServlet extends HttpServlet {

// ---------------------------------------------------------- Static Constants

  private static final String BOS        = "<!--";
  private static final String EOS        = "-->";
  private static final int    BOS_LENGTH = BOS.length();
  private static final int    EOS_LENGTH = EOS.length();
  
  /**
   * Tri-state result of getPath: TRUE means a target was resolved, FALSE means the attribute was
   * neither file nor virtual so the block is echoed, and ERROR means an error text was already
   * written and the block counts as handled.
   */
  private static final int    TRUE   = 1;
  private static final int    FALSE  = 0;
  private static final int    ERROR  = -1;
  
  /**
   * sizefmt value for "bytes"; "abbrev" is BYTES * Constants.KB, which is also the initial
   * setting.
   */
  private static final int    BYTES  = 1;

// ------------------------------------------------------------- Inner Classes

  private final class IncludeContext {    
    /**
     * Only request and response are set here; service or processInclude fills the other fields
     * before process runs.
     */
    public IncludeContext( Request _request, Response _response ) {
      this.request  = _request;
      this.response = _response;
    }

    /**
     * Shared by nested includes, so included output lands in place in the parent's stream.
     */
    PrintWriter      writer;
    /**
     * Built once per request and shared by every nested include; it is also passed as the process
     * environment for #exec cmd.
     */
    Hashtable        vars;
    /**
     * Entire text of the document being scanned.
     */
    String           item;
    /**
     * Text between the markers, without them.
     */
    String           statement;
    /**
     * processStatement takes the command token from it and parseStatement takes the rest, so both
     * must run on the same instance in that order.
     */
    StringTokenizer  st;
    /**
     * When non-null it replaces the text of every error message.
     */
    String           errmsg;
    /**
     * %-style mask converted by formatDate; null means Date.toString is used.
     */
    String           timefmt;
    /**
     * Starts as the "abbrev" setting, so sizes print in whole KB until #config sizefmt="bytes".
     */
    int              sizefmt = BYTES * Constants.KB;
    /**
     * Attribute name and unquoted attribute value set by parseStatement.
     */
    String           var;
    String           value;
    /**
     * Reused for the top-level path and then for each resolved target.
     */
    String           path;
    /**
     * Set by getPath and read by #fsize and #flastmod.
     */
    IOHandler        handler;
    Request          request;
    Response         response;
    /**
     * One charset reads the page and its includes and decodes #exec output.
     */
    String           charset;
  }

  /**
   * Dates are rendered with the current timefmt; any other value is cast to String.
   */
  private static final String format( IncludeContext context, Object obj ) {
    if ( obj == null )
      return null;
    if ( obj instanceof Date )
      return formatDate( (Date)obj, context.timefmt );
    else
      return (String)obj;                                             
  }

  /**
   * Builds a SimpleDateFormat pattern from a mask with %-codes, quoting the literal text between
   * codes and doubling its single quotes. Example "%d/%m/%Y": the first code gives "d", then "/"
   * is quoted and "%m" gives "MM", then "'/'" and "y", and the empty tail adds nothing, so the
   * pattern is d'/'MM'/'y.
   */
  private static final String formatDate( Date _dt, String _mask ) {
    if ( _mask == null )
      return _dt.toString();
    StringBuffer  mask   = new StringBuffer();
    int           pos,end;
    // end+2 steps over the % and its code letter.
    for ( pos=0; ( end = _mask.indexOf( '%', pos ) ) != -1; pos=end+2 ) {
      String value = DString.change( _mask.substring( pos, end ), "'", "''" );
      if ( value.length() > 0 ) {
        mask.append( "'" );
        mask.append( value );
        mask.append( "'" );
      }
      // A % at the very end of the mask adds nothing.
      if ( _mask.length() > end + 1 ) {
        switch ( _mask.charAt( end + 1 ) ) {
          // "%%" appends a bare %, which SimpleDateFormat keeps as literal because it is not a
          // pattern letter.
          case '%':
            mask.append( '%' );
            break;
          case 'a':
            mask.append( "EEE" );
            break;
          case 'A':
            mask.append( "EEEE" );
            break;
          case 'b':
            mask.append( "MMM" );
            break;
          case 'B':
            mask.append( "MMMM" );
            break;
          case 'C':
            mask.append( "MM/dd/yyyy HH:mm:ss" );
            break;
          case 'c':
            mask.append( "MM/dd/yy HH:mm:ss" );
            break;
          case 'd': 
          case 'D':
            mask.append( 'd' );
            break;
          case 'g':
          case 'G':
            mask.append( 'G' );
            break;
          case 'h':
          case 'H':
            mask.append( "HH" );
            break;
          case 'i':
          case 'I':
            mask.append( "hh" );
            break;
          case 'j':
          case 'J':
            mask.append( 'D' );
            break;
          case 'm':
            mask.append( "MM" );
            break;
          case 'M':
            mask.append( "mm" );
            break;
          case 'p':
          case 'P':
            mask.append( 'a' );
            break;
          case 's':
          case 'S':
            mask.append( "ss" );
            break;
          case 'u':
          case 'U':
            mask.append( "ww" );
            break;
          case 'w':
            mask.append( "EE" );
            break;  
          case 'W':
            mask.append( 'w' );
            break;
          case 'x':
            mask.append( "MM/dd/yy" );
            break;
          case 'X':
            mask.append( "HH:mm:ss");
            break;
          case 'y':
            mask.append( "yy" );
            break;
          case 'Y':
            mask.append( 'y' );
            break;
          case 'z':
          case 'Z':
            mask.append( 'z' );
            break;
          // Unknown code letters are dropped without output.
          default:
        }
      }
    }
    // Appends the literal tail after the last code; Math.min is needed because a mask ending in %
    // leaves pos one past its length.
    String value = DString.change( _mask.substring( Math.min( pos, _mask.length() ), _mask.length() ), "'", "''" );
    if ( value.length() > 0 ) {
      mask.append( "'" );
      mask.append( value );
      mask.append( "'" );
    }
    SimpleDateFormat formatter = new SimpleDateFormat( mask.toString() );
    return formatter.format( _dt );
  }

// --------------------------------------------------------------- Overrides

  public final void service( HttpServletRequest _request, HttpServletResponse _response ) throws ServletException, IOException {
    // The casts require the container to pass this server's own Request and Response types.
    Request               request  = (Request)_request;
    Response              response = (Response)_response;
    IncludeContext        context  = new IncludeContext( request, response );
    context.path                   = context.request.getRealPath( context.request.getRequestURI() );
    IOHandler             handler  = Utils.getBestHandler( context.path, request, response );
    // Without a handler the reply is 406 when content negotiation is on, otherwise 404.
    if ( handler == null ) {
      if ( iws.content_negotiation )
        _response.sendError( HttpServletResponse.SC_NOT_ACCEPTABLE );
      else
        _response.sendError( HttpServletResponse.SC_NOT_FOUND );
      return;
    }
    response.setDateHeader( "Date", System.currentTimeMillis() );
    // Last-Modified reflects only the top-level file, not anything it includes.
    response.setDateHeader( "Last-Modified", handler.lastModified() );
    // Charset falls back from the response encoding to the configured default to ISO-8859-1.
    context.charset = response.getCharacterEncoding();
    if ( context.charset == null )
      if ( iws.default_charset == null )
        context.charset = "ISO-8859-1";
      else
        context.charset = iws.default_charset;
    InputStreamReader     reader   = new InputStreamReader( new BufferedInputStream( handler.getInputStream() ), context.charset );
    try {
      // Reads the whole document into memory; the finally closes the reader even if reading fails.
      context.item = Utils.getItem( reader );
    } finally {
      reader.close();
    }
    if ( context.item == null ) {
      _response.sendError( HttpServletResponse.SC_NOT_FOUND );
      return;
    }
    // The writer is taken only after both error checks, so sendError is still usable on those
    // paths.
    context.writer = _response.getWriter();
    context.vars = getEnvironmentalVariables( context );
    process( context );
  }

  /**
   * Copies text up to each "<!--", then runs the statement up to the next "-->". Example
   * "a<!--#echo var=\"X\"-->b": it prints "a", handles the echo, moves pos past "-->" and prints
   * "b" after the loop.
   */
  private final void process( IncludeContext context ) throws IOException {
    int pos;
    int start;
    int end;

    for ( pos=0; ( start = context.item.indexOf( BOS, pos ) ) != -1; pos = end + EOS_LENGTH ) {
      context.writer.print( context.item.substring( pos, start ) );
      end = context.item.indexOf( EOS, start + BOS_LENGTH );
      // An unterminated "<!--" stops the scan, and the final print emits it and the rest verbatim.
      if ( end == -1 ) {
        pos = start;
        break;
      }
      context.statement = context.item.substring( start + BOS_LENGTH, end );
      // Unhandled blocks are written back with their markers, so ordinary HTML comments survive.
      if ( !processStatement( context ) )
        context.writer.print( context.item.substring( start, end + EOS_LENGTH ) );
    }
    context.writer.print( context.item.substring( pos ) );
  }

  /**
   * The first whitespace-separated token, lower-cased, picks the handler; an empty statement or
   * unknown command returns false.
   */
  private final boolean processStatement( IncludeContext context ) throws IOException {
    context.st = new StringTokenizer( context.statement );
    if ( context.st.hasMoreElements() ) {
      String command = ( (String)context.st.nextElement() ).toLowerCase();
      if ( command.equals( "#echo" ) )
        return processEcho( context );
      if ( command.equals( "#include" ) )      
        return processInclude( context );
      if ( command.equals( "#exec" ) )
        return processExec( context );
      if ( command.equals( "#config" ) )
        return processConfig( context );
      if ( command.equals( "#fsize" ) )
        return processFSIZE( context );
      if ( command.equals( "#flastmod" ) )
        return processFLASTMOD( context );
    }
    return false;
  }

  /**
   * Switching the tokenizer to "=" makes var the text before the first "=" and value the rest.
   * Example ` var="DATE_LOCAL" ` gives var "var" and value DATE_LOCAL. Only one attribute is
   * parsed, the value must be double-quoted, and a value containing another "=" fails and is
   * echoed.
   */
  private final boolean parseStatement( IncludeContext context ) {    
    if ( context.st.hasMoreElements() ) {
      context.var    = context.st.nextToken( "=" ).trim();
      if ( context.st.hasMoreElements() ) {
        context.value = ( (String)context.st.nextElement() ).trim();
        if ( ! context.st.hasMoreElements() ) {
          if ( context.value.startsWith( "\"" ) && context.value.endsWith( "\"" ) ) {
            context.value = context.value.substring( 1, context.value.length() - 1 );
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Only the var attribute is accepted; a missing variable produces an error text, and both
   * outcomes count as handled.
   */
  private final boolean processEcho( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      if ( ! context.var.equalsIgnoreCase( "var" ) )
        return false;
      Object obj = context.vars.get( context.value );
      if ( obj == null )
        outputError( context, iws.local_strings.getLocalString( "err.variable_does_not_exist", context.value ) );
      else
        context.writer.print( Utils.filter( format( context, obj ) ) );
      return true;
    }
    return false;
  }

  /**
   * file values are filesystem paths with separators unified; virtual values are URIs translated
   * for the request's server name. Relative values resolve against the directory of DOCUMENT_NAME
   * or DOCUMENT_URI, which describe the top-level page, so even inside nested includes they are
   * relative to that page.
   */
  private final int getPath( IncludeContext context ) throws IOException {
    if ( context.var.equalsIgnoreCase( "file" ) ) {
      context.value=context.value.replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
      if ( ! Utils.isAbsolute( context.value ) ) {
        context.path = (String)context.vars.get( "DOCUMENT_NAME" );
        int offset    = context.path.lastIndexOf( File.separatorChar );
        // A name without a separator resolves against the root.
        if ( offset == -1 )
          context.path = File.separator;
        else
          context.path = context.path.substring( 0, offset );
        context.value = Utils.concatPaths( context.path, context.value );
      }
      context.path = Utils.normalizePath( context.value );
    } else {
      if ( ! context.var.equalsIgnoreCase( "virtual" ) )
        return FALSE;
      if ( ! Utils.isAbsolute( context.value ) ) {
        context.path = Utils.normalizeURI( (String)context.vars.get( "DOCUMENT_URI" ) );
        int offset    = context.path.lastIndexOf( '/' );
        if ( offset == -1 )
          context.path = "/";
        else
          context.path = context.path.substring( 0, offset );
        context.value = Utils.concatURIs( context.path, context.value );
      }
      context.path = Utils.translatePath( context.request.server_name, context.value );
    }
    context.handler = IOManager.getHandler( context.path );
    // Missing targets and directories both produce an error and the ERROR result.
    if ( ! ( context.handler.exists() && ! context.handler.isDirectory() ) ) {
      outputError( context, iws.local_strings.getLocalString( "err.file_does_not_exist", context.path ) );
      return ERROR;
    }
    return TRUE;
  }

  /**
   * The child context copies the settings and shares vars and writer; after it runs, its errmsg,
   * timefmt and sizefmt are copied back, so a #config inside an included file also affects the
   * rest of the parent.
   */
  private final boolean processInclude( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      switch ( getPath( context ) ) {
        case ERROR:
          return true;
        case FALSE:
          return false;
      }
      IncludeContext  tContext = new IncludeContext( context.request, context.response );
      tContext.errmsg    = context.errmsg;
      tContext.timefmt   = context.timefmt;
      tContext.sizefmt   = context.sizefmt;
      tContext.vars      = context.vars;
      tContext.writer    = context.writer;
      tContext.path      = context.path;
      tContext.charset   = context.charset;
      tContext.item      = getFile( tContext.path, tContext.charset );
      if ( tContext.item == null )
        outputError( context, iws.local_strings.getLocalString( "err.file_does_not_exist", tContext.path ) );
      else {
        process( tContext );
        context.errmsg     = tContext.errmsg;
        context.timefmt    = tContext.timefmt;
        context.sizefmt    = tContext.sizefmt;
      }
      return true;
    }
    return false;
  }

  /**
   * Runs the value as a command line with every variable passed as a NAME=value environment entry,
   * collecting its standard output and standard error into one buffer.
   */
  private final void processCmd( IncludeContext context ) throws IOException {
    InputStream is = null;
    InputStream es = null;

    try {
      String cmd = context.value.trim();
      if ( cmd.length() == 0 ) {
        outputError( context, iws.local_strings.getLocalString( "err.command_was_not_specified" ) );
        return;
      }

      // Copy the command.
      StringBuffer sb = new StringBuffer();
      sb.append( cmd );

      // Copy preexisting environmental variables.
      String[] envp = new String[context.vars.size()];
      // Reused for each entry; setLength(0) clears it between variables.
      StringBuffer tsb = new StringBuffer();
      int i = 0;
      Enumeration e;
      for ( e = context.vars.keys(); e.hasMoreElements(); ) {
        String key   = new String( ((String)e.nextElement()).getBytes( context.charset ) );
        String value = new String( context.vars.get( key ).toString().getBytes( context.charset ) );
        tsb.append( key );
        tsb.append( '=' );
        tsb.append( value );
        envp[i++] = tsb.toString();
        tsb.setLength(0);
      }

      // Execute the command.
      Process p  = Runtime.getRuntime().exec( sb.toString(), envp );

      // Input Streams
      is = p.getInputStream();
      es = p.getErrorStream();

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      InputReader ir = new InputReader( is, buffer );
      InputReader er = new InputReader( es, buffer );

      // Both streams are drained on their own threads while waitFor blocks, so the process cannot
      // stall on a full pipe.
      ir.start();
      er.start();
      int rc = -1;
      try {
        rc = p.waitFor();
      } catch( InterruptedException ex ) {}
      // Waiting for both readers ensures the buffer is complete before it is decoded and printed.
      ir.waitFor();
      er.waitFor();

      context.writer.print( new String( buffer.toByteArray(), context.charset ) );
    } catch( Exception ex ) {
      // Any failure, including one from exec, becomes an error text naming the command.
      outputError( context, iws.local_strings.getLocalString( "err.unable_to_execute_exception", context.value, ex.getMessage() ) );
    } finally {
      // The streams are closed on every path, with close failures ignored.
      if ( is != null ) {
        try { is.close(); } catch ( IOException ex ) {}
      }
      if ( es != null ) {
        try { es.close(); } catch ( IOException ex ) {}
      }
    }
  }

  /**
   * Resolves the cgi value like a virtual path, then treats it as a file path under the "bindir"
   * init parameter when that is set. A relative bindir is placed under the host's document root
   * from iws.hosts, falling back to the "*" entry and then "./wwwroot".
   */
  private final void processCgi( IncludeContext context ) throws IOException {
    try {
      if ( ! Utils.isAbsolute( context.value ) ) {
        context.path = Utils.normalizeURI( (String)context.vars.get( "DOCUMENT_URI" ) );
        int offset    = context.path.lastIndexOf( '/' );
        if ( offset == -1 )
          context.path = "/";
        else
          context.path = context.path.substring( 0, offset );
        context.value = Utils.concatURIs( context.path, context.value );
      }    
      String cmd         = context.value;    
      ServletConfig config = getServletConfig();
      String basedir     = config.getInitParameter( "bindir" );
      if ( basedir != null ) {
        if ( Utils.isAbsolute( basedir ) )
          basedir = Utils.normalizePath( basedir );
        else {
          if ( File.separatorChar == '\\' )
            basedir = Utils.parsePath( basedir );
          Object obj = iws.hosts.get( context.request.getServerName().toLowerCase() );
          if ( obj == null ) {
            obj = iws.hosts.get( "*" );
            if ( obj == null )
              obj = "./wwwroot";
          }
          String server_basedir = (String)obj;
          if ( Utils.isAbsolute( server_basedir ) )
            basedir = Utils.normalizePath( Utils.concatPaths( server_basedir, Utils.normalizeURI( basedir ) ) );
          else
            basedir = Utils.normalizePath( Utils.concatPaths( iws.getRealPath( server_basedir ), Utils.normalizeURI( basedir ) ) );
        }
      }
      // Without bindir the resolved URI itself is used as the file path.
      if ( basedir == null )
        cmd = Utils.normalizePath( cmd );
      else
        cmd = Utils.normalizePath( Utils.concatPaths( basedir, cmd ) );
      context.path = cmd;
      File file = new File( cmd );
      // The target must be an existing regular file.
      if ( ! file.exists() || ! file.isFile() ) {
        outputError( context, iws.local_strings.getLocalString( "err.file_was_not_found", context.value ) );
        return;
      }
      // Flushing first keeps already written page text ahead of the CGI output; the output-stream
      // selector is set to NONE during execute and restored in the finally even if execution
      // throws.
      context.response.flush();
      int oWhichOutputStream = context.response.whichOutputStream; 
      context.response.whichOutputStream = Response.NONE;
      try {
        CgiServlet.execute( config, context.request, context.response, context.vars, cmd, context.charset );
      } finally {
        context.response.whichOutputStream = oWhichOutputStream;
      }
    } catch( Exception ex ) {
      outputError( context, iws.local_strings.getLocalString( "err.unable_to_execute_exception", context.value, ex.getMessage() ) );
    }
  }

  /**
   * When iws.shell is off the directive is refused with an error text but still counts as handled.
   */
  private final boolean processExec( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      if ( ! iws.shell ) {
        outputError( context, iws.local_strings.getLocalString( "err.unable_to_execute", context.value ) );
        return true;
      }
      if ( context.var.equalsIgnoreCase( "cgi" ) )
        processCgi( context );
      else
        if ( context.var.equalsIgnoreCase( "cmd" ) )
          processCmd( context );
        else
          return false;
      return true;
    }
    return false;
  }

  /**
   * errmsg takes any value, timefmt must be non-blank after trimming, and sizefmt accepts only
   * "bytes" or "abbrev". The last else belongs to the sizefmt test despite its indentation, so an
   * unknown attribute name returns false and the block is echoed.
   */
  private final boolean processConfig( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      if ( context.var.equalsIgnoreCase( "errmsg" ) )
        context.errmsg = context.value;
      else
        if ( context.var.equalsIgnoreCase( "timefmt" ) ) {
          context.value = context.value.trim();
          if ( context.value.length() == 0 )
            outputError( context, iws.local_strings.getLocalString( "err.is_not_valid", "timefmt", context.value ) );
          else
            context.timefmt = context.value;
        } else {
          if ( context.var.equalsIgnoreCase( "sizefmt" ) ) 
            if ( context.value.equalsIgnoreCase( "bytes" ) )
              context.sizefmt = BYTES;
            else
              if ( context.value.equalsIgnoreCase( "abbrev" ) )
                context.sizefmt = BYTES * Constants.KB;
                else
                  outputError( context, iws.local_strings.getLocalString( "err.is_not_valid", "sizefmt", context.value ) );
                else
                  return false;
        }
      return true;
    }
    return false;
  }

  /**
   * In abbrev mode the length is divided by Constants.KB with integer truncation, so a file
   * smaller than one KB prints 0.
   */
  private final boolean processFSIZE( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      switch ( getPath( context ) ) {
        case ERROR:
          return true;
        case FALSE:
          return false;
      }
      if ( context.sizefmt == BYTES )
        context.writer.print( String.valueOf( context.handler.length() ) );
      else
        context.writer.print( String.valueOf( (int) ( context.handler.length() / Constants.KB ) ) );
      return true;
    }
    return false;
  }

  /**
   * Uses the same timefmt rules as echoed dates.
   */
  private final String getFileDate( IncludeContext context ) {
    return formatDate( new Date( context.handler.lastModified() ), context.timefmt );
  }

  private final boolean processFLASTMOD( IncludeContext context ) throws IOException {
    if ( parseStatement( context ) ) {
      switch ( getPath( context ) ) {
        case ERROR:
          return true;
        case FALSE:
          return false;
      }
      context.writer.print( getFileDate( context ) );
      return true;
    }
    return false;
  }

// -------------------------------------------------------- Private Methods

  private final String getFile( String filename, String charset ) throws IOException {
    // Returns null for a missing file or a directory; otherwise the whole file is decoded with the
    // given charset.
    IOHandler           handler = IOManager.getHandler( filename );
    if ( !handler.exists() )
      return null;
    if ( handler.isDirectory() )
      return null;
    InputStreamReader   reader  = new InputStreamReader( handler.getInputStream(), charset );
    try {
      return Utils.getItem( reader );
    } finally {
      reader.close();
    }
  }

  /**
   * Starts from the CGI variables and stores "" for any absent CgiServlet.HEADERS name, so echoing
   * those prints nothing instead of an error. DOCUMENT_URI and DOCUMENT_NAME added here anchor
   * relative include paths.
   */
  private final Hashtable getEnvironmentalVariables( IncludeContext context ) throws IOException {
    Request request = context.request;
    Hashtable vars = CgiServlet.getEnvironmentalVariables( request );
    int               length    = CgiServlet.HEADERS.length;

    for ( int i=0; i<length; i++ ) {
      String header = CgiServlet.HEADERS[i];
      Object obj    = vars.get( header );
      if ( obj == null )
        vars.put( header, "" );
    }

    String path = request.getRequestURI();
    vars.put( "DOCUMENT_URI", path );
    vars.put( "URL", path );

    path = request.getRealPath( path ).replace( '/', File.separatorChar ).replace( '\\', File.separatorChar );
    vars.put( "DOCUMENT_NAME", path );

    IOHandler handler = IOManager.getHandler( path );
    // Stored as a Date so that an echo formats it with whatever timefmt is in force.
    vars.put( "LAST_MODIFIED", new Date( handler.lastModified() ) );

    Object obj = vars.get( "QUERY_STRING" );
    // The unescaped form is added only when a query string exists.
    if ( obj != null )
      vars.put( "QUERY_STRING_UNESCAPED", Utils.decodeURL( (String)obj, context.charset ) );
    return vars;
  }

  /**
   * A configured errmsg replaces the specific message.
   */
  private final void outputError( IncludeContext context, String msg ) throws IOException {
    if ( context.errmsg == null )
      context.writer.print( msg );
    else
      context.writer.print( context.errmsg );
  }

}
