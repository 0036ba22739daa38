package stec.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Title: Env</p>
 *
 * <p>Description: Return environment value.</p>
 * <p>This class looks at the System property "env" to find an environment file.
 * <br>The format of this file is name=value where name is the env parameter.
 * <br>If the "env" system property is not set, the environment file does not
 * exist, or the requested environment variable does not exist in the file the
 * supplied default value (or null) is returned.
 * <p>Command line example:
 * <br>java -Denv="env.txt" &lt;main class&gt;
 *
 */
public class Env {

/**
 * Lookup of environment values read from the file named by the "env" system property.
 */
private static Hashtable
  envs = null; // cache of environment values

private final static void init() throws Exception{
  String
    fileName,
    line;

  int
    offset;

  File
    file;

  BufferedReader
    is = null;

  // The table is built only once. A missing property or file leaves it empty for the life of the
  // class, and later changes to the file are not seen.
  if (envs != null)
    return; // already done

  envs = new Hashtable();

  fileName = System.getProperty("env");
  if (fileName == null)
    return ; // no chance

  file = new File(fileName);
  if (!file.exists())
    return;

  try {
    is = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    while ( (line = is.readLine()) != null) {
      offset = line.indexOf("=");
      // Lines without '=' or with an empty name are skipped. The value is everything after the
      // first '=', so it may itself contain '='. A later line with the same name overwrites an
      // earlier one.
      if (offset <= 0)
        continue; // ignore as we can't process it
      envs.put(line.substring(0, offset), line.substring(offset + 1));
    }
  }
  finally {
    // Closes the reader even when reading throws.
    if (is != null)
      is.close();
  }
}

public static String get(String key) throws Exception {
  return get(key, null);
}

public static synchronized String get(String key, String defaultValue) throws Exception{
  Object
    obj;

  // The file is loaded lazily on first use; synchronized, so no caller reads the table while
  // init is still filling it.
  if (envs == null)
    init();

  obj = envs.get(key); // get the value
  if (obj==null)
    return defaultValue;
  return (String)obj;
}

public static synchronized Enumeration envs() throws Exception{
  if (envs == null)
    init();
  // Returns the names only. The set is empty when no file was loaded.
  return envs.keys();
}

}
