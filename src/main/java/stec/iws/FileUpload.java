package stec.iws;

/**
 * The Class {@code FileUpload} represents an <i>uploaded</i> file. An
 * uploaded file represents files that are sent to the web-server as part of
 * a form by using the <code>form</code> tag with the attribute
 * <li><code>type="file" </code>
 * <li><code>enctype="multipart/form-data"</code><br>
 * This contains the attributes of such a file together with the
 * contents of the file itself
 */
public final class FileUpload {
	protected String remoteFilePath;
	protected String localFilePath;
	protected String contentType;
	protected byte buffer[];
	
	/**Returns the remote path of the file.
	 */
	public final String getRemoteFilePath() {return remoteFilePath;}
	
	/**Returns the local path of the file.
	 */
	public final String getLocalFilePath() {return localFilePath;}
	
	/**The content type of the file
	 * e.g., image/jpeg, text/plain, etc.
	 */
	public final String getContentType() {return contentType;}
	
	/**Returns the contents of the file as an array of bytes
	 */
	public final byte[] getBuffer() {return buffer;}
}
