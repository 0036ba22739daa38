package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import stec.lang.DString;

/**
 * A utilities class.
 */

public final class Utils {

    /**
     * Byte values that encodeURL copies unencoded: ASCII letters, digits, space (written later as
     * '+') and "-_.*". Indexed by byte value 0 to 255.
     */
    static boolean[] raw_chars = new boolean[256];

    static {
        for (int i = 0x61; i <= 0x7a; i++) raw_chars[i] = true; // [a-z]
        for (int i = 0x41; i <= 0x5a; i++) raw_chars[i] = true; // [A-Z]
        for (int i = 0x30; i <= 0x39; i++) raw_chars[i] = true; // [0-9]
        raw_chars[0x20] = true; // space
        raw_chars[0x2d] = true; // '-'
        raw_chars[0x5f] = true; // '_'
        raw_chars[0x2e] = true; // '.'
        raw_chars[0x2a] = true; // '*'
    }

    /**
     * Constructs a URL-encoded equivalent string.
     *
     * @param value the String to convert
     * @return a encoded String
     */
    final static public String encodeURL(String value) {
        if(null==value) {
            return null;
        }
        // Characters in raw_chars are copied and a space becomes '+'. Everything else becomes '%'
        // and lower-case hex digits. Example: "a b&" gives "a+b%26".
        int length = value.length();
        StringBuffer sb = new StringBuffer(length);
        for(int i=0; i < length; i++) {
            int chr = (int)value.charAt(i)&0xff;
            if(chr <= 256) {
                if(raw_chars[chr]) {
                    if(chr==0x20) chr = '+'; // fast space handling
                    sb.append((char)chr);
                }else{
                    sb.append('%');
                    if(chr < 0x10) sb.append('0'); // always two hex digits
                    sb.append(Integer.toHexString((char)chr));
                }
            }else{
                sb.append('%');
                sb.append(Integer.toHexString((char)chr));
            }
        }
        return(sb.toString());
    }

    /**
     * Returns a URL-decoded String.
     *
     * @param value the String to convert
     * @return a decoded String
     */
    final static public String decodeURL(String value) throws IllegalArgumentException {
        if(null==value) {
            return null;
        }
        // '+' becomes a space, and each "%XX" becomes one char with a value from 0 to 255.
        // Multi-byte sequences are not combined, so "%C3%A9" yields two chars. A bad hex pair
        // throws IllegalArgumentException. Runs without escapes are copied as whole substrings.
        int length = value.length();
        StringBuffer result = new StringBuffer();
        for(int offset=0; offset < length; ) {
            int tOffset = offset;
            for(; tOffset < length; tOffset++) {
                char chr = value.charAt(tOffset);
                if(chr=='+'||chr=='%') break;
            }
            if(tOffset > offset) {
                result.append(value.substring(offset, tOffset));
                offset = tOffset;
            }
            if(offset >= length) break;
            char chr = value.charAt(offset);
            if(chr=='+') {
                result.append(' '); // fast space handling
                ++offset;
            }else if(chr=='%') {
                if(offset+3 > length) throw new IllegalArgumentException(iws.local_strings.getLocalString("err.invalid_hex_value", value.substring(offset+1)));
                try {
                    result.append((char)Integer.parseInt(value.substring(offset+1, offset+3), 16));
                    offset += 3;
                }catch(NumberFormatException ex) {
                    throw new IllegalArgumentException(iws.local_strings.getLocalString("err.invalid_hex_value", value.substring(offset+1, offset+3)));
                }
            }
        }
        return(result.toString());
    }

