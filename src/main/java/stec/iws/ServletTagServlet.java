/*
 * Expands servlet tags embedded in a page. The page text comes either from the previous servlet in
 * a chain or from the file that the request maps to. process copies that text to the response
 * writer and replaces each <servlet ...>...</servlet> block with the output of the servlet it
 * names. processTag splits a block into attribute text and <param> text. parseInitParams and
 * parseParams read these with the inner Tokenizer into tables of String arrays. The servlet is
 * then loaded by registered name or by class and run against the same request and response.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * @api private
 * This class should not be used directly
 * Class to support the use of servlet tags in file systems.
 */

public final class ServletTagServlet extends HttpServlet
{
  
 /**
  * The opening tag is matched without its closing '>', so attributes can follow it. Both tags are
  * found case-insensitively by indexOfIgnoreCase.
  */
 private static final String        BTAG   = "<servlet";
 private static final String        ETAG   = "</servlet>";
 private static final int         BTAG_LENGTH = BTAG.length();
 private static final int         ETAG_LENGTH = ETAG.length();


 //////////////////////////////////////////////////////////////////////////////////////

 public final void service(HttpServletRequest _request,
                           HttpServletResponse _response)
            throws ServletException,
                   IOException
 {
  // These casts require the container's own Request and Response classes; any other implementation
  // throws ClassCastException here.
  Request  request = (Request) _request;
  Response response = (Response) _response;
  String   item = null;

  // If servlet chaining is enabled then try to get previous data

  if (iws.servlet_chaining &&
      request.handler.in_servlet_chain &&
      request.handler.servlet_chain_index > 0)
  {
   // Get content from input stream

   int         size = (int) request.requestInputStream.getBytesAvailable();
   // The chained output is read in one call, sized by the byte count reported as available. A zero
   // size gives an empty item rather than an error.
   byte[]      buffer = new byte[size];
   InputStream is = request.requestInputStream.getInputStream();
   int         bytesRead = is.read(buffer, 0, size);
   // A short read fails the request rather than expanding partial content.
   if (size != 0 && bytesRead != size)
    throw new ServletException(iws.local_strings.getLocalString("err.unable_to_completely_read_item"));

   // Chained bytes are decoded with the platform default charset, unlike the file branch below,
   // which uses the response or configured charset.
   item = new String(buffer, 0, bytesRead);

   // Set headers...

   Enumeration e = request.headers.keys();
   // Headers set by the earlier servlet in the chain are carried over to this response.
   while (e.hasMoreElements())
   {
    String key = (String) e.nextElement();
    response.headers.put(key, request.headers.get(key));
   }

   // Reset content length to zero
 
   request.setHeader("Content-Length", "0");
  } 
  else
  {

   // Load all data into a string

   String  script_name = Utils.concatURIs(response.handler.servlet_context.uri,
    response.handler.request.getServletPath());
   // The context URI joined with the servlet path is mapped to a file path on disk.
   String  filename = _request.getRealPath(script_name);
   IOHandler handler = Utils.getBestHandler(filename, request, response);
   if (handler == null)
   {
    // When no handler can serve the file, the error is 406 if content negotiation is enabled and
    // 404 otherwise.
    if (iws.content_negotiation) 
     _response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
    else
     _response.sendError(HttpServletResponse.SC_NOT_FOUND);
    return;
   }
   String charset = response.getCharacterEncoding();
   if (charset == null)
   {
    // The charset falls back from the response encoding to the configured default, then to
    // ISO-8859-1.
    if (iws.default_charset == null) charset = "ISO-8859-1";
    else                             charset = iws.default_charset;
   }
   InputStreamReader reader = new InputStreamReader(new BufferedInputStream(handler.getInputStream()), charset);
   try
   {
    item = Utils.getItem(reader);
   }
   finally
   {
    // Closing in finally releases the file stream even when reading the item throws.
    reader.close();
   }
  }

  // A null item from either branch is reported as 404.
  if (item == null)
  {
   _response.sendError(HttpServletResponse.SC_NOT_FOUND);
   return;
  }

  process(request, response, item);
 }

 //////////////////////////////////////////////////////////////////////////////////////

