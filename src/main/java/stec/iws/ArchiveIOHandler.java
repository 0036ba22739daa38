/*
 * Presents one entry of a zip archive as a file-like handle. Each constructor picks an archive and
 * an entry path, and init opens the archive with ZipFile and looks the entry up. An empty entry
 * path stands for the archive root, which counts as an existing directory. The instance keeps its
 * ZipFile open until destroy closes it. list finds direct children by matching entry names against
 * the path, ignoring case.
 */
package stec.iws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ArchiveIOHandler implements IOHandler {
    private ZipFile zip_file = null;
    private ZipEntry zip_entry = null;

    protected String archive;
    protected String path;
    protected boolean isAbsolute;

    /**
     * The archive is always iws.basedir. An absolute path whose canonical form lies under it is
     * cut down to the part after it, so with basedir "/srv/site.zip" and
     * "/srv/site.zip/docs/a.html" the entry path becomes "/docs/a.html".
     */
    public ArchiveIOHandler(String path) throws IOException {
	if(Utils.isAbsolute(path)) {
	    String tpath = Utils.getCanonicalPath(path);
	    if(tpath.startsWith(iws.basedir)) {
		tpath = tpath.substring(iws.basedir.length());
		init(iws.basedir, tpath);
	    } else init(iws.basedir, path);
	} else init(iws.basedir, path);
    }

    public ArchiveIOHandler(String archive, String path) throws IOException {
	init(Utils.getCanonicalPath(archive), path);
    }

    /**
     * The handler must be an ArchiveIOHandler or the cast throws; the new path is joined to the
     * parent's entry path in the same archive.
     */
    public ArchiveIOHandler(IOHandler handler, String path) throws IOException {	
	String tpath = Utils.concatPaths(((ArchiveIOHandler)handler).path,
					 path);
	init(((ArchiveIOHandler)handler).archive, tpath);
    }

    private final void init(String _archive, String _path) throws IOException {
	archive = _archive;
	String tpath = _path.replace('\\', '/');
	// The absolute flag is read before the leading slashes are stripped, and an empty path counts
	// as absolute.
	if(tpath.length() == 0) isAbsolute = true;
	else if(tpath.charAt(0) == '/') isAbsolute = true;
	else isAbsolute = false;

	// Only leading prefixes are removed, repeatedly: "/./../a/b" becomes "./../a/b", then
	// "../a/b", then "a/b".
	do {
	    if(tpath.length() == 0) break;
	    else if(tpath.charAt(0) == '/') {
		tpath = tpath.substring(1);
		continue;
	    } else if(tpath.startsWith("./")) {
		tpath = tpath.substring(2);
		continue;
	    } else if(tpath.startsWith("../")) {
		tpath = tpath.substring(3);
		continue;
	    } else break;
	} while(true);

	path = tpath;

	// A failure to open the archive propagates out of the constructor.
	zip_file = new ZipFile(new File(archive));
	zip_entry = zip_file.getEntry(tpath);
	// Directory entries are stored with a trailing '/', so "docs" that is missing is retried as
	// "docs/", and the path gets the slash too.
	if(zip_entry == null) {
	    zip_entry = zip_file.getEntry(tpath + "/");
	    if(zip_entry != null) path += "/";
	}
	else if(zip_entry.getSize() == 0 && !tpath.endsWith("/")) {
	    ZipEntry tzip_entry = zip_file.getEntry(tpath + "/");
	    if(tzip_entry != null) {
		zip_entry = tzip_entry;
		path += "/";
	    }
	}
    }

    public final InputStream getInputStream() throws IOException {
	if(zip_entry == null) throw new FileNotFoundException();
	return zip_file.getInputStream(zip_entry);
    }

    public final String getItem() throws IOException {
	if(zip_entry == null) return null;
	return Utils.getItem(getInputStream());
    }

    /**
     * The archive root takes the archive file's own time; a missing entry gives -1.
     */
    public final long lastModified() {
	if(path.length() == 0) {
	    return new File(archive).lastModified();
	}
	if(zip_entry == null) return -1;
	return zip_entry.getTime();
    }

    public final long length() {
	if(path.length() == 0) return 0;
	if(zip_entry == null) return -1;
	return zip_entry.getSize();
    }

    public final boolean exists() {
	if(path.length() == 0) return true;
	if(zip_entry == null) return false;
	return true;
    }

    /**
     * Collects names one level below path. For path "docs/", the entries "docs/a.html",
     * "docs/img/" and "docs/img/x.png" give "a.html" and "img". Deeper entries are skipped, and a
     * directory's trailing slash is dropped.
     */
    public final String[] list() {
       Vector vitems = new Vector();
       String tpath = path.toLowerCase();
       int tpath_length = tpath.length();
       Enumeration e = zip_file.entries();
       while(e.hasMoreElements()) {
           ZipEntry entry = (ZipEntry)e.nextElement();
           String item = entry.getName();
           String titem = item.toLowerCase();
           if(titem.startsWith(tpath) && titem.length() > tpath_length) {
              item = item.substring(tpath_length);
              int offset = item.indexOf('/');
              if(offset == -1) vitems.addElement(item);
              else if(offset == item.length() - 1) 
                 vitems.addElement(item.substring(0, offset));
           }
       }
       String[] items = new String[vitems.size()];
       vitems.copyInto(items);

       return items;
    }

    /**
     * When the entry exists, its stored name is used rather than the requested path.
     */
    public final String getCanonicalPath() throws IOException {
	if(zip_entry == null) 
	    return Utils.normalizePath(Utils.concatPaths(archive, path));
	else return Utils.normalizePath(Utils.concatPaths(archive,
					zip_entry.getName()));
    }
    
    public final boolean isDirectory() {
	if(path.length() == 0) return true;
	if(zip_entry == null) return false;
	return zip_entry.isDirectory();
    }

    public final boolean isFile() {
	if(zip_entry == null) return false;
	return !zip_entry.isDirectory();
    }

    /**
     * The ZipFile field is set to null, so a second call does nothing. Close errors are ignored.
     */
    public final synchronized void destroy() {
	if(zip_file != null) {
	    try {
		zip_file.close();
	    } catch(Exception ex) {
 	    }
	    zip_file = null;
	}
    }

    public final boolean isAbsolute() {
	return isAbsolute;
    }
}