    /**
     * Constructs a URL-encoded equivalent string using a character encoding.
     *
     * @param value the String to convert
     * @param charset a character encoding
     * @return a encoded String
     */
    final static public String encodeURL(String value, String charset) throws IllegalArgumentException {
        if(null==value) {
            return null;
        }
        // The string is first turned into bytes in the given charset, and each byte that is not
        // raw becomes its own escape. Example in UTF-8: "é" gives "%c3%a9". An unknown charset
        // becomes IllegalArgumentException.
        byte[] bytes;
        try {
            bytes = value.getBytes(charset);
        }catch(UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        int length = bytes.length;
        ByteArrayOutputStream os = new ByteArrayOutputStream(length);
        for(int i=0; i < length; i++) {
            int chr = (int)bytes[i]&0xff;
            if(chr <= 256) {
                if(raw_chars[chr]) {
                    if(chr==0x20) chr = '+'; // fast space handling
                    os.write((char)chr);
                }else{
                    os.write('%');
                    if(chr < 0x10) os.write('0'); // always two hex digits
                    try {
                        os.write(Integer.toHexString((char)chr).getBytes());
                    }catch(IOException ex) {
                        throw new IllegalArgumentException(ex.getMessage());
                    }
                }
            }else{
                os.write('%');
                try {
                    os.write(Integer.toHexString((char)chr).getBytes());
                }catch(IOException ex) {
                    throw new IllegalArgumentException(ex.getMessage());
                }
            }
        }
        try {
            return new String(os.toByteArray(), charset);
        }catch(UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Returns a URL-decoded String using a character encoding.
     *
     * @param value the String to convert
     * @param charset a character encoding
     * @return a decoded String
     */
    final static public String decodeURL(String value, String charset) throws IllegalArgumentException {
        if(null==value) {
            return null;
        }
        // Escapes and plain chars are collected as bytes and decoded with the charset only at the
        // end. That way multi-byte escapes such as "%C3%A9" in UTF-8 join into one char. A null
        // charset uses the platform default, and an unknown one throws IllegalArgumentException.
        int length = value.length();
        ByteArrayOutputStream os = new ByteArrayOutputStream(length);
        for(int offset=0; offset < length; ) {
            int chr = value.charAt(offset);
            if(chr=='+') {
                os.write(' '); // fast space handling
                ++offset;
            }else if(chr=='%') {
                if(offset+3 > length) throw new IllegalArgumentException(iws.local_strings.getLocalString("err.invalid_hex_value", value.substring(offset+1)));
                String tvalue = value.substring(offset+1, offset+3);
                try {
                    os.write((byte)Integer.parseInt(tvalue, 16));
                    offset += 3;
                }catch(NumberFormatException ex) {
                    throw new IllegalArgumentException(iws.local_strings.getLocalString("err.invalid_hex_value", tvalue));
                }
            }else{
                os.write((byte)chr);
                ++offset;
            }
        }
        if(null==charset) {
            return os.toString();
        }else{
            try {
                return new String(os.toByteArray(), charset);
            }catch(UnsupportedEncodingException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }
        }
    }

    /**
     * Parses a cookie header value.
     *
     * @param header an HTTP cookie header value
     * @return an array of cookies extracted
     */
    final static public Cookie[] parseCookieHeader(String header) {
        if(null==header) {
            return(new Cookie[0]);
        }
        // Pairs are split on "; " exactly, and each pair at its first '='. A value may therefore
        // contain '='. A pair without '=' gets an empty value. A null header gives an empty array.
        int count = DString.dcount(header, "; ");
        Cookie[] cookies = new Cookie[count];
        for(int i=0; i < count; i++) {
            String cookie = DString.extract(header, "; ", i);
            String key, value;
            int offset = cookie.indexOf('=');
            if(offset==-1) {
                key = cookie;
                value = "";
            }else{
                key = cookie.substring(0, offset);
                value = cookie.substring(offset+1);
            }
            cookies[i] = new Cookie(key, value);
        }
        return(cookies);
    }

    // RFC 2616 separators
    final private static String separators = "()<>@,;:\\\"/[]?={} \t";

    final private static boolean isToken(String value) {
        int length = value.length();
        for(int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // Control characters, non-ASCII characters and the separators above cannot appear in a
            // bare token. The empty string counts as a token.
            if(c < 0x20 || c >= 0x7f || separators.indexOf(c) != -1) return(false);
        }
        return(true);
    }

    final static private void encodeCookieData(int version, StringBuffer sb, String value) {
        // Version 0 values are always written bare. Version 1 values are quoted only when they are
        // not tokens.
        if(0==version||isToken(value)) {
            sb.append(value);
        }else{
            sb.append('"');
            sb.append(value);
            sb.append('"');
        }
    }

    /**
     * Returns a cookie attribute string.
     *
     * @param cookie a <code>Cookie</code> instance
     * @return an attribute String
     */
    final static public String encodeCookie(Cookie cookie) {
        int version = cookie.getVersion();
        StringBuffer sb = new StringBuffer(cookie.getName());
        sb.append('=');
        encodeCookieData(version, sb, cookie.getValue());
        if(1==version) {
            sb.append(";Version=1");
            if(null!=cookie.getComment()) { // optional field
                sb.append(";Comment=");
                encodeCookieData(version, sb, cookie.getComment());
            }
        }
        if(null!=cookie.getDomain()) { // optional field
            sb.append(";Domain=");
            encodeCookieData(version, sb, cookie.getDomain());
        }
        int maxAge = cookie.getMaxAge();
        // Version 0 has no Max-Age, so a non-negative age becomes an Expires date. A negative age
        // writes nothing, which leaves a session cookie.
        if(0==version) {
            // version 0 - expires
            if(0<=maxAge) {
                sb.append(";Expires=");
                if(0==maxAge) {
                    // Max age 0 means delete. The expiry is set 10 seconds after the epoch, a date
                    // long past, so the client drops the cookie.
                    Date dt = new Date(10000);
                    // A new formatter is made per call, because SimpleDateFormat keeps state and
                    // is not thread-safe.
                    SimpleDateFormat cookieDate = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
                    cookieDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                    sb.append(cookieDate.format(dt));
                }else{
                    Date dt = new Date(System.currentTimeMillis()+((long)Constants.SECOND*maxAge));
                    SimpleDateFormat cookieDate = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
                    cookieDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                    sb.append(cookieDate.format(dt));
                }
            }
        }else{
            // Version 1 sends a negative age as Discard and any other age, 0 included, as Max-Age.
            if(0>maxAge) {
                sb.append(";Discard"); // non-persistent cookie
            }else{
                sb.append(";Max-Age=");
                sb.append(maxAge);
            }
        }
        if(null!=cookie.getPath()) { // optional field
            sb.append(";Path=");
            encodeCookieData(version, sb, cookie.getPath());
        }
        if(true==cookie.getSecure()) { // optional field
            sb.append(";Secure");
        }
        // HttpOnly follows the server-wide setting, not the cookie, so it is added to every cookie
        // encoded here.
        if(true==iws.bSession_http_only) { // optional field
            sb.append(";HttpOnly");
        }
        return(sb.toString());
    }

    /**
     * Returns a matching cookie.
     *
     * @param cookies an array of cookies
     * @param id the cookie id to match
     * @return a matching cookie
     */
    final static public Cookie extractCookie(Cookie[] cookies, String id) {
        if(null!=cookies) {
            int length = cookies.length;
            for(int i = 0; i < length; i++) {
                Cookie cookie = cookies[i];
                // Names match here without regard to case, unlike the Vector overload. id must not
                // be null.
                if(id.equalsIgnoreCase(cookie.getName())) {
                    return(cookie);
                }
            }
        }
        return(null);
    }

    /**
     * Return a matching cookie from a set of cookies.
     *
     * @param cookies a set of cookies
     * @param id the cookie id to match
     * @return a matching cookie
     */
    final static public Cookie extractCookie(Vector cookies, String id) {
        if(null!=cookies) {
            int count = cookies.size();
            for(int i = 0; i < count; i++) {
                Cookie cookie = (Cookie)cookies.elementAt(i);
                // Names must match exactly here, unlike the array overload.
                if(id.equals(cookie.getName())) {
                    return(cookie);
                }
            }
        }
        return(null);
    }

    /**
     * Returns the character encoding associated with the MIME types application/x-www-form-urlencoded or multipart/form-data.
     *
     * @param contentType the entity content type
     * @param defaultValue a default value
     * @return an enctype String
     */
    final static public String parseCharacterEncoding(String contentType, String defaultValue) {
        if(null==contentType) {
            return(defaultValue);
        }
        // MIME type separated by commas with attributes separated by ; followed by value attributes *LWS separated names
        int soffset = contentType.indexOf("charset=");
        if(soffset==-1) {
            return(defaultValue);
        }
        // 8 is the length of "charset=", and only that lower-case spelling is found. Example:
        // "text/html; charset=UTF-8; x=y" gives "UTF-8". Only a value at the end of the string is
        // trimmed.
        soffset += 8;
        int eoffset = contentType.indexOf(';', soffset);
        if(eoffset==-1) {
            return(contentType.substring(soffset).trim());
        }else{
            return(contentType.substring(soffset, eoffset));
        }
    }


    /**
     * Gets the arguments (path + query string). It emulates:
     *
     * <code>
     * $_SERVER['argv'] or $_ENV['argv']
     * </code>
     *
     * @param _request an HTTP request
     * @return a derived environment variable
     */
    final static public String getArgs(HttpServletRequest _request) throws IOException {
        // select path from query_string && script_name
        String script_name = concatURIs(((Request)_request).handler.servlet_context.uri, _request.getServletPath());
        // The script name is mapped to a file system path the same way a request for it would be.
        String path = translatePath(_request.getServerName(), script_name);
        String qs = _request.getQueryString();
        if(null==qs) {
            return(path);
        }
        // Query text before the last '&' ahead of the first '=' counts as arguments; the rest is
        // form data (see getParameters). Example: path "/p" with "x&y=1" gives "/p+x", with "a+b"
        // gives "/p+a+b", and with "y=1" gives "/p".
        int offset = qs.indexOf('=');
        if(offset==-1) {
            // invalid query_string => cast as arg separated with plus (+) signs (aka WWW-Form-URLEncoding)
            StringBuffer sb = new StringBuffer(path);
            sb.append('+');
            sb.append(qs);
            return(sb.toString());
        }
        String args = qs.substring(0, offset);
        offset = args.lastIndexOf('&');
        if(offset==-1) {
            return(path);
        }
        StringBuffer sb = new StringBuffer(path);
        sb.append('+');
        sb.append(qs.substring(0, offset));
        return(sb.toString());
    }

    /**
     * Returns the parameters (query string). It emulates:
     *
     * <code>
     * $_SERVER['argv'] or $_ENV['argv']
     * </code>
     *
     * @param _request an HTTP request
     * @return a derived environment variable
     */
    final static public String getParameters(HttpServletRequest _request) {
        // select http_form_data from query_string
        String qs = _request.getQueryString();
        if(null==qs) {
            return(null);
        }
        // Example: "x&y=1&z=2" gives "y=1&z=2". "y=1" comes back whole. "abc" gives null, because
        // it holds no values.
        int offset = qs.indexOf('=');
        if(offset==-1) {
            return(null); // no values
        }
        String value = qs.substring(0, offset);
        offset = value.lastIndexOf('&');
        if(offset==-1) {
            // Caveat: no regular query string => cast as args only
            return(qs);
        }
        return(qs.substring(offset+1));
    }

    /**
     * Returns a normalized URI.
     *
     * @param _uri a URI
     * @return a normalized URI
     */
    public static final String normalizeURI(String _uri) {
        // Backslashes count as separators too. "." and ".." segments are resolved, and a trailing
        // separator is kept. Example: "a/./b/../c/" becomes "a/c/". "/x/../../y" becomes "/y",
        // because ".." on an empty result has nothing to drop. Empty input returns "/".
        StringBuffer uri = new StringBuffer();
        if(_uri.length()==0) {
            return("/");
        }
        StringTokenizer st = new StringTokenizer(_uri, "/\\");
        // Only the first segment of a relative URI goes in without a leading '/'. If that segment
        // is "..", nothing is appended, and every later segment gets a leading '/'.
        if(_uri.charAt(0)!='/'&&_uri.charAt(0)!='\\'&&st.hasMoreTokens()) { // Relative URI
            String token = st.nextToken();
            // ".." must be tested before isCurrentDir, which also answers true for "..".
            if(true==token.equals("..")) {
                // parent directory: drop the last segment
                String turi = uri.toString();
                int offset = turi.lastIndexOf('/');
                if(offset==-1) offset = 0; // invalid (defaults to root)
                uri.setLength(offset);
            }else if(false==isCurrentDir(token)) { // On token non '.' directory
                uri.append(token);
            }
        }
        while(true==st.hasMoreTokens()) {
            String token = st.nextToken();
            if(true==token.equals("..")) {
                // parent directory: drop the last segment
                String turi = uri.toString();
                int offset = turi.lastIndexOf('/');
                if(offset==-1) offset = 0; // invalid (defaults to root)
                uri.setLength(offset);
            }else if(false==isCurrentDir(token)) { // On token non '.' directory
                uri.append('/');
                uri.append(token);
            }
        }
        char chr = _uri.charAt(_uri.length()-1);
        if(chr=='/' || chr=='\\') {
            uri.append('/'); // On trailing slash
        }
        if(uri.length()==0) {
            return("/");
        }
        return(uri.toString());
    }

    /**
     * Returns a canonical path using the filesystem separator.
     *
     * @param _path a path descriptor
     * @return a canonical path
     */
    public static final String normalizePath(String _path) throws IOException {
        // Resolves segments the same way as normalizeURI, but joins them with File.separatorChar.
        // On Windows the drive is held in result apart from the path, so ".." can never remove it.
        // An empty result becomes a single separator.
        StringBuffer result = new StringBuffer();
        String path;
        if(File.separatorChar=='\\') {
            result.append(parseDrive(_path));
            path = parsePath(_path);
        }else{
            path = _path;
        }
        StringBuffer sb = new StringBuffer();
        if(0 < path.length()) {
            StringTokenizer st = new StringTokenizer(path, "/\\");
            if(path.charAt(0)!='/'&&path.charAt(0)!='\\'&&st.hasMoreTokens()) { // Relative path
                String token = st.nextToken();
                if(true==token.equals("..")) {
                    // parent directory: drop the last segment
                    String tpath = sb.toString();
                    int offset = tpath.lastIndexOf(File.separatorChar);
                    if(offset==-1) offset = 0; // invalid (defaults to root)
                    sb.setLength(offset);
                }else if(false==isCurrentDir(token)) { // On token non '.' directory
                    sb.append(token);
                }
            }
            while(true==st.hasMoreTokens()) {
                String token = st.nextToken();
                if(true==token.equals("..")) {
                    // parent directory: drop the last segment
                    String tpath = sb.toString();
                    int offset = tpath.lastIndexOf(File.separatorChar);
                    if(offset == -1) offset = 0; // invalid (defaults to root)
                    sb.setLength(offset);
                }else if(false==isCurrentDir(token)) { // On token non '.' directory
                    sb.append(File.separatorChar);
                    sb.append(token);
                }
            }
        }
        if(sb.length() == 0) {
            result.append(File.separatorChar);
        }else{
            result.append(sb.toString());
        }
        return(result.toString());
    }

    /**
     * Returns a root pathname.
     *
     * @param server_name a server_name (usually from Host or local name)
     * @param _path the path to translate
     * @return a file system path
     */
    final static public String translatePath(String server_name, String _path) throws IOException {
        IOHandler handler = null;
        // Normalizing first means aliases are matched against a URI with no "." or ".." segments,
        // and ".." cannot climb above the web root.
        String path = Utils.normalizeURI(_path); // URI is always relative from WEBHOME (/) directory
        String tpath = translateAliases(server_name, path);
        if(tpath != null) {
            // An alias that yields an absolute path is served from there directly. A relative
            // result is still resolved under the host's root handler.
            if(isAbsolute(tpath)) {
                tpath = normalizeURI(tpath);
                return(Utils.getCanonicalPath(tpath)); // On previously replaced path as an absolute file handling
            }
            path = tpath;
        }
        handler = IOManager.getHandler(getRootHandler(server_name), path);
        return(handler.getCanonicalPath());
    }

    /**
     * Concat paths.
     *
     * @param base a base path
     * @param ext an extended path
     * @return a concatanation of paths as base/ext
     */
    final static public String concatPaths(String base, String ext) {
        return(concat(base, ext, File.separatorChar));
    }

    /**
     * Concat URIs.
     *
     * @param base a base URI
     * @param ext an extended URI
     * @return a concatanation of URIs as base/ext
     */
    final static public String concatURIs(String base, String ext) {
        return(concat(base, ext, '/'));
    }

    /**
     * Concat pathes or URIs (aka resource locations).
     * Returns a normalized set of URI in the form:
     *
     * <code>
     *    Ex: '/abc/def' + '/ghi/jkl' = '/abc/def/ghi/jkl'
     *     Ex: '/abc/def/' + '/ghi/jkl' = '/abc/def/ghi/jkl'
     *     Ex: '/abc/def' + 'ghi/jkl' = '/abc/def/ghi/jkl'
     *     Ex: '/abc/' + '/ghi/jkl' = '/abc/ghi/jkl'
     *     Ex: '\abc' + '/ghi/jkl' = '\abc/ghi/jkl'
     *     Ex: '\abc\' + '/ghi/jkl' = '\abc\ghi/jkl'
     * </code>
     *
     * @param dir a base URI or path
     * @param path an extended URI or path
     * @param delimiter the separator inserted between both parts
     * @return a concat URI or path
     */
    final static private String concat(String dir, String path, char delimiter) {
        // An empty side returns the other unchanged. The delimiter is added only when dir does not
        // end with a separator and path does not start with one. When both have one, the one on
        // path is dropped. Either '/' or '\\' counts as a separator.
        if(0==dir.length()) {
            return(path);
        }
        if(0==path.length()) {
            return(dir);
        }

        // Concat directory and file
        StringBuffer sb = new StringBuffer(dir);
        char chr = path.charAt(0);
        if(false==dir.endsWith("/")&&false==dir.endsWith("\\")) { // non-directory
            if(chr=='/'||chr=='\\') {
                sb.append(path);
            }else{
                sb.append(delimiter);
                sb.append(path);
            }
        }else{
            if(chr=='/'||chr=='\\') {
                sb.append(path.substring(1));
            }else{
                sb.append(path);
            }
        }
        return(sb.toString());
    }

    /**
     * Returns the virtual hosting handler associated with a particular server name.
     *
     * @param server_name a virtual host name
     * @return a root IOHandler
     */
    final static public IOHandler getRootHandler(String server_name) throws IOException {
        // Lookup order is the lower-cased host name, then "*", then "./wwwroot". A relative
        // directory resolves under the server base directory.
        Object obj = iws.hosts.get(server_name.toLowerCase()); // check exact match (forcebly lower-case)
        if(null==obj) {
            obj = iws.hosts.get("*"); // check default (always lower-case)
            if(null==obj) {
                obj = "./wwwroot";
            }
        }
        String server_basedir = (String)obj;
        IOHandler handler;
        if(true==isAbsolute(server_basedir)) {
            handler = IOManager.getHandler(server_basedir);
        }else{
            handler = IOManager.getHandler(iws.basedir, server_basedir);
        }
        return(handler);
    }

    /**
     * Trasnlates an aliased request path into an absolute path, if it was an alias.
     *
     * @param server_name a server name
     * @param _uri a normalized URI
     * @return a canonical path
     */
    final static protected String translateAliases(String server_name, String _uri) throws IOException
    {
        // Looks up the URI, then ever shorter prefixes of it. For "/a/b" the keys tried are
        // "/a/b", "/a/", "/a", "/" and "". After those the method returns null.
        String uri = _uri;
        for(;;) {
            Object obj = iws.aliases.get(uri);
            if(null!=obj) {
                String value = (String)obj;
                // Only values starting with "file:" count as matches. Any other value is passed
                // over, and the search goes on with the next shorter prefix.
                if(true==value.startsWith("file:")) { // On previously replaced path as an absolute file handling
                    value = value.substring("file:".length());
                    // "$wwwroot" becomes the host's root directory and "$basedir" the server base
                    // directory. The part of the request URI past the matched prefix is then
                    // appended. Example: alias "/docs/" = "file:/srv/d" and URI "/docs/x.html"
                    // give "/srv/d" joined to "x.html" with the file separator.
                    value = DString.change(value, "$wwwroot", Utils.getRootHandler(server_name).getCanonicalPath());
                    value = DString.change(value, "$basedir", iws.getBaseDirectory());
                    value = Utils.getAbsolutePath(value);
                    return(Utils.concatPaths(value, _uri.substring(uri.length())));
                }
            }
            if(uri.endsWith("/")) {
                uri = uri.substring(0, uri.length()-1);
            }else{
                int offset = uri.lastIndexOf('/');
                if(offset==-1) return(null);
                uri = uri.substring(0, offset+1);
            }
        }
    }

    /**
     * Returns a date expressed as a long value.
     *
     * @return a long expected date.
     */
    final static protected long parseDate(String dt) {
        // RFC 1123
        SimpleDateFormat dtFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // Tries the three HTTP date formats in turn, and any parse failure just moves on to the
        // next one. Returns -1 when none fits. Each formatter is built anew because
        // SimpleDateFormat is not thread-safe.
        try {
            Date date = dtFmt.parse(dt);
            return(date.getTime());
        }catch(Exception ex) {
        }

        // RFC 850
        dtFmt = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
        try {
            Date date = dtFmt.parse(dt);
            return(date.getTime());
        }catch(Exception ex) {
        }

        // ANSI C
        dtFmt = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US);
        try {
            Date date = dtFmt.parse(dt);
            return(date.getTime());
        }catch(Exception ex) {
        }

        return(-1);
    }

    /**
     * Reads a single line and return the number of bytes read (including
     * any CR/LF character).
     *
     * @param is an input stream
     * @param buffer a byte buffer
     * @param sOffset a buffer offset
     * @param length a data length
     * @return number of bytes read
     */
    final static public int readLine(InputStream is, byte[] buffer, int sOffset, int length) throws IOException {
        // Reads one byte at a time, so no byte past the LF is taken from the stream. The count
        // includes the LF. At most length bytes are read, and never past the end of buffer.
        // Returns 0 for a non-positive length, and -1 when the stream ends before any byte.
        if(length<=0) {
            return(0);
        }
        int eOffset = sOffset+length;
        if(eOffset>buffer.length) {
            eOffset = buffer.length;
        }
        int count = 0;
        for(int offset=sOffset; offset < eOffset; offset++) {
            int byt = is.read();
            if(byt==-1) break;
            ++count;
            buffer[offset] = (byte)byt;
            if(byt==0x0a) break;
        }
        if(count > 0) {
            return(count);
        }else{
            return(-1);
        }
    }

    /**
     * Reads an item from a reader.
     *
     * @param reader a reader
     * @return a String
     */
    final static public String getItem(Reader reader) throws IOException {
        // Reads until end of stream. The reader is not closed here.
        char[] buffer = new char[8192];
        StringBuffer sb = new StringBuffer();
        for(int chars_read; (chars_read  = reader.read(buffer)) != -1; ) {
            sb.append(buffer, 0, chars_read);
        }
        return(sb.toString());
    }

    /**
     * Reads an item from an input stream using a default encoding.
     *
     * @param is an InputStream
     * @return an object
     */
    final static public String getItem(InputStream is) throws IOException {
        // default_charset takes precedence over file_encoding. Closing the reader also closes is.
        String charset = iws.default_charset;
        if(null==charset) {
            charset = iws.file_encoding;
        }
        InputStreamReader reader = new InputStreamReader(is, charset);
        try {
            return(getItem(reader));
        }finally {
            reader.close();
        }
    }

    /**
     * Returns an item from a file.
     *
     * @param fh a file
     * @return a String
     */
    final static public String getItem(File fh) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(fh));
        try {
            return(getItem(is));
        }finally {
            is.close();
        }
    }

