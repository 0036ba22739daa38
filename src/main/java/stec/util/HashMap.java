package stec.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
  A map of objects, hashed by key.  This differs from other java.util
  class implementations in that hash collisions are handled by
  expanding the internal array; buckets under this implementation should
  remain relatively small.
  */
public class HashMap implements Cloneable, Serializable
  {
  /**
   * Masking clears the sign bit so a negative hashCode still gives a non-negative bucket index
   * under %.
   */
  private static final int MASK = 0x7fffffff;

  /**
    Backing table
    */
  private transient Entry table[];

  /**
    Number of entries
    */
  protected transient int count;

  private float load_factor;

  /**
    Entry count at which the backing table is expanded
    */
  private int threshold;

  /**
    Create a HashMap with count entries and a certain load factor.  The
    load factor defines when the backing table should be expanded to
    reduce bucket items.  It is expressed as a ratio of totalCount/totalBuckets.
    @param initial_capacity initial number of buckets
    @param load_factor number of buckets before enlarging internal array
    @exception IllegalArgumentException if initial capacity or load factor are less than 0
    */
  public HashMap(int initial_capacity,float load_factor)
    throws IllegalArgumentException
    {
    if (initial_capacity < 0) throw new IllegalArgumentException("Illegal Initial Capacity: "+ initial_capacity);
    if (load_factor <= 0 || Float.isNaN(load_factor)) throw new IllegalArgumentException("Illegal Load Factor: " + load_factor);
    // A zero capacity is raised to 1 so the % in bucket lookups never divides by zero.
    if (initial_capacity == 0) initial_capacity = 1;

    this.table = new Entry[initial_capacity];
    this.load_factor = load_factor;
    // With 11 buckets and load 0.75 the threshold is (int)8.25 = 8 entries.
    this.threshold = (int)(initial_capacity * load_factor);
    }

  /**
    Create a HashMap with count entries and a 0.75 load.
    @see HashMap
    @param initial_capacity size of initial table
    */
  public HashMap(int initial_capacity)
    throws IllegalArgumentException
    {
    this(initial_capacity,0.75f);
    }

  /**
    Create a HashMap with initial capacity of 11 and 0.75 load.
    */
  public HashMap()
    {
    this(11,0.75f);
    }

  /**
    Number of (key,value) pairs
    */
  public int size()
    {
    return this.count;
    }

  /**
    Count == 0 -> true
    */
  public boolean isEmpty()
    {
    return this.count == 0;
    }

  /**
    Iterate through all values looking for match.  Slow,
    but can be useful on occasions
    @param value item
    @return true if value is in HashMap
    @exception NullPointerException if supplied value is null
    */
  public boolean containsValue(Object value)
    throws NullPointerException
    {
    check_value(value);

    for (int i=this.table.length-1;i>=0;i--)
      {
      for (Entry entry=this.table[i];entry!=null;entry=entry.next)
        {
        if (value.equals(entry.value)) return true;
        }
      }
    return false;
    }

  /**
    @return key in Collection?
    @param key key need not contain information about its value
    @exception NullPointerException if supplied key is null
    @see containsValue
     */
  public boolean containsKey(Object key)
    throws NullPointerException
    {
    check_key(key);

    int hash = key.hashCode();
    int index = (hash & MASK) % this.table.length;
    for (Entry entry=this.table[index];entry!=null;entry=entry.next)
      {
      if ((entry.hash==hash) && key.equals(entry.key)) return true;
      }
    return false;
    }

  /**
    @param key item
    @return item found or null
    @exception NullPointerException if supplied key is null
    */
  public Object get(Object key)
    throws NullPointerException
    {
    check_key(key);

    int hash = key.hashCode();
    int index = (hash & MASK) % this.table.length;
    for (Entry entry=this.table[index];entry!=null;entry=entry.next)
      {
      if ((entry.hash==hash) && key.equals(entry.key)) return entry.value;
      }
    return null;
    }

  /**
    Internal method to expand the backing array size and reindex the elements.
    */
  private final void rehash()
    {
    int ocapacity = this.table.length;
    Entry otable[] = this.table;
    // The table grows to twice plus one, so 11 becomes 23 and stays odd.
    int ncapacity = ocapacity*2+1;
    Entry ntable[] = new Entry[ncapacity];

    // The threshold is recomputed from the new size, so 23 buckets at 0.75 gives 17.
    this.threshold = (int)(ncapacity * this.load_factor);
    this.table = ntable;

    for (int i=ocapacity-1;i>=0;i--)
      {
      for (Entry oentry=otable[i];oentry!=null;)
        {
        Entry entry = oentry;
        // The next link is saved before entry.next is rewritten, because relinking the entry into
        // the new bucket would otherwise lose the rest of the old chain.
        oentry=oentry.next;
        int index = (entry.hash & MASK) % ncapacity;
        entry.next = ntable[index];
        ntable[index] = entry;
        }
      }
    }

  /**
    Replace the key with the value; if key is already in, return
    the old value.
    @return the previous value if key was already present (and is as well replaced by new value).
    @exception NullPointerException if either key or value is null
    */
  public Object put(Object key,Object value)
    throws NullPointerException
    {
    check_key(key);
    check_value(value);

    int hash = key.hashCode();
    int index = (hash & MASK) % this.table.length;
    for (Entry entry=this.table[index];entry!=null;entry=entry.next)
      {
      if ((entry.hash==hash) && key.equals(entry.key))
        {
        Object ovalue = entry.value;

        entry.value = value;
        return ovalue;
        }
      }

    // The growth check comes only after an existing key has been ruled out, so replacing a value
    // never triggers a rehash.
    if (this.count >= this.threshold)
      {
      rehash();
      // The index is taken again because the bucket for this hash changes once the table length
      // changes.
      index = (hash & MASK) % this.table.length;
      }

    this.table[index] = new Entry(hash,key,value,this.table[index]);
    this.count++;
    return null;
    }

  /**
    Remove the key from the HashMap
    @param key the key to remove from the Map
    @return the value removed
    @exception NullPointerException if key is null
    */
  public Object remove(Object key)
    throws NullPointerException
    {
    check_key(key);

    int hash = key.hashCode();
    int index = (hash & MASK) % this.table.length;
    for (Entry oentry=null,entry=this.table[index];entry!=null;oentry=entry,entry=entry.next)
      {
      if ((entry.hash==hash) && key.equals(entry.key))
        {
        if (oentry != null)
          {
          oentry.next = entry.next;
          }
        else
          {
          this.table[index] = entry.next;
          }

        this.count--;
        Object ovalue = entry.value;

        entry.value = null;
        return ovalue;
        }
      }
    return null;
    }

  /**
    Clear all entries in the backing tables
    */
  public void clear()
    {
    for (int index=this.table.length-1;index>=0;index--)
      {
      this.table[index] = null;
      }

    this.count = 0;
    }

  /**
    Return a full shallow copy of this HashMap; internal structure will, of course,
    be preserved.  Note: objects in the copy will not be sync(this)-ed.
    @return Clone of current HashMap (and all its elements, shallow)
    */
  public Object clone()
    {
    HashMap ttable = new HashMap(this.table.length,this.load_factor);
    ttable.count = this.count;

    for (int i=this.table.length-1;i>=0;i--)
      {
      // Each chain is copied entry by entry, so the copy has its own chains while keys and values
      // are shared.
      ttable.table[i] = (this.table[i] == null) ? null : (Entry)this.table[i].clone();
      }

    return ttable;
    }

  /**
    The table is transient, so its size, the count and each (key,value) pair
    are written after the fields.
    */
  private void writeObject(ObjectOutputStream out)
    throws IOException
    {
    out.defaultWriteObject();
    out.writeInt(this.table.length);
    out.writeInt(this.count);

    for (int i=this.table.length-1;i>=0;i--)
      {
      for (Entry entry=this.table[i];entry!=null;entry=entry.next)
        {
        out.writeObject(entry.key);
        out.writeObject(entry.value);
        }
      }
    }

  /**
    Rebuilds the table from the pairs writeObject wrote; keys are hashed again.
    */
  private void readObject(ObjectInputStream in)
    throws IOException,ClassNotFoundException
    {
    in.defaultReadObject();
    this.table = new Entry[in.readInt()];

    for (int i=in.readInt();i>0;i--)
      {
      put(in.readObject(),in.readObject());
      }
    }

  /**
    @return and enumeration of the HashMap keys
    @see elements
    */
  public Enumeration keys()
    {
    return new HashMapEnumerator(this.table,true);
    }

  /**
    @return an Enumeration of the HashMap values
    @see keys
    */
  public Enumeration elements()
    {
    return new HashMapEnumerator(this.table,false);
    }

  /**
    The actual storage elements.
    */
  class Entry
    {
    int hash;
    Object key, value;
    Entry next;

    protected Entry(int hash,Object key,Object value,Entry entry)
      {
      this.hash = hash;
      this.key = key;
      this.value = value;
      this.next = entry;
      }

    protected Object clone()
      {
      return new Entry(this.hash,this.key,this.value,(this.next==null) ? null : (Entry)this.next.clone());
      }
    }

  class HashMapEnumerator implements Enumeration
    {
    /**
     * Because rehash replaces the map's table, an enumeration made earlier keeps walking the old
     * array.
     */
    Entry table[]; // local cache of original hashmap table
    boolean return_keys;
    int index;
    Entry entry;

    HashMapEnumerator(Entry table[],boolean return_keys)
      {
      this.table = table;
      this.return_keys = return_keys;
      this.index = table.length;
      }

    public boolean hasMoreElements()
      {
      if (this.entry != null) return true;

      // Buckets are scanned from the end of the table toward index 0.
      while (this.index-- > 0)
        {
        if ((this.entry = this.table[this.index]) != null)
          {
          return true;
          }
        }

      return false;
      }

    public Object nextElement()
      {
      if (this.entry == null)
        {
        while ((this.index-- > 0) && ((this.entry = this.table[this.index])==null));

        if (this.entry == null)
          {
          throw new NoSuchElementException("HashMapEnumerator");
          }
        }

      Object obj = (this.return_keys)?this.entry.key:this.entry.value;
      this.entry = this.entry.next;

      return obj;
      }
    }

    private final void check_key(Object key)
      throws NullPointerException
      {
      if (key == null)
        {
        throw new NullPointerException("Key cannot be null.");
        }
      }

    private final void check_value(Object value)
      throws NullPointerException
      {
      if (value == null)
        {
        throw new NullPointerException("Value cannot be null.");
        }
      }
  }
