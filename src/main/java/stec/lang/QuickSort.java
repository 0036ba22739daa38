package stec.lang;

/**
 * <p>Title: Quick Sort Abstract Class</p>
 *
 * <p>Description: Abstract class that defines what needs to be done to allow any
 * collection of items to be sorted using the quick sort algorithm.</p>
 */
public abstract class QuickSort {

  /**
   * Compare two objects. If the first object is less than the second object
   * then a negative value is returned.
   * If the values are equal then a zero is returned.
   * If the first object is greater than the second object then a positive value
   * is returned.
   *
   * @param obj1 First object to compare
   * @param obj2 Object to compare to the first object
   * @return int The result of the compare.
   */
  public abstract int compare(Object obj1, Object obj2);

  /**
   * Return the number of items on the given collection.
   *
   * @param obj The collection on which to count the number of items on.
   * @return int The number of items on the collection.
   */
  public abstract int count(Object obj);

  /**
   * Extract the specified object from the collection.
   *
   * @param obj Collection from which to retrieve the object
   * @param index 0 bases pointer to the object desired from the collection.
   * @return Object The object found.
   */
  public abstract Object extract(Object obj, int index);

  /**
   * On the specified collection replace the object with the given index, with
   * the given object.
   *
   * @param obj The collection on which to replace items
   * @param index 0 based pointer of the item to be replaced on the collection
   * @param obj1 Object which is to replace item on the collection
   */
  public abstract void replace(Object obj, int index, Object obj1);

  /**
   * Sort the given collection using the quick sort algorithm provided. The
   * given object is sorted in place and returned. If a null object is
   * given null will be returned. Also, if the object has less than 2 items to
   * sort it is returned without modification.
   * The sort only stands a chance of working if the abstract functions have been
   * correctly implemented.
   *
   * @param obj The object to be sorted
   * @return Object The sorted object
   */
  public Object sort(Object obj) {

    int
        count;

    if (obj == null)
      return null;

    count = count(obj);
    if (count < 2)
      return obj; // nothing to sort

    // Sorts the whole range in place through the abstract accessors.
    return sort(obj, 0, count - 1);
  }

  /**
   * Internal method to sort a range of the given object.
   */
  private Object sort(Object obj, int sOffset, int eOffset) {

    int
        i,
        j;

    Object
        mObject,
        tObject;

    i = sOffset;
    j = eOffset;

    // The pivot value is captured rather than its index, because swaps move elements around.
    mObject = extract(obj, (sOffset + eOffset) / 2);

    do {

      // Both scans stop at an element equal to the pivot, which keeps i and j within the range
      // without explicit bound checks.
      while (compare(extract(obj, i), mObject) < 0)
        i++;

      while (compare(mObject, extract(obj, j)) < 0)
        j--;

      // Elements equal to the pivot are swapped too, so both scans keep advancing past runs of
      // duplicates.
      if (i <= j) { // is time to swap?
        tObject = extract(obj, i);
        replace(obj, i, extract(obj, j));
        replace(obj, j, tObject);

        i++; // keep moving through the array
        j--;

      }

    }
    while (i <= j); // still have stuff to look through

    // When the loop ends, j < i. Items from sOffset to j are <= the pivot, and items from i to
    // eOffset are >= it.
    if (sOffset < j)
      obj = sort(obj, sOffset, j); // sort the lower half

    if (i < eOffset)
      obj = sort(obj, i, eOffset); // sort the upper half

    return obj;
  }

}