    /**
     * Returns an item from an IO handler.
     *
     * @param handler an IO handler
     * @return a String
     */
    final static public String getItem(IOHandler handler) throws IOException {
        BufferedInputStream is = new BufferedInputStream(handler.getInputStream());
        try {
            return(getItem(is));
        }finally {
            is.close();
        }
    }

    /**
     * Returns an item from a filename relative to the base directory.
     *
     * @param filename a file name
     * @return a String
     */
    final static public String getItem(String filename) throws IOException {
        // Relative names resolve under the base directory.
        filename = Utils.getAbsolutePath(iws.basedir, filename);
        return(getItem(IOManager.getHandler(filename)));
    }

    /**
     * Returns a template.
     *
     * @param filename a file name
     * @return a String
     */
    final static public String getTemplate(String filename) throws IOException {
        // Relative names resolve under the templates directory.
        filename = Utils.getAbsolutePath(iws.templatesdir, filename);
        return(getItem(IOManager.getHandler(filename)));
    }

    /**
     * Returns a config hash table.
     *
     * @param filename a file name
     * @return a hashtable
     */
    final static public Hashtable getConfig(String filename) throws IOException {
        return(getConfig(filename, false));
    }

    /**
     * Returns a config hash table.
     *
     * @param filename a file name
     * @param admin a boolean to indicate if it is admin mode
     * @return a hashtable
     */
    final static public Hashtable getConfig(String filename, boolean admin) throws IOException {

        // Relative names resolve under the config directory, and a missing file raises
        // FileNotFoundException. Blank lines and lines starting with '#' are skipped. A line
        // without '=' maps its key to "".
        filename = Utils.getAbsolutePath(iws.configdir, filename);
        IOHandler handler = IOManager.getHandler(filename);
        if(false==handler.exists()) throw new FileNotFoundException(iws.local_strings.getLocalString("err.file_was_not_found", filename));
        BufferedReader reader = new BufferedReader(new InputStreamReader(handler.getInputStream(), iws.file_encoding));
        try {

            Hashtable ht = new Hashtable();
            String line;
            while(null!=(line = reader.readLine())) {
                line = line.trim();
                if(0<line.length() && line.charAt(0)!='#') {
                    // In these two files a literal backslash followed by 'n' stands for a line
                    // break.
                    if(true==filename.endsWith("./messages.ini")||filename.endsWith("./templates.ini")) { // unescape newline sequences
                        line = DString.replace(line, "\\n", "\n");
                    }
                    String key, value;
                    int offset = line.indexOf('=');
                    if(offset==-1) {
                        key = line;
                        value = "";
                    }else{
                        key = line.substring(0, offset).trim();
                        value = line.substring(offset+1).trim();
                    }
                    // Alias and resource keys use only '/', so they match normalized URIs. For
                    // hosts and MIME types, unless admin is set, a lower-cased key is stored to
                    // match the lower-case lookup in getRootHandler.
                    if(true==filename.endsWith("./aliases.ini")||filename.endsWith("./resources.ini")) {
                        ht.put(key.replace('\\', '/'), value);
                    }else if(false==filename.endsWith("./hosts.ini")&&false==filename.endsWith("./mimetypes.ini")||true==admin) {
                        ht.put(key, value);
                    }else{
                        ht.put(key.toLowerCase(), value);
                    }
                    ht.put(key, value);
                }
            }

            return(ht);

        }finally {
            reader.close();
        }
    }