 private final void process(Request _request, Response _response, String item)
  throws IOException, ServletException
 {
  PrintWriter writer = _response.getWriter();

  // offset marks the first character not yet written; everything before it has already been copied
  // or replaced.
  int offset = 0;
  int btagOffset;
  int etagOffset;
  // Example: for item "a<SERVLET code=X></servlet>b", the loop writes "a", passes " code=X>" to
  // processTag, moves offset past "</servlet>", and the final print writes "b".
  while ((btagOffset = indexOfIgnoreCase(item, BTAG, offset)) != -1)
  {
   // Stream everything in front of tag
  
   writer.print(item.substring(offset, btagOffset));
  
   // Find end tag...
  
   etagOffset = indexOfIgnoreCase(item, ETAG, btagOffset+BTAG_LENGTH);
   if (etagOffset == -1)
   {
    // An opening tag with no closing tag after it ends the scan, and the rest of the item from
    // that opening tag on is written verbatim.
    offset = btagOffset;
    break;
   }
  
   // Output tag inclusive and continue past tag
  
   String tag = item.substring(btagOffset+BTAG_LENGTH, etagOffset);
   // tag is the text between "<servlet" and "</servlet>", for example " code=X><param name=p
   // value=1>".
   if (!processTag(_request, _response, tag))
    writer.print(item.substring(btagOffset, etagOffset+ETAG_LENGTH));
  
   offset = etagOffset+ETAG_LENGTH;
  }
  writer.print(item.substring(offset));
 }

 ////////////////////////////////////////////////////////////////////////////////////////

 private final int indexOfIgnoreCase(String str, String substr, int soffset)
 {
  int str_length = str.length();
  int substr_length = substr.length();
  // A scan starting at or past the end returns -1. regionMatches returns false where the pattern
  // would run past the end, so no index goes out of range.
  for (int i = soffset; i < str_length ; i++)
  {
   if (str.regionMatches(true, i, substr, 0, substr_length)) return i;
  }
  return -1;
 }

 ////////////////////////////////////////////////////////////////////////////////////////

 private final boolean processTag(Request _request, Response _response, String tag)
   throws IOException, ServletException
 {
  // The first '>' separates the tag's attributes from its <param> elements.
  int offset = tag.indexOf('>');
  // A block with no '>' at all is reported as handled, so nothing is written for it.
  if (offset == -1) return true;

  String tinit_params = tag.substring(0, offset);
  Hashtable init_params = parseInitParams(tinit_params);
  // A null table means the attribute text did not follow the key = value form.
  if (init_params == null)
  throw new ServletException(iws.local_strings.getLocalString("err.invalid_initialization_parameters", tinit_params));

  String tparams = tag.substring(offset+1);
  Hashtable params = parseParams(tparams);
  if (params == null)
  throw new ServletException(iws.local_strings.getLocalString("err.invalid_parameters", tparams));

  ServletImpl servlet_instance = null;
  String                 name = null;
  ServletContextImpl     servlet_context = (ServletContextImpl) getServletConfig().getServletContext();
  Object                 obj;
  boolean                isClass;

  // When both are given, a "name" attribute takes precedence over "code".
  if ((obj = init_params.get("name")) == null)
  {
   if ((obj = init_params.get("code")) == null) 
    throw new ServletException(iws.local_strings.getLocalString("err.servlet_or_class_must_be_specified"));

   // Values are String arrays; only the first value is used if the attribute repeats.
   name = ((String[]) obj)[0];

   // Only a ".class" suffix is stripped, case-insensitively: "com.a.Foo.class" becomes
   // "com.a.Foo", while "com.a.Foo" is left unchanged.
   if ((offset = name.lastIndexOf('.')) != -1)
   if (name.substring(offset).equalsIgnoreCase(".class"))
    name = name.substring(0, offset);

   try
   {
    // The class path creates and initialises a fresh instance for this one tag.
    servlet_instance = loadServletClass(servlet_context, name, init_params);
    isClass = true;
   }
   catch (Exception ex)
   {
    throw new ServletException(iws.local_strings.getLocalString("err.error_loading", iws.local_strings.getLocalString("Class"), name, ex.getMessage()));
   }
  }
  else
  {
   // Get servlet...

   name = ((String[]) obj)[0];

   try
   {
    // The name path looks up a registered servlet through ServletManager, passing the tag
    // attributes as its init parameters.
    servlet_instance = ServletManager.loadServlet(servlet_context, name, init_params);
    isClass = false;
   }
   catch (Exception ex)
   {
    throw new ServletException(iws.local_strings.getLocalString("err.error_loading", iws.local_strings.getLocalString("Servlet"), name, ex.getMessage()));
   }
  }

  if (servlet_instance == null)
   throw new ServletException(iws.local_strings.getLocalString("err.unable_to_load", iws.local_strings.getLocalString("Servlet"), name));

  // Flush everything first

  _response.flush();

  // Pending page output is flushed and the output state saved and reset, so the embedded servlet
  // picks its own writer or stream. The state is restored in finally, so page text after the tag
  // continues through the original writer.
  int          o_whichOutputStream = _response.whichOutputStream;
  PrintWriter  o_responseWriter = _response.responseWriter;

  _response.responseWriter = null;
  _response.whichOutputStream  = Response.NONE;

  // Call service

  try
  {
   Hashtable request_params = _request.params;
   // For the duration of the call, the tag's <param> values replace the request parameters.
   _request.setParameters(params);
   if (servlet_instance.servlet instanceof SingleThreadModel)
   {
    // SingleThreadModel servlets are run one call at a time by locking the instance.
    synchronized (servlet_instance.servlet)
    {
     servlet_instance.servlet.service(_request, _response);
    }
   }
   else
   {
    servlet_instance.servlet.service(_request, _response);
   }
   _request.params = request_params;
  }
  catch (UnavailableException ex)
  {
   // The servlet is recorded as unavailable under its config name with the given delay. If the
   // exception is permanent, the servlet is also unloaded. The exception is then rethrown as a
   // ServletException.
   name = servlet_instance.config.name;
   int delay = ex.getUnavailableSeconds();
   ServletManager.unavailable_servlets.put(name, new Delay(delay));
   if (ex.isPermanent()) ServletManager.unloadServlet(servlet_context, name);
   throw new ServletException(ex.getMessage());
  }
  finally
  {
   // Flush everything

   _response.flush();

   // Restore to original values

   _response.whichOutputStream  = o_whichOutputStream;
   // After the output state is restored, class-loaded instances are destroyed because each was
   // created for this tag alone; named servlets stay loaded.
   _response.responseWriter    = o_responseWriter;

   // If servlet class then unload...
 
   if (isClass) servlet_instance.servlet.destroy();
  }
  // Returns true on every path that does not throw.
  return true;
 }

