package stec.iws;

/**
 * One answered request, as {@link stec.iws.RequestHandler RequestHandler}
 * hands it to the {@link stec.iws.Logger Logger}.
 */
public final class AccessLogEntry {
  /**
   * Every String field goes into the access line through a template variable; a null one is
   * written there as "-".
   */
  public long timestamp;
  public String remoteAddress;
  public String remoteHost;
  public String remoteUser;
  public String host;
  public int port;
  public String localAddress;
  public long contentLength;
  public long requestLength;
  public long responseTime;
  public int statusCode;
  public int errorCode;
  public String requestMethod;
  public String baseURI;
  public String requestURI;
  public String queryString;
  public String userAgent;
  public String referer;
  public String protocol;
  public String serverService;
}
