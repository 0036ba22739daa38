package stec.lang;

/**
 * <p>Title: Quick Sort String Array</p>
 *
 * <p>Description: An implementation of the quick sort algorithm to sort an array
 * of String.</p>
 */
public final class QuickSortStringArray extends QuickSort {

  /**
   * Set by each public sort call just before sorting and read by compare. One instance therefore
   * sorts in only one mode at a time.
   */
  boolean
    ignoreCase;

  /**
   * Sort an array of strings into alphabetical order with case sensitivity.
   * The array is sorted in place and returned.
   *
   * @param strings Array of strings to sort
   * @return String[] The sorted array of strings
   */
  public final String[] sort(String strings[]) {
    ignoreCase = false;
    return (String[]) super.sort(strings);
  }

  /**
   * Sort an array of strings into alphabetical order without case sensitivity.
   * The array is sorted in place and returned.
   *
   * @param strings String[] Array of strings to sort
   * @return String[] The sorted array of strings
   */
  public final String[] sortIgnoreCase(String strings[]) {
    ignoreCase = true;
    return (String[]) super.sort(strings);
  }

  /**
   * Compare method internal used for checking with and without case sensitivity.
   */
  public final int compare(Object obj1, Object obj2) {

    // Case is folded by lower-casing both sides before comparing. For example "b" and "B" compare
    // equal.
    if (ignoreCase)
      return ( (String) obj1).toLowerCase().compareTo( ( (String) obj2).
          toLowerCase());

    return ( (String) obj1).compareTo( (String) obj2);
  }

  /**
   * Return the length of the array of strings.
   */
  public final int count(Object obj) {
    // The argument must be a String[], or the cast throws ClassCastException.
    return ( (String[]) obj).length;
  }

  /**
   * Extract a specific string from the array of strings.
   */
  public final Object extract(Object obj, int index) {
    return ( (String[]) obj) [index];
  }

  /**
   * Replace a string from the array of strings.
   */
  public final void replace(Object obj, int index, Object obj1) {
    ( (String[]) obj) [index] = (String) obj1;
  }

}