    /**
     * Loads the environment variables from the file named by the "env" system property.
     *
     * @return an array of environment variables
     */
    protected static final String[] loadEnv() throws Exception {
        // Only lines with a non-empty name before '=' are kept, as "name=value". With no "env"
        // property or no such file, the result is an empty array.
        String filename = System.getProperty("env");
        if(null==filename) {
            return(new String[0]);
        }
        IOHandler handler = IOManager.getHandler(filename);
        if(false==handler.exists()) return(new String[0]);
        BufferedReader br = new BufferedReader(new InputStreamReader(handler.getInputStream()));
        try {
            Vector env = new Vector();
            String line;
            while(null!=(line = br.readLine())) {
                int offset = line.indexOf('=');
                if(offset>0) {
                    env.addElement(line);
                }
            }
            String[] envs = new String[env.size()];
            env.copyInto(envs);
            return(envs);
        }finally {
            br.close();
        }
    }

    /**
     * Decodes form data passed as an InputStream.
     *
     * @param is an InputStream
     * @param content_length the length of the InputStream
     * @return a <code>Hashtable</code> of parameters
     * @exception IllegalArgumentException on errors
     */
    static public Hashtable decodeParameters(InputStream is, int content_length) {
        return(decodeParameters(is, content_length, null));
    }

    /**
     * Decodes form data passed as an InputStream.
     *
     * @param is an InputStream
     * @param content_length the length of the InputStream
     * @param charset a character encoding
     * @return a <code>Hashtable</code> of parameters
     * @exception IllegalArgumentException on errors
     */
    static public Hashtable decodeParameters(InputStream is, int content_length, String charset) {
        if(null!=is&&content_length>0) {
            // Reads exactly content_length bytes in chunks of at most BUF_SIZE. A read that returns no
            // bytes before that point, or any IOException, throws IllegalArgumentException.
            int chunk_length = Math.min(content_length, Constants.BUF_SIZE);
            byte[] buffer = new byte[chunk_length];
            ByteArrayOutputStream os = new ByteArrayOutputStream(chunk_length);
            try {
                int total_bytes_read = 0;
                do {
                    int bytes_read = is.read(buffer, 0, Math.min(chunk_length, content_length-total_bytes_read));
                    if(bytes_read <= 0) {
                        throw new IllegalArgumentException(iws.local_strings.getLocalString("err.short_read"));
                    }
                    os.write(buffer, 0, bytes_read);
                    total_bytes_read += bytes_read;
                }while(total_bytes_read < content_length);
            }catch(IOException ex) {
                throw new IllegalArgumentException(ex.getMessage());
            }
            // The body is turned into a String with the platform default charset before percent
            // decoding.
            return(decodeParameters(os.toString(), charset));
        }else{
            return(new Hashtable());
        }
    }