 //////////////////////////////////////////////////////////////////////////////////////////

 private final Hashtable parseInitParams(String str)
 {
  String             token;
  Hashtable          ht = new Hashtable();
  // Example: ` code="Foo" a='b' a=c` gives code to [Foo] and a to [b, c]. Quoted tokens lose their
  // quotes.
  Tokenizer          tokenizer = new Tokenizer(str, "=");
  String             key, value;

  while ((key = tokenizer.next()) != null)
  {
   // Get equal sign
  
   token = tokenizer.next();
   if (token == null) return null;
   // A key that is not followed by '=' makes the whole attribute text invalid.
   if (!token.equals("=")) return null;
  
   // get value
  
   value = tokenizer.next();
   // A trailing "key=" with nothing after it yields an empty value.
   if (value == null) value = "";
  
   addElement(ht, key, value);
  }
  return convert(ht);
 }

 //////////////////////////////////////////////////////////////////////////////////////////

 private final Hashtable parseParams(String str)
 {
  String             token;
  Hashtable          ht = new Hashtable();
  // With '=' and '>' as delimiters, each of them is a token of its own, and '<' stays part of the
  // word "<param".
  Tokenizer          tokenizer = new Tokenizer(str, "=>");
  String             key, value;

  while ((token = tokenizer.next()) != null)
  {
   // Get <param
  
   if (token == null) return null;
   // Each element must have the shape <param name = key [value = v] >, with keywords matched
   // case-insensitively. Any deviation returns null.
   if (!token.equalsIgnoreCase("<param")) return null;
  
   // get name
  
   token = tokenizer.next();
   if (token == null) return null;
   if (!token.equalsIgnoreCase("name")) return null;
  
   // get equal sign
  
   token = tokenizer.next();
   if (token == null) return null;
   if (!token.equals("=")) return null;
  
   // get name value

   key = tokenizer.next();
   // The key is the token after "name =", quoted or bare.
   if (key == null) return null;
  
   token = tokenizer.next();
   if (token == null) return null;
  
   // optional value = token

   if (token.equalsIgnoreCase("value"))
   {
    // Get equal sign
  
    token = tokenizer.next();
    if (token == null) return null;
    if (!token.equals("=")) return null;
  
    // Get value
  
    value = tokenizer.next();
    if (value == null) value = "";
    // For `value=>`, the '>' is taken as the terminator and the value is empty.
    if (value.equals(">"))
    {
     token = value;
     value = "";
    }
    else
    {
     // Otherwise the token after the value must be '>'.
     token = tokenizer.next();
     if (token == null) return null;
    }
   }
   else  value = "";

   // Get terminator
  
   if (!token.equals(">")) return null;

   // Create new element

   addElement(ht, key, value);
  }

  // Repeated names accumulate, so `<param name=p value=1><param name=p value=2>` gives p the array
  // [1, 2].
  return convert(ht);
 }

