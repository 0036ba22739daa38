package stec.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
  ArrayList provides a quick, simple storage mechanism for short lists.
  Initial capacities can be set so allocation is close to the final
  size.  The capacity can also be automatically expanded (incremented)
  as elements are added.  No checking is done to prevent erroneous
  capacity increments or reductions that leave too much unused
  storage.

  Although not as fast as a Hashtable, all primary functions are
  reasonably quick, making this appropriate for a universal substitute
  for Vectors/Stacks.

  Maintain proper sync(om=this) if used in multithreaded environments.

  */
public class ArrayList implements Cloneable, Serializable
{
    // need changeable capacity/capacity increment parms

    private static final int INITIAL_CAPACITY = 10;

    /**
      backing array
      */
    private Object[] items;

    /**
      number of elements in array
      */
    protected int item_count;

    /**
      value by which expands (0 causes double-growth)
      */
    private int capacity_increment;

    /**
      creates an empty array with capacity 10; capacity grows by doubling
      when length exceeds capacity
      */
    public ArrayList()
      {
      this(INITIAL_CAPACITY,0);
      }

    /**
      creates an empty array with specified capacity; capacity grows by
      doubling when length exceeds capacity
      @param initial_capacity initial size of storage
      @exception IllegalArgumentException if capacity less than 0
      */
    public ArrayList(int initial_capacity)
      throws IllegalArgumentException
      {
      this(initial_capacity,0);
      }

    /**
      creates an empty array with specified capacity and capacity increment
      @param initial_capacity initial size of storage
      @param capacity_increment amount to increase capacity by; if 0 then
      capacity increases by doubling when an insertion calls for it
      @exception IllegalArgumentException if any capacities less than 0
      */
    public ArrayList(int initial_capacity,int capacity_increment)
      throws IllegalArgumentException
      {
      if (initial_capacity < 0) throw new IllegalArgumentException("Illegal Capacity: " + initial_capacity);
      if (capacity_increment < 0) throw new IllegalArgumentException("Illegal Capacity Increment: " + capacity_increment);

      this.items = new Object[initial_capacity];
      this.capacity_increment = capacity_increment;
      }

    /**
      truncates the capacity to the current length
      */
    public void trimToSize()
      {
      // A list that is already trimmed keeps its array; trimming an empty list gives a zero-length
      // array, which later growth handles.
      if (item_count < items.length)
        {
        Object[] titems = new Object[item_count];
        System.arraycopy(items,0,titems,0,item_count);
        items = titems;
        }

      }

    /**
      Ensures that the array can hold at least the number of elements
      specified by the minimum capacity argument.

      @param capacity the desired capacity.
      @see trimToSize
      */
    public void ensureCapacity(int capacity)
      {
      if (capacity > items.length)
        {
        int tcapacity;

        // A positive increment grows linearly, so 10 slots with increment 5 become 15; with
        // increment 0 capacity doubles, so 10 becomes 20.
        if (capacity_increment > 0)
          tcapacity = items.length + capacity_increment;
        else
          tcapacity = items.length * 2;

        // Growth alone may fall short of the request, such as ensureCapacity(50) on 10 slots
        // doubling only to 20, so the request wins.
        if (tcapacity < capacity) tcapacity = capacity;

        Object[] titems = new Object[tcapacity];
        // Only the live prefix is copied; the slots past item_count are left null in the new
        // array.
        System.arraycopy(items,0,titems,0,item_count);

        items = titems;
        }
      }

    /**
      @return length of the list
      @see capacity
      */
    public int size()
      {
      return this.item_count;
      }

    /**
      @return capacity of the list
      @see trimToSize, ensureCapacity, size
      */
    public int capacity()
      {
      return this.items.length;
      }

    /**
      @return true if length == 0
      */
    public boolean isEmpty()
      {
      return this.item_count == 0;
      }

    /**
      return last matching index
      @param object item searched for
      @see indexOf
      */
    public int lastIndexOf(Object object)
      {
      return lastIndexOf(object,this.item_count);
      }

    /**
      return last matching index; backwards from the element before the
      specified index
      @param object item searched for
      @param index backwards starting point (exclusive)
      @see indexOf
      */
    public int lastIndexOf(Object object, int index)
      {
      if (object == null)
        {
        // The loop starts at index-1 without bounds checks, so index must lie in 0..item_count; a
        // larger index can read stale slots or throw ArrayIndexOutOfBoundsException.
        for (int i=index-1;i>=0;i--)
          {
          if (items[i] == null)
            {
            return i;
            }
          }
        }
      else
        {
        for (int i=index-1;i>=0;i--)
          {
          if (object.equals(items[i]))
            {
            return i;
            }
          }
        }
      return -1;
      }

    /**
      return first matching index
      @param object item searched for
      @see lastIndexOf
      */
    public int indexOf(Object object)
      {
      return indexOf(object,0);
      }

    /**
      return first matching index; forwards from specified index
      @param object item searched for
      @param index forward starting point
      @see indexOf
      */
    public int indexOf(Object object, int index)
      {
      if (object == null)
        {
        // A negative index is not checked and makes items[i] throw ArrayIndexOutOfBoundsException;
        // an index at or beyond item_count just returns -1.
        for (int i=index;i<this.item_count;i++)
          {
          if (items[i] == null)
            {
            return i;
            }
          }
        }
      else
        {
        for (int i=index;i<this.item_count;i++)
          {
          if (object.equals(items[i]))
            {
            return i;
            }
          }
        }
      return -1;
      }