    /**
     * Decodes form data passed as a String.
     *
     * @param _parameters an query string
     * @return a <code>Hashtable</code> of parameters
     * @exception IllegalArgumentException on errors
     */
    final static public Hashtable decodeParameters(String _parameters) {
        return(decodeParameters(_parameters, null));
    }

    /**
     * Decodes form data passed as a String.
     *
     * @param _parameters an query string
     * @param charset a character encoding
     * @return a <code>Hashtable</code> of parameters
     * @exception IllegalArgumentException on errors
     */
    final static public Hashtable decodeParameters(String _parameters, String charset) {
        Hashtable ht = new Hashtable();
        if(null!=_parameters) {
            int count = DString.dcount(_parameters, '&');
            for(int i=0; i < count; i++) {
                String value = DString.extract(_parameters, '&', i);
                // Pairs without '=' are ignored. Repeated names collect their values in order, so
                // "a=1&a=2&b" gives a mapped to ["1","2"].
                int offset = value.indexOf('=');
                if(offset != -1) {
                    String key = decodeURL(value.substring(0, offset), charset);
                    value = decodeURL(value.substring(offset+1), charset);
                    String[] avalue;
                    Object obj = ht.get(key);
                    if(null==obj) {
                        avalue = new String[1];
                        avalue[0] = value;
                    }else{
                        String[] tarray = (String[])obj;
                        avalue = new String[tarray.length+1];
                        System.arraycopy(tarray, 0, avalue, 0, tarray.length);
                        avalue[tarray.length] = value;
                    }
                    ht.put(key, avalue);
                }
            }
        }
        return(ht);
    }

    /**
     * Decodes form data passed as a String but does not decode the parameters.
     *
     * @param _parameters an query string
     * @return a <code>Hashtable</code> of parameters
     * @exception IllegalArgumentException on errors
     */
    final static public Hashtable parseParameters(String _parameters) {
        Hashtable ht = new Hashtable();
        if(null!=_parameters) {
            int count = DString.dcount(_parameters, '&');
            for(int i=0; i < count; i++) {
                String value = DString.extract(_parameters, '&', i);
                // Works like decodeParameters, but names and values stay encoded.
                int offset = value.indexOf('=');
                if(offset != -1) {
                    String key = value.substring(0, offset);
                    value = value.substring(offset+1);
                    String[] avalue;
                    Object obj = ht.get(key);
                    if(null==obj) {
                        avalue = new String[1];
                        avalue[0] = value;
                    }else{
                        String[] tarray = (String[])obj;
                        avalue = new String[tarray.length+1];
                        System.arraycopy(tarray, 0, avalue, 0, tarray.length);
                        avalue[tarray.length] = value;
                    }
                    ht.put(key, avalue);
                }
            }
        }
        return(ht);
    }


    /**
     * Returns the parameter value from parameter name.
     *
     * @param _parameters parameter document
     * @param paramName parameter name
     * @return parameter value
     */

    final static public String getParameter(String _parameters, String paramName) {
        String ret = null;

        // Only the first value of a repeated name is returned, and any failure gives null.
        try{
            if(null!=_parameters) {
                Hashtable ht = parseParameters(_parameters);
                if(null!=ht) {
                    Object obj = ht.get(paramName);
                    if(null!=obj) {
                        String[] arr = (String[])obj;
                        if(null!=arr) {
                            ret = arr[0];
                        }
                    }
                    ht.clear();
                    ht = null;
                }
            }
        }catch(Exception e){}

        return ret;
    }

    /**
     * Encodes a Hashtable as a String.
     *
     * @param _ht a Hashtable
     * @return a query string
     */
    final static public String encodeParameters(Hashtable _ht) {
        StringBuffer sb = new StringBuffer();
        for(Enumeration e = _ht.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            // Each value must be a String, not the String[] the decode methods store. Nothing is
            // escaped, and pair order follows the table's enumeration.
            String value = (String)_ht.get(key);
            sb.append(key);
            sb.append('=');
            sb.append(value);
            sb.append('&');
        }
        if(sb.length() > 0) {
            sb.setLength(sb.length()-1);
        }
        return(sb.toString());
    }

    /*
     * Returns whether a path is an absolute path.
     *
     * @param path a path handler
     * @return <code>true</code> if this pathname is absolute
     */
    final static public boolean isAbsolute(String path) {
	if(path.length()==0) return(false);
        if(path.charAt(0)=='/'||path.charAt(0)=='\\') return(true);
        // On Windows a drive followed by a separator, as in "C:\x", is absolute; "C:x" is not.
        if(File.separatorChar=='\\') {
            int offset = path.indexOf(':');
            if(offset!=-1) {
                char chr = path.charAt(offset+1);
                if(chr=='/'||chr=='\\') return(true);
            }
        }
        return(false);
    }

    /**
     * Returns a canonical path using the filesystem separator.
     *
     * @param _path a path handler
     * @return a canonical path
     */
    final static public String getCanonicalPath(String _path) throws IOException {
        String path;
        if(true==isAbsolute(_path)) { // On absolute path
            path = _path;
        }else{ // On relative path
            // resolve against the current directory of the drive
            String drive = parseDrive(_path);
            path = parsePath(_path);
            File file = new File(drive);
            String cwd = file.getCanonicalPath();
            path = Utils.concatPaths(cwd, path);
        }
        if(File.separatorChar=='\\') {
            int offset = path.indexOf(':');
            if(offset!=-1) {
                // Drive letters are upper-cased so the same path always yields the same string.
                path = path.substring(0, offset).toUpperCase()+path.substring(offset);
            }
        }
        return(normalizePath(path));
    }

    /**
     * Returns a given drive name.
     *
     * @param path a path
     * @return a drive name
     */
    final static protected String parseDrive(String path) throws IOException {
        // Returns the drive with its colon, for example "D:" for "D:\x". Without a drive it falls
        // back to parseDrive(). On other systems the result is always "".
        if(File.separatorChar=='\\') { // Windows
            if(0==path.length()) {
                return(parseDrive());
            }
            int offset = path.indexOf(':');
            if(offset==-1) {
                return(parseDrive());
            }else{
                return(path.substring(0, offset+1));
            }
        }else{ // UNIX-based NOP
            return("");
        }
    }

    /**
     * Returns the drive name of the base directory, or of the current
     * directory when the base directory has none.
     *
     * @return the drive of the current directory.
     */
    final static private  String parseDrive() throws IOException {
        // The base directory's drive is used first. Otherwise the current directory's drive is
        // used, or "" when it has none.
        String basedir = iws.basedir;
        int offset = basedir.indexOf(':');
        if(offset==-1) {
            String path = (new java.io.File(".")).getCanonicalPath();
            offset = path.indexOf(':');
            if(offset==-1) {
                return("");
            }else{
                return(path.substring(0, offset+1));
            }
        }else{ // On basedir drive
            return(basedir.substring(0, offset+1));
        }
    }

    /**
     * Returns the path without the drivename, if applicable.
     *
     * @return the path without a drive
     */
    final static protected String parsePath(String path) {
        if(File.separatorChar=='\\') { // Windows
            // Example: "D:\x" gives "\x".
            int offset = path.indexOf(':');
            if(offset != -1) {
                return(path.substring(offset+1));
            }
        }
        return(path);
    }

    /**
     * Merges two Hashtable's together concatenating values.
     *
     * @param ht1 a destination Hashtable
     * @param ht2 a source Hashtable
     */
    final static public Hashtable mergeParameters(Hashtable ht1, Hashtable ht2) {
        // ht1 is changed in place and returned. For a key only in ht2, ht1 gets the same array
        // object, not a copy.
        for(Enumeration e = ht2.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String[] sarray = (String[])ht2.get(key);
            Object obj = ht1.get(key);
            String[] tarray;
            if(null==obj) {
                tarray = sarray;
            }else{
                String[] oarray = (String[])obj;
                tarray = new String[oarray.length+sarray.length];
                System.arraycopy(oarray, 0, tarray, 0, oarray.length);
                System.arraycopy(sarray, 0, tarray, oarray.length, sarray.length);
            }
            ht1.put(key, tarray);
        }
        return(ht1);
    }

