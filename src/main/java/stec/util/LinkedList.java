package stec.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
  A doubly-linked list which provides access from both ends.
  Addition or deletion of entries requires no re-ordering,
  with an option to quickly locate elements through an internal
  hash table keyed by element value.
  */
public class LinkedList implements Cloneable, Serializable
  {
  /**
   * Masking clears the sign bit so a negative hashCode still gives a non-negative bucket index.
   */
  private static final int MASK = 0x7fffffff;
  private static final int INITIAL_CAPACITY = 11;
  private static final float LOAD_FACTOR = 0.75f;

  private transient Entry[] hm_table;
  private transient Entry ll_header;
  private transient int size = 0;

  private int threshold;

  /**
    Create an empty doubly-linked LinkedList
    */
  public LinkedList()
    {
    // The header is a sentinel that closes the ring, so an empty list is a header linked to itself
    // and no end needs null checks.
    this.ll_header = new Entry(null,null,null);
    this.ll_header.ll_next = this.ll_header.ll_previous = this.ll_header;

    this.hm_table = new Entry[INITIAL_CAPACITY];
    this.threshold = (int)(INITIAL_CAPACITY * LOAD_FACTOR);
    }

  /**
    @return first element in list
    @exception NoSuchElementException if list is empty
    @see removeFirst
    */
  public Object getFirst()
    throws NoSuchElementException
    {
    if (this.size == 0)
      {
      throw new NoSuchElementException("LinkedList is empty.");
      }

    return this.ll_header.ll_next.item;
    }

  /**
    @return last element in list
    @exception NoSuchElementException if list is empty
    @see removeLast
    */
  public Object getLast()
    throws NoSuchElementException
    {
    if (this.size == 0)
      {
      throw new NoSuchElementException("LinkedList is empty.");
      }

    return this.ll_header.ll_previous.item;
    }

  /**
    Internal method to expand the backing array size and reindex the elements.
    */
  private final void hm_rehash()
    {
    int ocapacity = this.hm_table.length;
    Entry otable[] = this.hm_table;
    int ncapacity = ocapacity*2+1;
    Entry ntable[] = new Entry[ncapacity];

    this.threshold = (int)(ncapacity * LOAD_FACTOR);
    this.hm_table = ntable;

    for (int i=ocapacity-1;i>=0;i--)
      {
      for (Entry oentry=otable[i];oentry!=null;)
        {
        Entry entry = oentry;
        oentry=oentry.hm_next;
        int index = (entry.hash & MASK) % ncapacity;
        entry.hm_next = ntable[index];
        ntable[index] = entry;
        }
      }
    }

  private final Object hm_get(Object item)
    {
    int hash = item.hashCode();
    int index = (hash & MASK) % this.hm_table.length;
    for (Entry entry=this.hm_table[index];entry!=null;entry=entry.hm_next)
      {
      if ((entry.hash==hash) && item.equals(entry.item)) return entry;
      }
    return null;
    }

  /**
    Registers the entry in the hash table unless an equal item is already present
    */
  private final void hm_put(Object item,Entry entry)
    {
    int hash = 0;
    int index = 0;

    hash = item.hashCode();
    index = (hash & MASK) % this.hm_table.length;
    for (Entry tentry=this.hm_table[index];tentry!=null;tentry=tentry.hm_next)
      {
      // Only the first of several equal items is indexed; later duplicates stay in the list but
      // are not in the table.
      if ((tentry.hash==hash) && item.equals(tentry.item)) return;
      }

    // The size is compared before addBefore increments it, so growth happens when size reaches the
    // threshold, starting at 8 for 11 buckets.
    if (this.size >= this.threshold)
      {
      hm_rehash();
      // The index is taken again because the bucket changes once the table length changes.
      index = (hash & MASK) % this.hm_table.length;
      }

    entry.hash = hash;
    entry.hm_next = this.hm_table[index];
    this.hm_table[index] = entry;
    }

  /**
    Unlinks the entry from the hash table, if it is the one indexed for its item
    */
  private final void hm_remove(Entry tentry)
    {
    Object item = tentry.item;
    int hash = item.hashCode();
    int index = (hash & MASK) % this.hm_table.length;
    for (Entry oentry=null,entry=this.hm_table[index];entry!=null;oentry=entry,entry=entry.hm_next)
      {
      if (entry == tentry)
        {
        if (oentry != null)
          {
          oentry.hm_next = entry.hm_next;
          }
        else
          {
          this.hm_table[index] = entry.hm_next;
          }

        // An equal item left in the list was not indexed, so the first one takes its place.
        for (Entry lentry=this.ll_header.ll_next;lentry!=this.ll_header;lentry=lentry.ll_next)
          {
          if ((lentry != tentry) && item.equals(lentry.item))
            {
            hm_put(item,lentry);
            break;
            }
          }
        return;
        }
      }
    }

  /**
    Remove a valid entry from the Linked List - used by several path methods
    @exception NoSuchElementException if attempt is made to remove header
    @see removeFirst
    @see removeLast
    @see remove(object)
    */
  private final void remove(Entry entry)
    throws NoSuchElementException
    {
    // An empty list has the header as both first and last, so this check is what makes removeFirst
    // and removeLast throw on empty.
    if (entry == this.ll_header)
      {
      throw new NoSuchElementException("LinkedList is empty.");
      }

    entry.ll_previous.ll_next = entry.ll_next;
    entry.ll_next.ll_previous = entry.ll_previous;
    // remove from hm_table
    hm_remove(entry);
    this.size--;
    }

  /**
    Removes the first entry from the list
    @exception NoSuchElementException if list is empty
    @see getFirst
    */
  public Object removeFirst()
    throws NoSuchElementException
    {
    Object item = this.ll_header.ll_next.item;
    remove(this.ll_header.ll_next);

    return item;
    }

  /**
    Removes the last entry from the list
    @exception NoSuchElementException if list is empty
    @see getLast
    */
  public Object removeLast()
    throws NoSuchElementException
    {
    Object item = this.ll_header.ll_previous.item;
    remove(this.ll_header.ll_previous);

    return item;
    }

  /**
    Insert item before entry
    @exception NullPointerException if item is null
    @return new inserted entry
    @see add(object)
    @see add(index,object)
    */
  private final Entry addBefore(Object item,Entry entry)
    throws IllegalArgumentException
    {
    check(item);

    // The new entry is created already pointing at its neighbours, and the two lines below link
    // those neighbours back to it.
    Entry tentry = new Entry(item,entry,entry.ll_previous);
    tentry.ll_previous.ll_next = tentry;
    tentry.ll_next.ll_previous = tentry;

    hm_put(item,tentry);
    this.size++;
    return tentry;
    }

  /**
    Add a new entry at head of list
    @exception NullPointerException if item is null
    @see addLast()
    @see addBefore(object,entry)
    */
  public void addFirst(Object item)
    throws IllegalArgumentException
    {
    addBefore(item,this.ll_header.ll_next);
    }

  /**
    Add a new entry at end of list
    @exception NullPointerException if item is null
    @see addFirst()
    @see addBefore(object,entry)
    */
  public void addLast(Object item)
    throws IllegalArgumentException
    {
    addBefore(item,this.ll_header);
    }

  /**
    Check to see if the specified element is in the list
    @param item element
    @return true if item is present
    @exception NullPointerException if item is null
    */
  public boolean contains(Object item)
    throws IllegalArgumentException
    {
    check(item);

    int hash = item.hashCode();
    int index = (hash & MASK) % this.hm_table.length;
    for (Entry entry=this.hm_table[index];entry!=null;entry=entry.hm_next)
      {
      if ((entry.hash==hash) && item.equals(entry.item)) return true;
      }
    return false;
    }

  /**
    @return the current number of elements in the list
    */
  public int size()
    {
    return this.size;
    }

  /**
    @return true if current list is empty
    */
  public boolean isEmpty()
    {
    return this.size==0;
    }

  /**
    Adds element to the LAST position in the ordered list by default.
    For inserting at any other point, use addFirst or add(index,object).
    @exception NullPointerException if item is null
    @see addFirst()
    @see addLast()
    @see add(index,object)
    */
  public void add(Object item)
    throws IllegalArgumentException
    {
    addBefore(item,this.ll_header);
    }

  /**
    Remove an element by content -- assuming elements are unique.
    @param item element
    @return true if item is present; false otherwise
    @exception NullPointerException if item is null
    @see remove(index)
    @see removeFirst()
    @see removeLast()
    */
  public boolean remove(Object item)
    throws IllegalArgumentException
    {
    check(item);

    Object obj = hm_get(item);

    if (obj == null)
      {
      return false;
      }
    else
      {
      remove((Entry)obj);
      return true;
      }
    }

  /**
    Empty the list, make it reuseable
    */
  public void clear()
    {
    this.ll_header.ll_next = this.ll_header.ll_previous = this.ll_header;
    this.size = 0;

    for (int index=this.hm_table.length-1;index>=0;index--)
      {
      this.hm_table[index] = null;
      }
    }

  /**
    @returns an Entry at element index (0-based); walks from whichever end is nearer
    @see get(index)
    @see add(index,object)
    @see remove(index)
    */
  private final Entry _get(int index)
    throws IndexOutOfBoundsException
    {
    if (index < 0 || index >= this.size)
      {
      throw new IndexOutOfBoundsException("index: " + index +", size: " + this.size);
      }

    Entry entry = this.ll_header;
    // The walk starts from the nearer end, so index 7 of size 10 takes three steps backward from
    // the header.
    if (index < this.size/2)
      {
      for (int i=0;i <= index;i++)
        {
        entry = entry.ll_next;
        }
      }
    else
      {
      for (int i=this.size;i > index;i--)
        {
        entry = entry.ll_previous;
        }
      }

    return entry;
    }

  public Object get(int index)
    throws IndexOutOfBoundsException
    {
    return _get(index).item;
    }

  /**
    Replaces an element at a position in the list; no insertion nor
    deletion of elements takes place.
    @param index offset into list (0-based)
    @exception NullPointerException if item is null
    @see contains
    */
  public Object set(int index, Object item)
    throws IllegalArgumentException,IndexOutOfBoundsException
    {
    check(item);

    Entry entry = _get(index);
    // The old item is taken out of the table before the new one is stored, so both lookups use the
    // right key.
    hm_remove(entry);
    Object titem = entry.item;
    entry.item = item;
    hm_put(item,entry);

    return titem;
    }

  /**
    Adds an element at a position in the list.  All following elements will
    be pushed one place down.
    @param index offset into list (0-based)
    @exception NullPointerException if item is null
    */
  public void add(int index, Object item)
    throws IllegalArgumentException,IndexOutOfBoundsException
    {
    // An index equal to size means an append at the header, because _get rejects that index.
    addBefore(item,(index==this.size) ? this.ll_header : _get(index));
    }

  /**
    Removes the entry at index and returns it
    @param index offset into list (0-based)
    */
  public Object remove(int index)
    throws IndexOutOfBoundsException
    {
    Entry entry = _get(index);

    remove(entry);
    return entry.item;
    }

  /**
    Returns the array offset of the specified item; indexing starts at
    0 regardless of where it was inserted in the sequence.  This method
    will also work if duplicate objects are present;
    @exception NullPointerException if item is null
    @return array index (starting with 0) for passed in object
    @see lastIndexOf
    */
  public int indexOf(Object item)
    throws IllegalArgumentException
    {
    check(item);

    int index = 0;
    // check has already thrown for a null item, so this branch is never taken.
    if (item == null)
      {
      for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
        {
        if (entry.item == null)
          {
          return index;
          }
        index++;
        }
      }
    else
      {
      for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
        {
        if (item.equals(entry.item))
          {
          return index;
          }
        index++;
        }
      }
    return -1;
    }

  /**
    @return last index of specified item or -1
    */
  public int lastIndexOf(Object item)
    throws IllegalArgumentException
    {
    check(item);

    int index = this.size;
    if (item == null)
      {
      for (Entry entry=this.ll_header.ll_previous;entry!=this.ll_header;entry=entry.ll_previous)
        {
        index--;
        if (entry.item == null)
          {
          return index;
          }
        }
      }
    else
      {
      for (Entry entry=this.ll_header.ll_previous;entry!=this.ll_header;entry=entry.ll_previous)
        {
        index--;
        if (item.equals(entry.item))
          {
          return index;
          }
        }
      }
    return -1;
    }

  /**
    Clone returns a shallow copy of the structure (objects are not copied-by-value).
    */
  public Object clone()
    {
    // The copy is rebuilt through add, which gives it a new table and links of its own.
    LinkedList tlist = new LinkedList();

    for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
      {
      tlist.add(entry.item);
      }

    return tlist;
    }

  /**
    The links and table are transient, so the size and each element are written after the fields.
    */
  private void writeObject(ObjectOutputStream out)
    throws IOException
    {
    out.defaultWriteObject();
    out.writeInt(this.size);

    for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
      {
      out.writeObject(entry.item);
      }
    }

  /**
    Rebuilds the header and table as the constructor does, then adds the elements in order.
    */
  private void readObject(ObjectInputStream in)
    throws IOException,ClassNotFoundException
    {
    in.defaultReadObject();
    this.ll_header = new Entry(null,null,null);
    this.ll_header.ll_next = this.ll_header.ll_previous = this.ll_header;
    this.hm_table = new Entry[INITIAL_CAPACITY];
    this.threshold = (int)(INITIAL_CAPACITY * LOAD_FACTOR);

    for (int i=in.readInt();i>0;i--)
      {
      addLast(in.readObject());
      }
    }

  /**
    @return an array of all list elements
    @see toArray(obj[])
    */
  public Object[] toArray()
    {
    Object items[] = new Object[this.size];
    int i=0;

    for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
      {
      items[i++] = entry.item;
      }

    return items;
    }

  /**
    @return an array of all list elements
    @param items array into which to store list elements
    @see toArray()
    */
  public Object[] toArray(Object items[])
    {
    int length;

    if (items == null)
      {
      items = new Object[this.size];
      length = this.size;
      }
    else
      {
      length = items.length;

      if (length < this.size)
        {
        items = new Object[this.size];
        length = this.size;
        }
      }

    int i=0;
    for (Entry entry=this.ll_header.ll_next;entry!=this.ll_header;entry=entry.ll_next)
      {
      items[i++] = entry.item;
      }

    for (;i<length;i++) items[i] = null;

    return items;
    }

  /**
    @see moveLast(object)
    */
  public boolean moveFirst(Object item)
    throws IllegalArgumentException
    {
    check(item);

    Object obj = hm_get(item);

    if (obj == null) return false;

    Entry entry = (Entry)obj;

    // The table only holds entries made by addBefore, so the header should never be found here.
    if (entry == this.ll_header) return false;

    entry.ll_previous.ll_next = entry.ll_next;
    entry.ll_next.ll_previous = entry.ll_previous;

    entry.ll_next = this.ll_header.ll_next;
    // The header's next node's previous is the header, so the entry is linked directly after the
    // header.
    entry.ll_previous = this.ll_header.ll_next.ll_previous;
    entry.ll_previous.ll_next = entry;
    entry.ll_next.ll_previous = entry;

    return true;
    }

  /**
    @see moveFirst
    */
  public boolean moveLast(Object item)
    throws IllegalArgumentException
    {
    check(item);

    Object obj = hm_get(item);

    if (obj == null) return false;

    Entry entry = (Entry)obj;

    if (entry == this.ll_header) return false;

    entry.ll_previous.ll_next = entry.ll_next;
    entry.ll_next.ll_previous = entry.ll_previous;

    entry.ll_next = this.ll_header;
    entry.ll_previous = this.ll_header.ll_previous;
    entry.ll_previous.ll_next = entry;
    entry.ll_next.ll_previous = entry;

    return true;
    }

  /**
    @return an Enumeration containing all the list elements
    */
  public Enumeration elements()
    {
    return new LinkedListEnumeration(this.ll_header);
    }

  /**
    LinkedList enumerator
    @see elements
    */
  class LinkedListEnumeration implements Enumeration
    {
    /**
     * The enumeration follows live links and stops only when it is back at the header.
     */
    Entry header;
    Entry entry;

    LinkedListEnumeration(Entry header)
      {
      this.header = header;
      this.entry = header.ll_next;
      }

    public boolean hasMoreElements()
      {
      return this.entry != this.header;
      }

    public Object nextElement()
      {
      if (this.entry == this.header)
        {
        throw new NoSuchElementException("ArrayListEnumerator");
        }

      Object item = this.entry.item;
      this.entry = this.entry.ll_next;

      return item;
      }
    }

  /**
    Internal storage element.
    */
  class Entry
    {
    /**
     * This hash is set by hm_put only, and it stays 0 for an entry whose item was a duplicate and
     * was never indexed.
     */
    int hash;
    Object item;
    Entry hm_next, ll_next, ll_previous;

    Entry(Object item, Entry ll_next, Entry ll_previous)
      {
      this.item = item;
      this.ll_next = ll_next;
      this.ll_previous = ll_previous;
      }
    }

  private final void check(Object item)
    throws IllegalArgumentException
    {
    if (item == null)
      {
      throw new NullPointerException("Item cannot be null.");
      }
    }
  }
