/*
 * Runs an external program as a CGI script for one request. service refuses everything unless
 * iws.shell is set. It then finds the script file, either from the servlet path when a filter maps
 * the script name or by walking PATH_INFO segments. The file is looked up under an optional
 * "bindir" init parameter. It also builds the environment table with getEnvironmentalVariables.
 * execute launches the process with that environment and feeds it the request body. It collects
 * the process output in memory, turns the lines before the first blank line into status and
 * headers, and copies the rest to the response.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CgiServlet extends HttpServlet {
    /**
     * Request headers whose converted name is in this list keep that name in the environment; all
     * others get an "HTTP_" prefix.
     */
    protected final static String[] HEADERS = {"AUTH_PASSWORD", 
    "AUTH_TYPE", "AUTH_USER", "CERT_COOKIE", "CERT_FLAGS", 
    "CERT_ISSUER", "CERT_KEYSIZE", "CERT_SECRETKEYSIZE", 
    "CERT_SERIALNUMBER", "CERT_SERVER_ISSUER", 
    "CERT_SERVER_SUBJECT", "CERT_SUBJECT", 
    "CLIENT_CERT_ENCODED", "CONTENT_ENCODING", "CONTENT_LENGTH", 
    "CONTENT_TYPE", "DATE_GMT", "DATE_LOCAL", "DOCUMENT_NAME", 
    "DOCUMENT_ROOT", "DOCUMENT_URI", "GATEWAY_INTERFACE", 
    "HTTPS", "HTTPS_KEYSIZE", "HTTPS_SECRETKEYSIZE", 
    "HTTPS_SERVER_ISSUER", "HTTPS_SERVER_SUBJECT", 
    "INSTANCE_ID", "INSTANCE_META_PATH", "LAST_MODIFIED", 
    "LOCAL_ADDR", "LOCATION", "LOGON_USER", "PATH_INFO", 
    "PATH_TRANSLATED", "QUERY_STRING", "QUERY_STRING_UNESCAPED",
    "REMOTE_ADDR", "REMOTE_HOST", "REMOTE_IDENT", "REMOTE_USER", 
    "REQUEST_METHOD", "REQUEST_URI", "ROOT", "SCRIPT_NAME", 
    "SERVER_NAME", "SERVER_PORT", "SERVER_PORT_SECURE", 
    "SERVER_PROTOCOL", "SERVER_SOFTWARE", "SERVLET_CONTEXT_PATH", 
    "URL"};

    /**
     * Built from HEADERS and used only for the containsKey test in getEnvironmentalVariables.
     */
    static Hashtable headers;

    static {
        int count = HEADERS.length;
        headers = new Hashtable(count);
        for(int i = 0; i < count; ++i) 
           headers.put(HEADERS[i], HEADERS[i]);
    }

    public final void service(HttpServletRequest _request, 
			      HttpServletResponse _response) 
	   throws ServletException, IOException {
        // The casts require the container's own Request and Response objects; any other
        // implementation throws ClassCastException.
        Request request = (Request)_request;
        Response response = (Response)_response;

	if (!iws.shell) {
    	    _response.sendError(HttpServletResponse.SC_FORBIDDEN);
    	    return;
        }

        String script_name = Utils.concatURIs(
                                   request.handler.servlet_context.uri,
                                   _request.getServletPath());
        // With no filter, the script name comes from PATH_INFO, so it must be present and at least
        // two characters long, such as "/x".
        String filter_uri = ServletManager.findFilter(script_name);
        if(filter_uri == null) {
           String path_info = _request.getPathInfo();
           if(path_info == null) {
              _response.sendError(HttpServletResponse.SC_FORBIDDEN);
              return;
           }
           if(path_info.length() < 2) {
              _response.sendError(HttpServletResponse.SC_FORBIDDEN);
              return;
           }
        }
        Hashtable vars = getEnvironmentalVariables(request);

        ServletConfig config = getServletConfig();
        // An absolute bindir is only normalized. A relative one is joined to the host's base
        // directory, looked up by the lowercased server name, then the "*" entry, then
        // "./wwwroot". A relative base directory is first resolved through iws.getRealPath.
        String basedir = config.getInitParameter("bindir");
	if(basedir != null) {
	    if(Utils.isAbsolute(basedir)) 
		basedir = Utils.normalizePath(basedir);
	    else {
	        if(File.separatorChar == '\\') 
		    basedir = Utils.parsePath(basedir);
	        Object obj = iws.hosts.get(
				_request.getServerName().toLowerCase());
                if(obj == null) {
                   obj = iws.hosts.get("*");
                   if(obj == null) obj = "./wwwroot";
                }
	        String server_basedir = (String)obj;
	        if(Utils.isAbsolute(server_basedir))
		    basedir = Utils.normalizePath(
				Utils.concatPaths(server_basedir,
					Utils.normalizeURI(basedir)));
	        else {
                    try {
		        basedir = Utils.normalizePath(
		    		   Utils.concatPaths(
				       iws.getRealPath(server_basedir),
				       Utils.normalizeURI(basedir)));
                    } catch(Exception ex) {
                       throw new ServletException(ex.getMessage());
                    }
                }
            }
        }
        String cmd;

	if(filter_uri == null) {
            String base_cmd = _request.getPathInfo();
            // offset is bumped to 2 before the first search, so the leading '/' and the first
            // character never end a candidate. With "/cgi/test.sh/extra/x" the candidates are
            // "/cgi" (offset 4), then "/cgi/test.sh" (offset 12). The search stops at the first
            // one that is an existing file.
            int offset = 1;
            boolean found = false;
            do {
                offset++;
	        offset = base_cmd.indexOf('/', offset);
	        if(offset == -1) cmd = base_cmd;
	        else cmd = base_cmd.substring(0, offset);

                String path;
	        if(basedir == null) path = cmd;
	        else path = Utils.normalizePath(
			      Utils.concatPaths(basedir, cmd));
	        
		File file = new File(path);
	        if(file.exists() && file.isFile()) {
                    request.script_name = Utils.concatURIs(
                                             request.script_name, cmd); 
                    // If the whole of PATH_INFO named the script, path info becomes null;
                    // otherwise the remainder from offset is kept, "/extra/x" in the example
                    // above.
                    if(cmd.length() == request.path_info.length()) 
                           request.path_info = null;
                    else request.path_info = 
			        request.path_info.substring(offset);
	            vars.put("DOCUMENT_NAME", file.getCanonicalPath());
		    vars.put("LAST_MODIFIED", new Date(file.lastModified()));
		    found = true;
		    break;
	        }
	    } while(offset != -1);

	    // No prefix of PATH_INFO named a file, so the request gets 404.
	    if(!found) {
			_response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

	    // From here on cmd is the full path of the script, not the URI segment.
	    if(basedir == null) cmd = Utils.normalizePath(cmd);
	    else cmd = Utils.normalizePath(Utils.concatPaths(basedir, cmd));
	    vars.put("SCRIPT_NAME", 
		     Utils.normalizeURI(
			Utils.concatPaths(_request.getContextPath(), 
					  _request.getServletPath())));

	    // Each variable is removed when the value is null, so no value set earlier by
	    // getEnvironmentalVariables is left behind.
	    if(_request.getPathInfo() == null) vars.remove("PATH_INFO");
	    else vars.put("PATH_INFO", _request.getPathInfo());

	    if(_request.getPathTranslated() == null) 
	       vars.remove("PATH_TRANSLATED");
	    else vars.put("PATH_TRANSLATED", _request.getPathTranslated());

	} else {
	    // In the filter case the servlet path itself is the script, placed under bindir when one
	    // is set.
	    cmd = _request.getServletPath();
	    if(basedir != null) 
		cmd = Utils.concatPaths(basedir, cmd);

	    File file = new File(cmd);
	    if(!file.exists() || !file.isFile()) {
			_response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	    vars.put("DOCUMENT_NAME", file.getCanonicalPath());
	    vars.put("LAST_MODIFIED", new Date(file.lastModified()));
	}

	String path = _request.getServletPath();
	vars.put("DOCUMENT_URI", path);
	vars.put("URL", path);
        // The request's charset decodes the query string and encodes the environment; it falls
        // back to iws.default_charset, then "ISO-8859-1".
        String charset = request.getCharset();
        if(charset == null) {
           if(iws.default_charset == null) charset = "ISO-8859-1";
           else charset = iws.default_charset;
        }
	String query_string = _request.getQueryString();
        if(query_string != null) 
           vars.put("QUERY_STRING_UNESCAPED", 
                    Utils.decodeURL(query_string, charset));

        execute(config, request, response, vars, cmd, charset);
    }

    protected final static void execute(ServletConfig _config, 
					Request _request, 
                                        Response _response,
					Hashtable _vars, String _cmd, 
                                        String charset)
	   throws IOException, ServletException {
	InputStream is = null;
	OutputStream os = null;
	InputStream es = null;
	try {
      // A blank command is rejected with a localized ServletException before anything is launched.
      _cmd = _cmd.trim();
      if(_cmd.length() == 0) 
         throw new ServletException(iws.local_strings.getLocalString(
              "err.command_was_not_specified"));
      // replace all slashes with file separator char
		 _cmd = _cmd.replace('/', File.separatorChar)
              .replace('\\', File.separatorChar);
	  Vector command = new Vector();
      // The "exec" init parameter is split on whitespace and placed before the script, so "perl
      // -w" gives the command "perl", "-w", script.
      String exec = _config.getInitParameter("exec");
      if(exec != null) {
    	 exec = exec.trim();
         if(exec.length() > 0) {
    	    StringTokenizer st = new StringTokenizer(exec);
    	    while(st.hasMoreTokens()) command.addElement(st.nextToken());
         }
      }
	  command.addElement(_cmd);
      // Arguments are taken only when the query has an '=' with an '&' before it. For "a+b&x=1"
      // the part before the last '&' ahead of '=' is "a+b".
      String qs = _request.getQueryString();
      if(qs != null) {
         int offset = qs.indexOf('=');
         if(offset != -1) {
            String args = qs.substring(0, offset);
            offset = args.lastIndexOf('&');
            if(offset != -1) {
               // each '+'-separated word is one argument, decoded
               StringTokenizer st = new StringTokenizer(qs.substring(0, offset), "+");
               while(st.hasMoreTokens()) command.addElement(Utils.decodeURL(st.nextToken(), charset));
            }
         }
      }
	  // Each table entry becomes "KEY=value" using toString, so the Date in DATE_LOCAL is written
	  // in its default form. Key and value bytes in the request charset are rebuilt as strings
	  // with the platform default charset.
	  String[] envp = new String[_vars.size()];
	  StringBuffer tsb = new StringBuffer();
	  int i = 0;
	  Enumeration e = _vars.keys();
	  while(e.hasMoreElements()) {
              String key = new String(((String)e.nextElement()).getBytes(charset));
              String value = new String(_vars.get(key).toString().getBytes(charset));
              tsb.append(key);
              tsb.append('=');
              tsb.append(value);
              envp[i++] = tsb.toString();
              tsb.setLength(0);
          }	
	  String[] cmdarray = new String[command.size()];
	  command.copyInto(cmdarray);
	  // Because envp is given, the child sees only these variables and not the server's own
	  // environment.
	  Process p = Runtime.getRuntime().exec(cmdarray, envp);
	  is = p.getInputStream();
	  os = p.getOutputStream();
	  es = p.getErrorStream();
	  // The request body is written to the process's standard input before any of its output is
	  // read.
	  processPostData(os, _request.getInputStream(), 
                          _request.getContentLength());
	  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	  InputReader ir = new InputReader(is, buffer);
	  // the error stream is drained and dropped, so it is kept out of the answer
	  InputReader er = new InputReader(es, OutputStream.nullOutputStream());

	  // Both readers run while the process executes, so its output is consumed as it is produced.
	  ir.start();
	  er.start();

	  int rc = -1;
	  try { rc = p.waitFor(); } catch(InterruptedException ex) {}

	  // Waiting for the readers ensures buffer holds the complete output before it is parsed.
	  ir.waitFor();
	  er.waitFor();

	  DataInputStream dis = new DataInputStream(
				    new ByteArrayInputStream(
				        buffer.toByteArray()));
	  String line;
	  // Header lines run up to the first empty line, and lines without ':' are skipped. "Status:
	  // 404 Not Found" sets status 404 with the text "Not Found". A non-numeric status becomes
	  // 500, and any other key becomes a response header.
	  while((line = dis.readLine()) != null) {
	      if(line.length() == 0) break;
	      int offset = line.indexOf(':');
	      if(offset == -1) continue;
	      String key = line.substring(0, offset).trim();
	      String value = line.substring(offset + 1).trim();
	      if(key.equalsIgnoreCase("status")) {
		  offset = value.indexOf(' ');
		  if(offset == -1) {
		      int status;
		      try {
			  status = Integer.parseInt(value);
		      } catch(NumberFormatException ex) {
			  status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		      }
              _response.setStatus(status);
		  } else {
		      String tValue = value.substring(offset + 1);
		      value = value.substring(0, offset);
		      int status;
		      try {
			  status = Integer.parseInt(value);
		      } catch(NumberFormatException ex) {
			  status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		      }
              _response.setStatus(status, tValue);
		  }
	      } else _response.setHeader(key, value);
	  }
	  // Everything after the header block is copied to the client byte for byte.
	  ServletOutputStream sos = _response.getOutputStream();
	  byte[] buf = new byte[Constants.BUF_SIZE];
	  int bytesRead;
	  while(true) {
	      bytesRead = dis.read(buf);
	      if(bytesRead == -1) break;
	      sos.write(buf, 0, bytesRead);
	  }
        } catch(Exception ex) {
       		throw new ServletException(ex.getMessage());
    	} finally {
            // The three streams are closed whatever happened, and close errors are ignored.
            if(is != null) {
                try { is.close(); } catch(Exception ex) {}
            }
            if(os != null) {
                try { os.close(); } catch(Exception ex) {}
            }
            if(es != null) {
                try { es.close(); } catch(Exception ex) {}
            }
        }
    }

    /**
     * Copies at most _length bytes, stopping early at end of stream. A length below 1, such as -1
     * for an unknown length, sends nothing. Each read is capped by bytesLeft, so it never reads
     * past the body.
     */
    private final static void processPostData(OutputStream _os, 
     	    	      ServletInputStream _sis, int _length) 
	   throws IOException {
      if(_length < 1) return;
      int bytesLeft = _length;
	  int bytesRead;
      byte[] buf = new byte[Constants.BUF_SIZE];
      while(true) {
       bytesRead = _sis.read(buf, 0, Math.min(buf.length, bytesLeft));
       if(bytesRead == -1) break;
       _os.write(buf, 0, bytesRead);
       bytesLeft -= bytesRead;
       if(bytesLeft <= 0) break;
      }
      _os.flush();
    }

    /**
     * Starts from iws.envs entries of the form "NAME=value"; entries without '=' or beginning with
     * '=' are skipped. Request headers follow, with '-' turned into '_' and the name uppercased.
     * So "User-Agent" becomes "HTTP_USER_AGENT", while "Content-Type" stays "CONTENT_TYPE" because
     * it is in HEADERS. Later puts replace earlier values with the same key, so server variables
     * win over headers.
     */
    protected final static Hashtable getEnvironmentalVariables(Request request)
	   throws IOException {
      Hashtable ht = new Hashtable();
      int envs_length = iws.envs.length;
      for(int i = 0; i < envs_length; ++i) {
          String env = iws.envs[i];
          int offset = env.indexOf('=');
          if(offset > 0) ht.put(env.substring(0, offset), 
                                env.substring(offset + 1));
      }

      Enumeration e = request.headers.keys();
      while(e.hasMoreElements()) {
          String key = (String)e.nextElement();
          String value = request.getHeader(key);
          key = key.replace('-', '_').toUpperCase();
          if(!headers.containsKey(key) && 
             !key.startsWith("HTTP_") &&
             !key.startsWith("HTTPS_")) key = "HTTP_" + key;
          ht.put(key, value);
      }

      addServerVariable(ht, "AUTH_TYPE", request.auth_type);
      addServerVariable(ht, "AUTH_USER", request.auth_user);
      addServerVariable(ht, "AUTH_PASSWORD", request.auth_password);
      addServerVariable(ht, "HTTPS", request.isSecure()? "on" : "off");
      addServerVariable(ht, "LOCATION", request.location);
      addServerVariable(ht, "INSTANCE_ID", (request.session == null ? 
                                        null : request.session.id));
      addServerVariable(ht, "SERVER_SOFTWARE", request.server_software);
      addServerVariable(ht, "REMOTE_HOST", request.remote_host);
      addServerVariable(ht, "REMOTE_ADDR", request.remote_addr);
      addServerVariable(ht, "SERVER_NAME", request.server_name);
      addServerVariable(ht, "SERVER_PORT", 
                        String.valueOf(request.server_port));
      addServerVariable(ht, "REQUEST_METHOD", request.request_method);
      addServerVariable(ht, "REQUEST_URI", request.request_uri);
      addServerVariable(ht, "QUERY_STRING", request.query_string);
      addServerVariable(ht, "SCRIPT_NAME",
		        Utils.normalizeURI(
			  Utils.concatPaths(request.getContextPath(), 
			  		    request.getServletPath())));
      addServerVariable(ht, "SERVLET_CONTEXT_PATH", request.getContextPath());
      addServerVariable(ht, "SERVER_PROTOCOL", request.server_protocol);
      addServerVariable(ht, "PATH_TRANSLATED", request.getPathTranslated());
      addServerVariable(ht, "LOCAL_ADDR", request.local_addr);
      addServerVariable(ht, "PATH_INFO", request.path_info);
      addServerVariable(ht, "REMOTE_USER", request.getRemoteUser());

      Date dt = new Date();
      ht.put("DATE_LOCAL", dt);
      ht.put("DATE_GMT", dt.toGMTString());
      ht.put("GATEWAY_INTERFACE", "CGI/1.1");
      // ROOT and DOCUMENT_ROOT both hold the canonical path of the root handler for the request's
      // server name.
      IOHandler handler = Utils.getRootHandler(request.getServerName());
      String path = handler.getCanonicalPath();
      ht.put("ROOT", path);
      ht.put("DOCUMENT_ROOT", path);
      ht.put("SERVER_PORT_SECURE", request.isSecure()? "1" : "0");

      return ht;
    }

    /**
     * Null values are skipped because Hashtable.put throws NullPointerException on a null value.
     */
    private final static void addServerVariable(Hashtable ht, String key, 
						String value) {
      if(value == null) return;
      ht.put(key, value);
    }
}