    /**
     * Concant two Hashtable's together concatenating values.
     *
     * @param ht1 a source Hashtable
     * @param ht2 an incoming Hashtable
     * @return a new Hashtable
     */
    final static public Hashtable concatParameters(Hashtable ht1, Hashtable ht2) {
        // Hashtable.clone is shallow, so arrays are shared with ht1 and with ht2 until a key is
        // merged. Merged keys get new arrays, and ht1 itself is not changed.
        Hashtable ht = (Hashtable)ht1.clone();
        for(Enumeration e = ht2.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String[] sarray = (String[])ht2.get(key);
            Object obj = ht.get(key);
            String[] tarray;
            if(null==obj) {
                tarray = sarray;
            }else{
                String[] oarray = (String[])obj;
                tarray = new String[oarray.length+sarray.length];
                System.arraycopy(oarray, 0, tarray, 0, oarray.length);
                System.arraycopy(sarray, 0, tarray, oarray.length, sarray.length);
            }
            ht.put(key, tarray);
        }
        return(ht);
    }

    /**
     * Sets an HTTP string header.
     *
     * @param ht an parameters <code>Hashtable</code> for header
     * @param key a key name
     * @param value a value to replace in a <code>String</code> format
     */
    protected final static void setHeader(Hashtable ht, String key, String value) {
        // Line feeds become spaces so the value stays on one header line. The value is stored as a
        // one-element array, replacing any earlier values for key.
        int offset = value.indexOf('\n');
        if(offset != -1) {
            char[] a_value = value.toCharArray();
            a_value[offset] = ' ';
            while((offset = value.indexOf('\n', offset+1)) != -1) {
                a_value[offset] = ' ';
            }
            value = new String(a_value);
        }
        String[] sarray = new String[1];
        sarray[0] = value;
        ht.put(key, sarray);
    }

    /**
     * Adds/adjust a specific session cookie.
     *
     * @param _handler internal handler
     * @param cookies a set of <code>Cookie</code> instances
     * @param id a cookie identifier in a <code>String</code> format
     * @param value a cookie value in a <code>String</code> format
     */
    protected final static void addCookie(RequestHandler _handler, Vector cookies, String id, String value) {
        Cookie cookie = new Cookie(id, value);
        if(null!=iws.sessionComment) {
            cookie.setComment(iws.sessionComment);
        }
        if(null!=iws.sessionDomain) {
            // "%host%" and "%local_address%" are filled in from the current request.
            String domain = DString.replace(iws.sessionDomain, "%host%", _handler.request.getServerName());
            domain = DString.replace(domain, "%local_address%", _handler.request.getLocalAddr());
            cookie.setDomain(domain);
        }
        if(null!=iws.sessionPath) {
            String path = DString.replace(iws.sessionPath, "%base_uri%", _handler.request.getRequestURI());
            path = DString.replace(path, "%request_uri%", _handler.request.getRequestURI());
            path = DString.replace(path, "%script_name%", _handler.request.getServletPath());
            path = DString.replace(path, "%servlet_context_path%", _handler.request.getContextPath());
            cookie.setPath(path);
        }
        cookie.setMaxAge(iws.sessionMaxAge);
        cookie.setSecure(iws.sessionSecure);
        int count = cookies.size();
        // Removes every existing cookie named id before the new one is appended, so the set holds
        // that name only once. The loop runs count times but reads at index o. Removing an element
        // shifts the later ones down one place, so o only advances when nothing was removed.
        for(int i = 0, o = 0; i < count; i++) {
            Cookie tcookie = (Cookie)cookies.elementAt(o);
            if(tcookie.getName().equals(id)) {
                cookies.removeElementAt(o);
            }else{
                ++o;
            }
        }
        cookies.addElement(cookie);
    }

    /*
     * Parses out protocol version of server from string like
     * "HTTP/1.0"
     *
     * @param    server_protocol a string from the request line
     * @return   0 up to version 1.0, 1 for later versions, or the bare
     *           version number when it has no minor part and is 2 or more
     */
    final static public int parseServerProtocolVersion(String server_protocol) {
        // Examples: "HTTP/1.0" gives 0, "HTTP/1.1" gives 1, "HTTP/2.0" gives 1, "HTTP/2" gives 2
        // and "HTTP/1" gives 0. A missing '/' or a number that does not parse gives 0.
        int protocol_version = 0;
        int soffset = server_protocol.indexOf('/');
        if(soffset==-1) {
            protocol_version = 0;
        }else{
            ++soffset;
            int eoffset = server_protocol.indexOf('.', soffset);
            if(eoffset==-1) {
                try {
                    protocol_version = Integer.parseInt(server_protocol.substring(soffset));
                    if(protocol_version < 2) protocol_version = 0;
                }catch(NumberFormatException ex) {
                    protocol_version = 0;
                }
            }else{
                int major_version;
                try {
                    major_version = Integer.parseInt(server_protocol.substring(soffset, eoffset));
                }catch(NumberFormatException ex) {
                    major_version = 0;
                }
                if(major_version==0) {
                    protocol_version = 0;
                }else{
                    int minor_version;
                    try {
                        minor_version = Integer.parseInt(server_protocol.substring(eoffset+1));
                    }catch(NumberFormatException ex) {
                        minor_version = 0;
                    }
                    if(major_version==1) {
                        if(minor_version==0) {
                            protocol_version = 0;
                        }else{
                            protocol_version = 1;
                        }
                    }else{
                        protocol_version = 1; // Beyond
                    }
                }
            }
        }
        return(protocol_version);
    }

