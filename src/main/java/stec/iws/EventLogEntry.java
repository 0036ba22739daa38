package stec.iws;

/**
 * A server event (start, stop, a message of a servlet).
 */
public final class EventLogEntry {
  /**
   * The time of the entry, like the other entries.
   */
  public long timestamp;
  public String message;
}
