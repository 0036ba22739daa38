package stec.lang;

/**
 * <p>Title: DString</p>
 *
 * <p>Description: Dynamic data type utility functions</p>
 */
public final class DString {

public DString() {
}

/**
 * count the number of occurances of a string within a string
 * @param string The string to be parsed
 * @param delimiter the string to count occurances of
 * @return the number of occurances of the delimiter (0 thru N)
 */
public final static int count(String string, String delimiter) {

  int
    count = 0,
    str_length,
    delimiter_length,
    offset = 0;

  str_length = string.length();
  // An empty input returns 0 before the delimiter is read.
  if (str_length == 0)
    return (0);

  delimiter_length = delimiter.length();
  while (offset < str_length) {
    if (string.startsWith(delimiter, offset)) {
      count++;
      // Matches never overlap, because the scan resumes after the whole delimiter. For example
      // "aaaa" counted by "aa" gives 2, not 3.
      offset += delimiter_length;
    }
    else {
      offset++;
    }
  }
  return (count);
}

/**
 * count the number of occurances of a char within a string
 * @param string The string to be parsed
 * @param delimiter the char to count occurances of
 * @return the number of occurances of the delimiter
 */
public final static int count(String string, char delimiter) {

  int
    count = 0,
    length,
    offset = 0;

  length = string.length();
  if (length == 0)
    return (0);

  while (offset < length)
    if (string.charAt(offset) == delimiter) { // yes found one
      count++;
      offset++;
    }
    else
      offset++;

  return (count);
}

/**
 * return the number of delimited items in the string
 * @param string The string to parse
 * @param delimiter the delimiter to count by
 * @return the number of delimited items in the string or 0
 */
public final static int dcount(String string, String delimiter) {

  int
    count;

  count = count(string, delimiter);

  // The item count is the delimiter count plus one, except that an empty string holds no items.
  // For example "a,b" gives 2, "," gives 2 (two empty items) and "" gives 0.
  if (count != 0 || string.length() != 0)
    count++;

  return (count);
}

/**
 * return the number of delimited items in the string
 * @param string The string to parse
 * @param delimiter the delimiter to count by
 * @return the number of delimited items in the string or 0
 */
public final static int dcount(String string, char delimiter) {

  int
    count;

  count = count(string, delimiter);

  // Same rule as the string version: "" gives 0, otherwise the delimiter count plus one.
  if (count != 0 || string.length() != 0)
    count++;

  return (count);
}

/**
 * extract a delimited string from another
 * @param string The string to extract from
 * @param delimiter the delimiter
 * @param offset which 0 based instance to return
 * @return the item found
 */
public final static String extract(String string, String delimiter,
                                   int offset) {

  int
    sOffset = 0,
    eOffset,
    delimiter_length;

  delimiter_length = delimiter.length();
  // Skip past offset delimiters. Each search resumes just after the previous match. For example
  // "a,b,c" at offset 1 gives "b", and at offset 3 gives null.
  for (int i = 0; i < offset; i++) {
    sOffset = string.indexOf(delimiter, sOffset);
    if (sOffset == -1)
      break;
    sOffset += delimiter_length;
  }

  if (sOffset == -1)
    return (null); // not there

  eOffset = string.indexOf(delimiter, sOffset);
  // The last item has no trailing delimiter, so it runs to the end of the string.
  if (eOffset == -1)
    return (string.substring(sOffset, string.length()));

  return (string.substring(sOffset, eOffset));
}

/**
 * extract a delimited string from another
 * @param string The string to extract from
 * @param delimiter the delimiter - which is assumed to be 1 char
 * @param offset which 0 based instance to return
 * @return the item found
 */
public final static String extract(String string, char delimiter,
                                   int offset) {

  int
    sOffset = 0,
    eOffset;

  // The single-char form of the skip: each found delimiter advances the start by exactly one.
  for (int i = 0; i < offset; i++) {
    sOffset = string.indexOf(delimiter, sOffset);
    if (sOffset == -1)
      break;
    sOffset++;
  }

  if (sOffset == -1)
    return (null); // not there

  eOffset = string.indexOf(delimiter, sOffset);
  if (eOffset == -1)
    return (string.substring(sOffset, string.length()));

  return (string.substring(sOffset, eOffset));
}

/**
 * replace all occurances of one string by another
 * @param string the string to search
 * @param old_string the string to search for
 * @param new_string the string to replace the string with
 * @return the string containing the replacements
 */
public final static String replace(String string, String old_string,
                                  String new_string) {

  int newLen = new_string.length();
  int oldLen = old_string.length();

  int offset = string.indexOf(old_string);
  StringBuffer sb = new StringBuffer();
  while (offset != -1) {
    sb.append(string.substring(0, offset));
    sb.append(new_string);
    sb.append(string.substring(offset + oldLen));
    string = sb.toString();
    sb.setLength(0);

    // The search resumes after the inserted text, so a new_string that contains old_string is
    // never rescanned. For example replace("aXa", "a", "aa") gives "aaXaa".
    offset = string.indexOf(old_string, offset + newLen);
  }

  return string;
}

/**
 * replace the first occurance of one string by another
 * @param string the string to search
 * @param olds the string to search for
 * @param news the string to replace the string with
 * @return the string containing the replacement
 */
public final static String change(String string, String olds, String news) {
  // Occurrence 0 to 0 means only the first match is changed.
  return change(string, olds, news, 0, 0);
}

/**
 * replace the sindex to eindex occurences of olds with news
 * If sindex .. eindex are same then a single occurance is changed
 * N changes are made, where N = (eindex-sindex)+1
 * @param string the string to search
 * @param olds the string to search for
 * @param news the string to replace the string with
 * @param sindex the starting occurance number
 * @param eindex the ending occurance number
 * @return the string containing the replacements
 */
public final static String change(String string, String olds, String news,
	int sindex, int eindex) {

  if (sindex>eindex) throw new IllegalArgumentException("Starting index exceeds ending index.");

  int
    olength, // olds length
    offset, // start offset to olds
    toffset, // temp offset
    count; // number of times to replace

  StringBuffer sb;

  olength = olds.length();
  offset = 0;

  // first move to the starting point

  for (int i = 0; i < sindex; i++) {
    // Skip the first sindex occurrences. If there are fewer than that, the string is returned
    // unchanged.
    offset = string.indexOf(olds, offset);
    if (offset == -1)
      return (string);
    offset += olength;
  }

// now starting from this place replace cardinality occurances of olds sw news

  offset = string.indexOf(olds, offset);
  if (offset == -1)
    return (string); // not there

  sb = new StringBuffer(string.substring(0, offset));
  offset += olength; // allow for that which we found
  // N = eindex - sindex + 1. For example, indexes 0 to 0 give one replacement.
  count = eindex-sindex + 1; // calculate number of replacements required

  for (int i = 0; i < count; i++) {
    sb.append(news);
    // Stop before searching again, so the text after the last replaced match is appended whole
    // below.
    if (i + 1 == count)
      break; // all replacements done
    toffset = string.indexOf(olds, offset);
    if (toffset == -1)
      break; // none more to do
    sb.append(string.substring(offset, toffset)); // keep text between matches
    offset = toffset + olength;
  }

  // Appends everything after the last consumed match, or the rest of the string if the matches ran
  // out early.
  sb.append(string.substring(offset));

  return (sb.toString());
}

/**
 * ensure the string is formated to be a given length
 * @param to_pad The string to pad
 * @param delimiter The delimiter to pad with
 * @param size the Size of the resulting string
 * @param justification R is right and anything else is left
 * @return the padded string
 */
public final static String pad(String to_pad, String delimiter, int size,
                               char justification) {

  StringBuffer paddedStr = new StringBuffer(to_pad);

  // Lower-casing makes 'R' and 'r' both mean right justification.
  justification = Character.toLowerCase(justification);

  while (paddedStr.length() < size) {
    if (justification == 'r')
      paddedStr.insert(0, delimiter);
    else
      paddedStr.append(delimiter);
  }

  // A multi-char pad may overshoot the size, and an input longer than size is also cut. Right
  // justification keeps the rightmost size chars, otherwise the leftmost. For example pad("7",
  // "0", 3, 'R') gives "007", and pad("abcdef", "0", 3, 'L') gives "abc".
  if (justification == 'r')
    return (paddedStr.toString().substring(paddedStr.length() - size,
                                           paddedStr.length()));
  else
    return (paddedStr.toString().substring(0, size));
}

/**
 * ensure the string is formated to be a given length
 * @param to_pad The string to pad
 * @param delimiter The delimiter to pad with
 * @param size the Size of the resulting string
 * @param justification R is right and anything else is left
 * @return the padded string
 */
public final static String pad(String to_pad, char delimiter, int size,
                               char justification) {

  StringBuffer paddedStr = new StringBuffer(to_pad);

  justification = Character.toLowerCase(justification);

  while (paddedStr.length() < size) {
    if (justification == 'r')
      paddedStr.insert(0, delimiter);
    else
      paddedStr.append(delimiter);
  }

  // Same truncation rule as the string form. For example pad("abcdef", '0', 3, 'R') gives "def".
  if (justification == 'r')
    return (paddedStr.toString().substring(paddedStr.length() - size,
                                           paddedStr.length()));
  else
    return (paddedStr.toString().substring(0, size));
}

/**
 * Trim both sides of the string, and embedded duplicate blanks
 * @param string the string to trim
 * @return the input string with leading and trailing blanks removed
 */
public final static String trim(String string) {

  /**@todo Make this smaller and faster*/
  int
    length = 0,
    sOffset = 0,
    eOffset;

  length = string.length();
  if (length == 0)
    return (string);

  for (; sOffset < length && string.charAt(sOffset) == ' '; sOffset++)
    ; // spin through the string

  // The eOffset >= sOffset bound stops an all-blank string from crossing the front scan. The copy
  // loop then runs zero times and returns "".
  for (eOffset = length - 1;
       eOffset >= sOffset && string.charAt(eOffset) == ' '; eOffset--)
    ; // spin through from back

  StringBuffer
    sb = new StringBuffer();

  char
    chr;

  boolean
    found = false;

  // Inner runs of blanks collapse to a single blank. Only ' ' counts, not tabs. For example "  a
  // b " gives "a b".
  for (int i = sOffset; i <= eOffset; i++) {
    chr = string.charAt(i);
    if (chr == ' ') {
      if (!found) {
        found = true;
        sb.append(chr);
      }
    }
    else {
      found = false;
      sb.append(chr);
    }
  }
  return (sb.toString());
}

/**
 * Find a single case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int find(String string, String delimiter,
                             String substring) {

  return (find(string, delimiter, 0, substring));
}

/**
 * Find a single case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int find(String string, char delimiter,
                             String substring) {

  return (find(string, delimiter, 0, substring));
}

/**
 * Find a single case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param offset the offset into the string to start the search at (0 based)
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int find(String string, String delimiter, int offset,
                             String substring) {

  int
    size;

  // dcount gives 0 for "", so an empty list never matches. The result is an item number, not a
  // char position. Each extract rescans from the start of the string.
  size = DString.dcount(string, delimiter);
  for (int i = offset; i < size; i++) {
    if (DString.extract(string, delimiter, i).equals(substring))
      return (i);
  }
  return (-1);
}

/**
 * Find a single case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param offset the offset into the string to start the search at (0 based)
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int find(String string, char delimiter, int offset,
                             String substring) {

  int
    count;

  // Same item-number rule as the string form; offset skips earlier items.
  count = DString.dcount(string, delimiter);
  for (int i = offset; i < count; i++) {
    if (DString.extract(string, delimiter, i).equals(substring))
      return (i);
  }
  return (-1);
}

/**
 * Find a single non-case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int findIgnoreCase(String string, String delimiter,
                             String substring) {

  return (findIgnoreCase(string, delimiter, 0, substring));
}

/**
 * Find a single non-case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int findIgnoreCase(String string, char delimiter,
                             String substring) {

  return (findIgnoreCase(string, delimiter, 0, substring));
}

/**
 * Find a single non-case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param offset the offset into the string to start the search at (0 based)
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int findIgnoreCase(String string, String delimiter, int offset,
                             String substring) {

  int
    size;

  // As in find, but compared with equalsIgnoreCase.
  size = DString.dcount(string, delimiter);
  for (int i = offset; i < size; i++) {
    if (DString.extract(string, delimiter, i).equalsIgnoreCase(substring))
      return (i);
  }
  return (-1);
}

/**
 * Find a single non-case sensative match for a string in a delimited list.
 * @param string the string to search in
 * @param delimiter the delimiter between the elements
 * @param offset the offset into the string to start the search at (0 based)
 * @param substring the string to search for
 * @return a 0 based index into the string for the match or -1
 */
public final static int findIgnoreCase(String string, char delimiter, int offset,
                             String substring) {

  int
    count;

  count = DString.dcount(string, delimiter);
  for (int i = offset; i < count; i++) {
    if (DString.extract(string, delimiter, i).equalsIgnoreCase(substring))
      return (i);
  }
  return (-1);
}

/**
 * Trim blanks from the right side of the string
 * @param string the string to trim
 * @return the input string with trailing blanks removed
 */
public final static String trimT(String string) {

  int
    length = 0,
    offset;

  length = string.length();
  if (length == 0)
    return (string);

  // For an all-blank string offset ends at -1, so the substring is "".
  for (offset = length-1; offset >= 0 && string.charAt(offset) == ' ';
       offset--)
    ; // spin through the string

  return (string.substring(0, offset+1));
}

/**
 * Trim blanks from the left side of the string
 * @param string the string to trim
 * @return the input string with leading blanks removed
 */
public final static String trimL(String string) {

  int
    length = 0,
    offset;

  length = string.length();
  if (length == 0)
    return (string);

  // For an all-blank string offset reaches length, so the substring is "".
  for (offset = 0;offset < length && string.charAt(offset) == ' ';
       offset++)
    ; // spin through the string

  return (string.substring(offset, length));
}

/**
 *  Trim blanks from the beginning and end of a string
 * @param string the string to trim
 * @return the input string with leading and trailing blanks removed
 */
public final static String trimB(String string) {

  /**@todo Make this smaller and faster*/
  int
    length = 0,
    sOffset = 0,
    eOffset;

  length = string.length();
  if (length == 0)
    return (string);

  for (; sOffset < length && string.charAt(sOffset) == ' '; sOffset++)
    ; // spin through the string

  // An all-blank string leaves eOffset + 1 equal to sOffset, which gives "".
  for (eOffset = length-1;eOffset >= sOffset && string.charAt(eOffset) == ' ';
       eOffset--)
    ; // spin through from back

  return (string.substring(sOffset, eOffset+1));
}

/**
 * Return an array of delimited strings contained withing a single delimited string
 * @param string the string to parse
 * @param delimiter the delimiter between the items
 * @return an array of strings
 */
public final static String[] split(String string, char delimiter) {

  int
    soffset = 0,
    eoffset,
    count;

  // The array length is the item count, so "" yields a zero-length array.
  count = dcount(string, delimiter);

  String
    strings[] = new String[count];

  for (int i = 0; i < count; i++) {
    eoffset = string.indexOf(delimiter, soffset);
    if (eoffset == -1) {
      strings[i] = string.substring(soffset);
    }
    else {
      strings[i] = string.substring(soffset, eoffset);
    }
    // After the last item eoffset is -1, so soffset becomes 0. The loop ends there, so that value
    // is never read.
    soffset = ++eoffset; // strip delimiter
  }

  return (strings);
}

/**
 * Return an array of delimited strings contained withing a single delimited string
 * @param string the string to parse
 * @param delimiter the delimiter between the items
 * @return an array of strings
 */
public final static String[] split(String string, String delimiter) {

  int
    soffset = 0,
    delimiter_length,
    eoffset,
    count;

  delimiter_length = delimiter.length();

  // Same sizing rule as the char form: "" yields a zero-length array.
  count = dcount(string, delimiter);

  String
    strings[] = new String[count];

  for (int i = 0; i < count; i++) {
    eoffset = string.indexOf(delimiter, soffset);
    if (eoffset == -1) {
      strings[i] = string.substring(soffset);
    }
    else {
      strings[i] = string.substring(soffset, eoffset);
    }
    // Skips the whole delimiter. After the last item the value is unused because the loop ends.
    soffset = eoffset+delimiter_length; // strip delimiter
  }
  return (strings);
}

/**
 * Join an array of delimited items back into a single delimited string
 * @param strings the array of strings to join
 * @param delimiter the delimiter between the items
 * @return a delimited string
 */
public final static String join(String[] strings, char delimiter) {

  StringBuffer sb = new StringBuffer();
  int count;

  count = strings.length;

  for (int i = 0; i < count; i++) {
    sb.append(strings[i]);
    sb.append(delimiter);
  }

  // Removes the one trailing delimiter. An empty array gives "".
  if (sb.length() > 0)
    sb.setLength(sb.length() - 1); // strip off last delimiter

  return (sb.toString());
}

/**
 * Join an array of delimited items back into a single delimited string
 * @param strings the array of strings to join
 * @param delimiter the delimiter between the items
 * @return a delimited string
 */
public final static String join(String[] strings, String delimiter) {

  StringBuffer sb = new StringBuffer();
  int count;

  count = strings.length;

  for (int i = 0; i < count; i++) {
    sb.append(strings[i]);
    sb.append(delimiter);
  }

  // Removes the full delimiter length appended after the last item.
  if (sb.length() > 0)
    sb.setLength(sb.length()-delimiter.length()); // strip off last delimiter

  return (sb.toString());
}

/**
 * Extract a delimited number of times
 * @param string the string to extract from
 * @param delimiters the array of delimiter strings to apply
 * @param offsets the array of offsets for the extract function call
 * @return the extracted string
 */
public final static String extract(String string, String delimiters[],
                                  int[] offsets) {

  int
    delimiter_count,
    offset_count;

  String
    result;

  delimiter_count = delimiters.length;
  offset_count = offsets.length;

  result = string;

  // The loop is driven by the delimiters length, so offsets must be at least that long. Each step
  // narrows the previous result. For example "a;b,c" with {";", ","} and {1, 0} gives "b".
  for (int i = 0; i < delimiter_count; i++) {
    result = DString.extract(result, delimiters[i], offsets[i]);
    // A missing level ends the descent and returns null.
    if (result == null)
      break;
  }

  return result;
}

/**
 * Extract a delimited number of times
 * @param string the string to extract from
 * @param delimiters the array of delimiter chars to apply
 * @param offsets the array of offsets for the extract function call
 * @return the extracted string
 */
public final static String extract(String string, char delimiters[],
                                  int[] offsets) {

  int
    delimiter_count,
    offset_count;

  String
    result;

  delimiter_count = delimiters.length;
  offset_count = offsets.length;

  result = string;

  // Char-delimiter form of the same nested descent. A null result stops early.
  for (int i = 0; i < delimiter_count; i++) {
    result = DString.extract(result, delimiters[i], offsets[i]);
    if (result == null)
      break;
  }

  return result;
}

}