    /**
      clones this list; entries are copied, not cloned; Note: cloned objects
      are not sync(object=this)ed
      */
    public Object clone()
      {
      // The copy gets the same capacity and increment but shares the element references.
      ArrayList list = new ArrayList(this.items.length,this.capacity_increment);
      list.item_count = this.item_count;
      System.arraycopy(this.items,0,list.items,0,this.item_count);

      return list;
      }

    /**
      returns an array of the current elements
      @see toArray(Object[])
      */
    public Object[] toArray()
      {
      Object[] titems = new Object[this.item_count];
      System.arraycopy(this.items,0,titems,0,this.item_count);

      return titems;
      }

    /**
      If the elements fit in array, stores them there.  Otherwise, allocates a
      new Object array; if underfilled, the remaining slots are set to null.
      Unless the array has zero-length do NOT pass in
      items array that needs to be "live" as data after the call - it WILL be corrupted
      @params array of suitable size.
      @see toArray()
      @return array of current elements
      */
    public Object[] toArray(Object objects[])
      {
      int length = objects.length;

      // Only a too-short array is replaced; when the passed array is long enough the caller's own
      // array is overwritten and returned.
      if (length < this.item_count)
        {
        length = this.item_count;
        objects = new Object[length];
        }

      System.arraycopy(this.items,0,objects,0,this.item_count);

      // The slots after the last element are nulled, so a 5-slot array given 3 elements ends with
      // two nulls.
      for (int i=this.item_count;i<length;i++) objects[i] = null;

      return objects;
      }

    private final void check(int index)
      {
      if (index >= this.item_count || index < 0)
        {
        throw new IndexOutOfBoundsException("index: " + index +", size: " + this.item_count);
        }
      }

    /**
      @return the specified item in the list
      @parm index starting with 0
      */
    public Object get(int index)
      throws IndexOutOfBoundsException
      {
      check(index);

      return items[index];
      }

    /**
      Sets a specific entry in the list.  Works only when existing elements
      are replaced
      @parm index starting with 0
      */
    public Object set(int index, Object object)
      throws IndexOutOfBoundsException
      {
      check(index);

      Object tobject = items[index];
      items[index] = object;

      return tobject;
      }

    /**
      add the item to the end of the list
      @see add(index,object)
      */
    public void add(Object object)
      {
      ensureCapacity(this.item_count+1);
      this.items[this.item_count++] = object;
      }

    /**
      Add the item to the list.  Insertions using this method cause allocation
      if the length would exceed the capacity, and will cause existing elements
      to be shifted (System.arraycopy) if index is less than length.
      @parm index starting with 0
      @see add(object)
      */
    public void add(int index, Object object)
      throws IndexOutOfBoundsException
      {
      // Unlike check, index == item_count is allowed here so that insertion at the end works.
      if (index > this.item_count || index < 0)
        {
        throw new IndexOutOfBoundsException("index: " + index +", size: " + this.item_count);
        }

      this.ensureCapacity(this.item_count+1);

      // This copy shifts the tail up one slot; arraycopy handles the overlapping range, and when
      // index equals item_count nothing moves.
      System.arraycopy(this.items,index,this.items,index+1,this.item_count-index);
      this.items[index] = object;
      this.item_count++;
      }

    /**
      Removes the specified item from the list.  Existing elements are shifted
      automatically (System.arraycopy)
      @parm index starting with 0
      @return discarded element
      */
    public Object remove(int index)
      throws IndexOutOfBoundsException
      {
      check(index);

      Object item = this.items[index];

      int offset = this.item_count - index - 1;
      if (offset > 0)
        System.arraycopy(this.items,index+1,this.items,index,offset);

      this.item_count--;
      // Clearing the vacated last slot drops the list's reference to the removed element.
      this.items[this.item_count] = null;

      return item;
      }

    /**
      Removes the specified item from the list.  Will remove only the first
      instance (using equals method) of an item - like insertion, this may cause
      element shifting.
      @return true if item was removed
      */
    public boolean remove(Object object)
      {
      int index = indexOf(object);
      if (index != -1)
        {
        remove(index);
        return true;
        }
      else
        {
        return false;
        }
      }

    /**
      Removes all elements from the list, setting capacity to the initial
      value 10.
      */
    public void clear()
      {
      // Clearing allocates a fresh array of 10 rather than keeping a grown one, and the capacity
      // increment is kept.
      this.items = new Object[INITIAL_CAPACITY];
      this.item_count = 0;
      }

    /**
      @return true if item is in list
      */
    public boolean contains(Object object)
      {
      return indexOf(object) != -1;
      }

    /**
      Returns an enumerator for all the entries in this list; values are
      not sync(object=this)ed.  This will return entries from 0 .. length-1.
      */
    public Enumeration elements()
      {
      return new ArrayListEnumerator(this);
      }

    /**
     * The enumerator reads the live list with no snapshot, so elements added or removed during
     * enumeration change what it returns.
     */
    class ArrayListEnumerator implements Enumeration
      {
      ArrayList list;
      int index;

      ArrayListEnumerator(ArrayList list)
        {
        this.list = list;
        this.index = 0;
        }

      public boolean hasMoreElements()
        {
        return this.index < this.list.item_count;
        }

      public Object nextElement()
        {
        if (this.index < this.list.item_count)
          {
          // The index advances only when an element is returned, so a failed call leaves the
          // position unchanged.
          return this.list.items[this.index++];
          }

        throw new NoSuchElementException("ArrayListEnumerator");
        }
      }
    }
