package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;

import stec.util.LinkedList;

/**
 * <b><code>FileCache</code></b>
 * keeps file contents in memory, evicting the least recently used files when space is needed.
 */

public final class FileCache
{
  /**
   * Sizes are in bytes, and currentSize is the sum of all cached item lengths.
   */
  private int       maxSize;
  private int       currentSize = 0;
  private Hashtable ht          = new Hashtable();
  /**
   * Recency order: the least recently used item sits at the head and is evicted first, while hits
   * and new items go to the tail.
   */
  private LinkedList ll         = new LinkedList();

  public FileCache(int size)
  {
    maxSize = size;
  }

  public final synchronized int size()
  {
    return currentSize;
  }

  public final synchronized int capacity()
  {
    return maxSize;
  }

  public final synchronized int available()
  {
    return maxSize - currentSize;
  }

  /**
   * Shrinking evicts the oldest items until the content fits the new size. With max 1000, current
   * 900 and a resize to 600, items are evicted until at most 600 bytes remain.
   */
  public final synchronized void resize(int size)
  {
    if (size < maxSize)
      makeSpace(maxSize - size);

    maxSize = size;
  }

  public final synchronized boolean canCache(IOHandler handler)
  {
    // A file larger than the whole cache can never be held.
    if (handler.length() > maxSize)
      return false;
    else
      return true;
  }

  public final synchronized void remove(IOHandler handler) throws IOException
  {
    String fname = handler.getCanonicalPath();
    Object o = ht.get(fname);
    if (o != null)
    {
      currentSize -= ((Item)o).bytes.length;
      ll.remove(o);
      ht.remove(fname);
    }
  }

  public final synchronized byte[] get(IOHandler handler) throws IOException
  {
    String fname = handler.getCanonicalPath();
    // Check hashtable
    Object o = ht.get(fname);

    int flength = (int)handler.length();

    if (o == null) // the file is not in the cache, so add it
    {
      if (flength > maxSize) // Not enough space to cache the file
        return null;
      else
        return addItem(fname, handler);
    }
    else
    // item is in cache, retrieve data
    {
      Item item = (Item)o;

      // Check if the file hasn't been modified since it was cached
      if (handler.lastModified() == item.lastModified &&
          flength == item.bytes.length)
      {
        ll.moveLast(item);
        item.lastAccessed = System.currentTimeMillis();
        return item.bytes;
      }
      else
      // Item is old version
      {
        currentSize -= item.bytes.length;
        ll.remove(item);
        ht.remove(fname);
        if (flength > maxSize)
          return null;
        return addItem(fname, handler);
      }
    }
  }

  private final byte[] getFile(IOHandler handler) throws IOException
  {
    BufferedInputStream is = new BufferedInputStream(handler.getInputStream());
    try
    {
      int flength = (int)handler.length();

      byte[] buffer = new byte[flength];

      // 0 length files
      if (flength <= 0)
        return buffer;

      if (!(handler instanceof FileIOHandler))
      {
        int total_bytes_read = 0;
        do
        {
          // Reads keep going until the declared length is filled or the stream ends. On an early
          // end the remaining count stays above 0.
          int bytes_read = is.read(buffer, total_bytes_read, flength);
          if (bytes_read == -1)
            break;

          total_bytes_read += bytes_read;
          flength -= bytes_read;
        }
        while (flength > 0);
      }
      else
      // Just read
      {
        int bytes_read = is.read(buffer);
        if (bytes_read > 0)
          flength -= bytes_read;
      }

      // Returns null unless exactly the declared number of bytes was read.
      if (flength == 0)
        return buffer;

      return null;
    }
    finally
    {
      is.close();
    }
  }

  /**
   * add the given file to this cache
   * 
   * @param fname
   *          the canonical path of the given file
   * @param handler
   *          the handler of the file to be added to the cache
   */
  private final byte[] addItem(String fname,
      IOHandler handler) throws IOException
  {
    // Make a new item
    byte[] bytes = getFile(handler);
    // A short read is not cached
    if (bytes == null)
      return null;
    int flength = (int)handler.length();
    Item item = new Item();
    item.bytes = bytes;
    item.lastModified = handler.lastModified();
    item.fname = fname;
    item.lastAccessed = System.currentTimeMillis();

    // make enough room for new item
    makeSpace(flength);

    // add new item to cache
    currentSize += flength;
    ll.addLast(item);
    ht.put(fname, item);

    return bytes;
  }

  /**
   * Makes at least a provided amount of space in the cache.
   * 
   * @param bytesNeeded
   *          the minimum number of bytes of space that need to be made
   */
  private final void makeSpace(int bytesNeeded)
  {
    // Evicts from the head, oldest first, until enough space is free. Each existing item is tried
    // at most once, so an empty list ends the loop.
    int freeBytes = maxSize - currentSize;

    if (bytesNeeded > freeBytes)
    {
      int size = ll.size();
      for (int i = 0; i < size; i++)
      {
        // Check if necessary space is available
        if (maxSize - currentSize >= bytesNeeded)
          return;

        // Load out oldest item
        Item item = (Item)ll.remove(0);
        currentSize -= item.bytes.length;
        ht.remove(item.fname);
      }
    }
  }

  /**
   * inner class which represents an item stored in the cache
   */
  final class Item
  {
    String  fname;

    long    lastAccessed;
    byte[]  bytes;
    long    lastModified;
  }
}