 ////////////////////////////////////////////////////////////
 // Convert hashtable of vectors to hashtable of arrays

 private static final Hashtable convert(Hashtable ht)
 {
  // Each Vector built by addElement is replaced in place by a String array holding the same values
  // in the same order.
  Enumeration e = ht.keys();
  while (e.hasMoreElements())
  {
   String       key = (String) e.nextElement();
   Vector       values = (Vector) ht.get(key);
   String[]     avalues = new String[values.size()];
   values.copyInto(avalues);
   ht.put(key, avalues);
  }
  return ht;
 }

 //////////////////////////////////////////////////////////////////////////////////////////

 private static final void addElement(Hashtable ht, String key, String value)
 {
  Vector vec;

  // Values are kept in a Vector per key, so duplicate keys keep every value in arrival order.
  if (ht.containsKey(key)) 
  {
   vec = (Vector) ht.get(key);
   vec.addElement(value);
  }
  else
  {
   vec = new Vector();
   vec.addElement(value);
  }
  ht.put(key, vec);
 }

 //////////////////////////////////////////////////////////////////////////////////////////

 final class Tokenizer
 {
  String item;
  String delimiters;
  /**
   * offset is where the next scan starts; each call to next() advances it past the token it
   * returns.
   */
  int    offset;

  Tokenizer(String _item)
  {
   item = _item;
   offset = 0;
  }

  Tokenizer(String _item, String _delimiters)
  {
   item = _item;
   delimiters = _delimiters;
   offset = 0;
  }

  protected final String next()
  {
   // Find a start character that is not whitespace

   int item_length = item.length();
   // Once the input is used up, every later call returns null.
   if (offset >= item_length)
    return null;

   int sOffset = offset;
   while (sOffset < item_length && Character.isWhitespace(item.charAt(sOffset)))
    sOffset++;

   // End of string

   if (sOffset >= item_length)
   {
    offset = sOffset;
    return null;
   }

   // Handle delimiter

   int eOffset;
   // A delimiter character is returned as a one-character token.
   if (delimiters.indexOf(item.charAt(sOffset)) != -1) eOffset = sOffset+1;

   // Handle quotes

   else
   if (item.charAt(sOffset) == '"' ||
    item.charAt(sOffset) == '\'')
   {
    char quoteChar = item.charAt(sOffset);
    eOffset = sOffset+1;
    while (eOffset < item_length)
    {
     if (item.charAt(eOffset) == quoteChar)
     {
      // The closing quote is consumed, and the token is the text between the quotes, which may be
      // empty or contain spaces and delimiters.
      offset = eOffset+1;
      return item.substring(sOffset+1, eOffset);
     }
     eOffset++;
    }
   }

   // Not a delimiter or quote

   else
   {
    // A bare word runs until whitespace or a delimiter, so "a=b" gives "a", "=", "b".
    eOffset = sOffset+1;
    while (eOffset < item_length &&
     !Character.isWhitespace(item.charAt(eOffset)) &&
     delimiters.indexOf(item.charAt(eOffset)) == -1)
     eOffset++;
   }

   // An unterminated quote reaches this point with eOffset at the end, so the token is the rest of
   // the string, including the opening quote.
   offset = eOffset;
   return item.substring(sOffset, eOffset);
  }
 }

 /*
  * Load servlet from class.
  */

 private final ServletImpl loadServletClass(ServletContextImpl servlet_context,
                                            String _name,
                                            Hashtable _args)
         throws Exception
 {
  // The class must have an accessible no-argument constructor and implement Servlet. The instance
  // is initialised with a config built from the tag attributes before it is returned.
  Class     cls = Class.forName(_name);
  Object    obj = cls.newInstance();
  ServletInstance servlet_instance = new ServletInstance(_name, (Servlet) obj, _args);
  ServletImpl servlet = new ServletImpl(servlet_instance, servlet_context);
  servlet.servlet.init(servlet.config);
  return servlet;
 }
}
