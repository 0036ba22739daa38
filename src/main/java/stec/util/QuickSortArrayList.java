package stec.util;

import stec.lang.QuickSort;

/**
  Implementation of generic QuickSort working with ArrayLists.  Elements
  are counted, read and replaced through the ArrayList's size, get and
  set methods.

  @see stec.lang.QuickSort
  */
public abstract class QuickSortArrayList extends QuickSort
  {
  /**
    Sorts the passed in ArrayList and returns the result.
    @see stec.lang.QuickSort.sort(object)
    */
  public final ArrayList sort(ArrayList array)
    {
    // This cast holds only when super.sort returns the object it was given or another ArrayList.
    return (ArrayList)super.sort(array);
    }

  public final int count(Object objects)
    {
    return ((ArrayList)objects).size();
    }

  public final Object extract(Object objects,int index)
    {
    return ((ArrayList)objects).get(index);
    }

  /**
   * Replacement goes through set, so an index outside 0..size-1 throws IndexOutOfBoundsException.
   */
  public final void replace(Object objects,int index,Object object)
    {
    ((ArrayList)objects).set(index,object);
    }
  }
