package stec.iws;

/**
 * <b><code>Delay</code></b>
 * is used to keep track of when a delay has expired with regard to the current time.
 */
final public class Delay
{
  long start_time;
  int  seconds;
  long end_time;

  /**
   * Starts the timer for the provided delay interval specified in seconds. A value of -1 indicates the delay never expires.
   */
  public Delay(int _seconds)
  {
    seconds = _seconds;
    if (seconds != -1)
    {
      start_time = System.currentTimeMillis();
      // A delay of 30 seconds ends 30000 ms after construction.
      end_time = start_time + (seconds * Constants.SECOND);
    }
  }

  /**
   * Returns the number of seconds remaining before the delay expires, or -1 if the delay never expires. If the delay has
   * expired, 0 is returned.
   */
  public final int getSecondsRemaining()
  {
    if (seconds == -1)
      return -1;

    // Integer division truncates, so 2.9 seconds left reports 2. Once the end time passes, 0 is
    // returned.
    int remaining = (int)((end_time - System.currentTimeMillis()) / Constants.SECOND);

    if (remaining > 0)
      return remaining;

    return 0;
  }
}
