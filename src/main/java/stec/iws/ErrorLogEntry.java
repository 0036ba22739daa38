package stec.iws;

/**
 * An error with the message that goes with it.
 */
public final class ErrorLogEntry {
  /**
   * The time of the entry, like the other entries.
   */
  public long timestamp;
  public Throwable error;
  public String message;
}