    /**
     * Helper function to find the best document
     * returns null if could not find an acceptable document
     */
    final static public IOHandler getBestHandler(String filename, Request request, Response response) throws IOException {
        // Negotiation headers left from an earlier attempt on this response are cleared first, so
        // a null return leaves none of them set.
        response.headers.remove("Content-Type");
        response.headers.remove("Content-Language");
        response.headers.remove("Content-Encoding");
        if(true==iws.send_vary) {
            response.headers.remove("Vary");
        }
        // Without negotiation the file is served under its own name only. Its type comes from the
        // file name, and the configured default charset and language are reported unchanged.
        if(false==iws.content_negotiation) {
            IOHandler handler = IOManager.getHandler(filename);
            if(false==handler.exists()) return(null);
            if(true==handler.isDirectory()) return(null);
            StringBuffer sb = new StringBuffer(iws.getMimeType(filename));
            if(null!=iws.default_charset) {
                sb.append("; charset=");
                sb.append(iws.default_charset);
            }
            response.setContentType(sb.toString());
            if(null!=iws.default_language) {
                response.setHeader("Content-Language", iws.default_language);
            }
            return(handler);
        }else{
            // Candidate names are built in sb from these parts in order: the file name, a
            // content-type extension, "." plus a language, "." plus a charset, and an encoding
            // extension. The lengths saved at each level let sb be cut back with setLength before
            // the next alternative, so a failed suffix never carries over into the next candidate.
            StringBuffer sb = new StringBuffer(filename);
            int filename_length = sb.length();
            Vector locales = request._getLocales();
            Vector charsets = request._getCharsets();
            int locales_count = locales.size();
            int charsets_count = charsets.size();
            String[] accept_content_encodings = request._getAcceptContentEncodings();
            int accept_content_encodings_count = accept_content_encodings.length;
            String[] accept_content_types = request._getAcceptContentTypes();
            int accept_content_types_count = accept_content_types.length;
            // Preference order is: accepted content type over language, language over charset,
            // charset over encoding. At every level the longest name is tried before the shorter
            // one. Vary lists only the dimensions that took part in the match.
            for(int content_type_index = 0; content_type_index < accept_content_types_count; content_type_index++) {
                String accept_content_type = accept_content_types[content_type_index];
                Object obj = iws.content_types.get(accept_content_type);
                if(null==obj) continue;
                String[] content_type_extensions = (String[])obj;
                int content_type_extensions_count = content_type_extensions.length;
                for(int content_type_extension_index = 0; content_type_extension_index < content_type_extensions_count; content_type_extension_index++) {
                    sb.append(content_type_extensions[content_type_extension_index]);
                    int content_type_length = sb.length();
                    for(int locale_index = 0; locale_index < locales_count; locale_index++) {
                        Locale locale = (Locale)locales.elementAt(locale_index);
                        String language = locale.getLanguage();
                        sb.append('.');
                        sb.append(language);
                        int language_length = sb.length();
                        for(int charset_index = 0; charset_index < charsets_count; charset_index++) {
                            String charset = (String)charsets.elementAt(charset_index);
                            sb.append('.');
                            sb.append(charset);
                            int charset_length = sb.length();
                            for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                                String accept_content_encoding = accept_content_encodings[content_encoding_index];
                                obj = iws.content_encodings.get(accept_content_encoding);
                                if(null==obj) continue;
                                String[] content_encoding_extensions = (String[])obj;
                                int content_encoding_extensions_count = content_encoding_extensions.length;
                                for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                                    sb.append(content_encoding_extensions[content_encoding_extension_index]);
                                    IOHandler handler = IOManager.getHandler(sb.toString());
                                    if(true==handler.exists()&&false==handler.isDirectory()) {
                                        response.setContentType(accept_content_type+"; charset="+charset);
                                        response.setHeader("Content-Language", language);
                                        response.setHeader("Content-Encoding", accept_content_encoding);
                                        if(true==iws.send_vary) {
                                            response.setHeader("Vary", "negotiate,accept,accept-language,accept-charset,accept-encoding");
                                        }
                                        return(handler);
                                    }
                                    sb.setLength(charset_length);
                                }
                            }
                            IOHandler handler = IOManager.getHandler(sb.toString());
                            if(true==handler.exists()&&false==handler.isDirectory()) {
                                response.setContentType(accept_content_type+"; charset="+charset);
                                response.setHeader("Content-Language", language);
                                if(true==iws.send_vary) {
                                    response.setHeader("Vary", "negotiate,accept,accept-language,accept-charset");
                                }
                                return(handler);
                            }
                            sb.setLength(language_length);
                        }
                        for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                            String accept_content_encoding = accept_content_encodings[content_encoding_index];
                            obj = iws.content_encodings.get(accept_content_encoding);
                            if(null==obj) continue;
                            String[] content_encoding_extensions = (String[])obj;
                            int content_encoding_extensions_count = content_encoding_extensions.length;
                            for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                                sb.append(content_encoding_extensions[content_encoding_extension_index]);
                                IOHandler handler = IOManager.getHandler(sb.toString());
                                if(true==handler.exists()&&false==handler.isDirectory()) {
                                    response.setContentType(accept_content_type);
                                    response.setHeader("Content-Language", language);
                                    response.setHeader("Content-Encoding", accept_content_encoding);
                                    if(true==iws.send_vary) {
                                        response.setHeader("Vary", "negotiate,accept,accept-language,accept-encoding");
                                    }
                                    return(handler);
                                }
                                sb.setLength(language_length);
                            }
                        }
                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if(true==handler.exists()&&false==handler.isDirectory()) {
                            response.setContentType(accept_content_type);
                            response.setHeader("Content-Language", language);
                            if(true==iws.send_vary) {
                                response.setHeader("Vary", "negotiate,accept,accept-language");
                            }
                            return(handler);
                        }
                        sb.setLength(content_type_length);
                    }
                    for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                        String accept_content_encoding = accept_content_encodings[content_encoding_index];
                        obj = iws.content_encodings.get(accept_content_encoding);
                        if(null==obj) continue;
                        String[] content_encoding_extensions = (String[])obj;
                        int content_encoding_extensions_count = content_encoding_extensions.length;
                        for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                            sb.append(content_encoding_extensions[content_encoding_extension_index]);
                            IOHandler handler = IOManager.getHandler(sb.toString());
                            if(true==handler.exists()&&false==handler.isDirectory()) {
                                response.setContentType(accept_content_type);
                                response.setHeader("Content-Encoding", accept_content_encoding);
                                if(true==iws.send_vary) {
                                    response.setHeader("Vary", "negotiate,accept,accept-encoding");
                                }
                                return(handler);
                            }
                            sb.setLength(content_type_length);
                        }
                    }
                    IOHandler handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(accept_content_type);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept");
                        }
                        return(handler);
                    }
                    sb.setLength(filename_length);
                }
            }
            // No accepted content type matched a file. The same language, charset and encoding
            // search now runs on the bare file name, and the type comes from the file name.
            for(int locale_index = 0; locale_index < locales_count; locale_index++) {
                Locale locale = (Locale)locales.elementAt(locale_index);
                String language = locale.getLanguage();
                sb.append('.');
                sb.append(language);
                int language_length = sb.length();
                for(int charset_index = 0; charset_index < charsets_count; charset_index++) {
                    String charset = (String)charsets.elementAt(charset_index);
                    sb.append('.');
                    sb.append(charset);
                    int charset_length = sb.length();
                    for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                        String accept_content_encoding = accept_content_encodings[content_encoding_index];
                        Object obj = iws.content_encodings.get(accept_content_encoding);
                        if(null==obj) continue;
                        String[] content_encoding_extensions = (String[])obj;
                        int content_encoding_extensions_count = content_encoding_extensions.length;
                        for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                            sb.append(content_encoding_extensions[content_encoding_extension_index]);
                            IOHandler handler = IOManager.getHandler(sb.toString());
                            if(true==handler.exists()&&false==handler.isDirectory()) {
                                response.setContentType(iws.getMimeType(filename)+"; charset="+charset);
                                response.setHeader("Content-Language", language);
                                response.setHeader("Content-Encoding", accept_content_encoding);
                                if(true==iws.send_vary) {
                                    response.setHeader("Vary", "negotiate,accept-language,accept-charset,accept-encoding");
                                }
                                return(handler);
                            }
                            sb.setLength(charset_length);
                        }
                    }
                    IOHandler handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(iws.getMimeType(filename)+"; charset="+charset);
                        response.setHeader("Content-Language", language);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept-language,accept-charset");
                        }
                        return(handler);
                    }
                    sb.setLength(language_length);
                }
                for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                    String accept_content_encoding = accept_content_encodings[content_encoding_index];
                    Object obj = iws.content_encodings.get(accept_content_encoding);
                    if(null==obj) continue;
                    String[] content_encoding_extensions = (String[])obj;
                    int content_encoding_extensions_count = content_encoding_extensions.length;
                    for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                        sb.append(content_encoding_extensions[content_encoding_extension_index]);
                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if(true==handler.exists()&&false==handler.isDirectory()) {
                            response.setContentType(iws.getMimeType(filename));
                            response.setHeader("Content-Language", language);
                            response.setHeader("Content-Encoding", accept_content_encoding);
                            if(true==iws.send_vary) {
                                response.setHeader("Vary", "negotiate,accept-language,accept-encoding");
                            }
                            return(handler);
                        }
                        sb.setLength(language_length);
                    }
                }
                IOHandler handler = IOManager.getHandler(sb.toString());
                if(true==handler.exists()&&false==handler.isDirectory()) {
                    response.setContentType(iws.getMimeType(filename));
                    response.setHeader("Content-Language", language);
                    if(true==iws.send_vary) {
                        response.setHeader("Vary", "negotiate,accept-language");
                    }
                    return(handler);
                }
                sb.setLength(filename_length);
            }
            // When no default language or charset is configured, "en" and "ISO-8859-1" stand in
            // for them in the fallback names below.
            String default_language;
            if(null==iws.default_language) {
                default_language = "en";
            }else{
                default_language = iws.default_language;
            }
            String default_charset;
            if(null==iws.default_charset) {
                default_charset = "ISO-8859-1";
            }else{
                default_charset = iws.default_charset;
            }
            // Tried only when element 1 is a key of content_types. Element 0 is appended to the
            // file name and is also sent as the Content-Type.
            if(null!=iws.default_content_type) {
                Object obj = iws.content_types.get(iws.default_content_type[1]);
                if(null!=obj) {
                    String content_type = iws.default_content_type[0];
                    sb.append(content_type);
                    int content_type_length = sb.length();
                    sb.append('.');
                    sb.append(default_language);
                    int language_length = sb.length();
                    sb.append('.');
                    sb.append(default_charset);
                    int charset_length = sb.length();
                    // Element 1 of default_content_encoding is the file suffix, and element 0 is
                    // the Content-Encoding value.
                    if(null!=iws.default_content_encoding) {
                        sb.append(iws.default_content_encoding[1]);
                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if(true==handler.exists()&&false==handler.isDirectory()) {
                            response.setContentType(content_type+"; charset="+default_charset);
                            response.setHeader("Content-Language", default_language);
                            response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                            if(true==iws.send_vary) {
                                response.setHeader("Vary", "negotiate,accept,accept-language,accept-charset,accept-encoding");
                            }
                            return(handler);
                        }
                        sb.setLength(charset_length);
                    }
                    IOHandler handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(content_type+"; charset="+default_charset);
                        response.setHeader("Content-Language", default_language);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept,accept-language,accept-charset");
                        }
                        return(handler);
                    }
                    sb.setLength(language_length);
                    if(null!=iws.default_content_encoding) {
                        sb.append(iws.default_content_encoding[1]);
                        handler = IOManager.getHandler(sb.toString());
                        if(true==handler.exists()&&false==handler.isDirectory()) {
                            response.setContentType(content_type);
                            response.setHeader("Content-Language", default_language);
                            response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                            if(true==iws.send_vary) {
                                response.setHeader("Vary", "negotiate,accept,accept-language,accept-encoding");
                            }
                            return(handler);
                        }
                        sb.setLength(language_length);
                    }
                    handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(content_type);
                        response.setHeader("Content-Language", default_language);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept,accept-language");
                        }
                        return(handler);
                    }
                    sb.setLength(content_type_length);
                    if(null!=iws.default_content_encoding) {
                        sb.append(iws.default_content_encoding[1]);
                        handler = IOManager.getHandler(sb.toString());
                        if(true==handler.exists()&&false==handler.isDirectory()) {
                            response.setContentType(content_type);
                            response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                            if(true==iws.send_vary) {
                                response.setHeader("Vary", "negotiate,accept,accept-encoding");
                            }
                            return(handler);
                        }
                        sb.setLength(content_type_length);
                    }
                    handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(content_type);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept");
                        }
                        return(handler);
                    }
                    sb.setLength(filename_length);
                }
            }
            sb.append('.');
            sb.append(default_language);
            int language_length = sb.length();
            sb.append('.');
            sb.append(default_charset);
            int charset_length = sb.length();
            if(null!=iws.default_content_encoding) {
                sb.append(iws.default_content_encoding[1]);
                IOHandler handler = IOManager.getHandler(sb.toString());
                if(true==handler.exists()&&false==handler.isDirectory()) {
                    response.setContentType(iws.getMimeType(filename)+"; charset="+default_charset);
                    response.setHeader("Content-Language", default_language);
                    response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                    if(true==iws.send_vary) {
                        response.setHeader("Vary", "negotiate,accept-language,accept-charset,accept-encoding");
                    }
                    return(handler);
                }
                sb.setLength(charset_length);
            }
            IOHandler handler = IOManager.getHandler(sb.toString());
            if(true==handler.exists()&&false==handler.isDirectory()) {
                response.setContentType(iws.getMimeType(filename)+"; charset="+default_charset);
                response.setHeader("Content-Language", default_language);
                if(true==iws.send_vary) {
                    response.setHeader("Vary", "negotiate,accept-language,accept-charset");
                }
                return(handler);
            }
            sb.setLength(language_length);
            if(null!=iws.default_content_encoding) {
                sb.append(iws.default_content_encoding[1]);
                handler = IOManager.getHandler(sb.toString());
                if(true==handler.exists()&&false==handler.isDirectory()) {
                    response.setContentType(iws.getMimeType(filename));
                    response.setHeader("Content-Language", default_language);
                    response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                    if(true==iws.send_vary) {
                        response.setHeader("Vary", "negotiate,accept-language,accept-encoding");
                    }
                    return(handler);
                }
                sb.setLength(language_length);
            }
            handler = IOManager.getHandler(sb.toString());
            if(true==handler.exists()&&false==handler.isDirectory()) {
                response.setContentType(iws.getMimeType(filename));
                response.setHeader("Content-Language", default_language);
                if(true==iws.send_vary) {
                    response.setHeader("Vary", "negotiate,accept-language");
                }
                return(handler);
            }
            sb.setLength(filename_length);
            if(null!=iws.default_content_encoding) {
                sb.append(iws.default_content_encoding[1]);
                handler = IOManager.getHandler(sb.toString());
                if(true==handler.exists()&&false==handler.isDirectory()) {
                    response.setContentType(iws.getMimeType(filename));
                    response.setHeader("Content-Encoding", iws.default_content_encoding[0]);
                    if(true==iws.send_vary) {
                        response.setHeader("Vary", "negotiate,accept-encoding");
                    }
                    return(handler);
                }
                sb.setLength(filename_length);
            }
            // The bare file name is tried last: first with each accepted encoding extension, then
            // alone. A null return means nothing matched.
            for(int content_encoding_index = 0; content_encoding_index < accept_content_encodings_count; content_encoding_index++) {
                String accept_content_encoding = accept_content_encodings[content_encoding_index];
                Object obj = iws.content_encodings.get(accept_content_encoding);
                if(null==obj) continue;
                String[] content_encoding_extensions = (String[])obj;
                int content_encoding_extensions_count = content_encoding_extensions.length;
                for(int content_encoding_extension_index = 0; content_encoding_extension_index < content_encoding_extensions_count; content_encoding_extension_index++) {
                    sb.append(content_encoding_extensions[content_encoding_extension_index]);
                    handler = IOManager.getHandler(sb.toString());
                    if(true==handler.exists()&&false==handler.isDirectory()) {
                        response.setContentType(iws.getMimeType(filename));
                        response.setHeader("Content-Encoding", accept_content_encoding);
                        if(true==iws.send_vary) {
                            response.setHeader("Vary", "negotiate,accept-encoding");
                        }
                        return(handler);
                    }
                    sb.setLength(filename_length);
                }
            }
            handler = IOManager.getHandler(filename);
            if(true==handler.exists()&&false==handler.isDirectory()) {
                response.setContentType(iws.getMimeType(filename));
                return(handler);
            }
        }
        return(null);
    }

    /**
     * Parses the directory for current directory tag (.).
     *
     * @param dir a directory
     * @return true if the token consists of dots only.
     */
    final static private boolean isCurrentDir(String dir) {
        // True for any run of dots, such as "." or "...", and for the empty string. Callers handle
        // ".." before calling this.
        int length = dir.length();
        for(int i=0; i < length; i++) {
            if(dir.charAt(i)!='.') return(false);
        }
        return(true);
    }

    /**
     * Filters HTML characters for editing purposes (i.e. < to &lt;).
     *
     * @param str a str to filter.
     * @return a filtered String
     */
    final static protected String filter(String str) {
        // Only angle brackets are replaced; ampersands and quotes pass through.
        if(str==null) {
            return(null);
        }
        str = DString.replace(str, "<", "&lt;"); // prevents script breaks
        str = DString.replace(str, ">", "&gt;");
        return(str);
    }

    /*
     * Returns an absolute basis directory path.
     *
     * @param path a path to resolve to absolute location
     * @return an absolute path
     */
    final static public String getAbsolutePath(String path) {
        // A relative path is joined to the base directory, and an absolute one comes back
        // unchanged.
        if(false==isAbsolute(path)) {
            path = Utils.concatPaths(iws.getBaseDirectory(), path);
        }
        return(path);
    }

    /*
     * Returns an absolute basis directory path.
     *
     * @param basedir a reference directory
     * @param path a path to resolve to absolute location
     * @return an absolute path
     */
    final static public String getAbsolutePath(String basedir, String path) {
        if(false==isAbsolute(path)) {
            path = Utils.concatPaths(basedir, path);
        }
        return(path);
    }

    /**
     * Prints a stack trace to a stream.
     *
     * @param stream a stream for stack traces
     * @param exception an exception to print
     */
    final static protected void printStackTrace(PrintStream stream, Throwable exception) {
        // Prints each nested ServletException root cause in turn. Stops at the first exception
        // that is not a ServletException, or at a null cause.
        for(;;) {
            exception.printStackTrace(stream);
            if(!(exception instanceof ServletException)) break;
            exception = ((ServletException)exception).getRootCause();
            if(null==exception) break;
        }
    }

    /**
     * Prints a stack trace to a writer.
     *
     * @param writer a writer for stack traces
     * @param exception an exception to print
     */
    final static protected void printStackTrace(PrintWriter writer, Throwable exception) {
        for(;;) {
            exception.printStackTrace(writer);
            if(!(exception instanceof ServletException)) break;
            exception = ((ServletException)exception).getRootCause();
            if(null==exception) break;
        }
    }
}
