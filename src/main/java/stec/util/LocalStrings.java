package stec.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
  Repository for local strings, templating the Java 1.1 ResourceBundle
  methods.
  */
public final class LocalStrings
  {
  private ResourceBundle resource_bundle;

  /**
    Create a local string repository for a class.
    @param class_name class name used to generate the property file name.
    */
  public LocalStrings(String class_name)
    {
    // ResourceBundle throws MissingResourceException when no bundle with this name exists.
    resource_bundle = ResourceBundle.getBundle(class_name);
    }

  /**
    Create a local string repository for a class, specifying class loader.
    @param class_loader class loader for class
    @param class_name class name used to generate the property file name.
    @see LocalStrings(String)
    */
  public LocalStrings(ClassLoader class_loader, String class_name)
    {
    // The bundle is found for the default locale at the time of construction, through the given
    // class loader.
    resource_bundle = ResourceBundle.getBundle(class_name,Locale.getDefault(),class_loader);
    }

  /**
    A simple method for returning a local string based on the
    passed in string id
    @param id id of local string
    @return local-string corresponding to id
    */
  public final String getLocalString(String id)
    {
    // An empty argument array is still passed through MessageFormat, so the quote and brace rules
    // apply to every message.
    return getLocalString(id,new Object[0]);
    }

  /**
    Get local string using an array of parameters and 0-based "{0}"
    numbered parameters.
    @param id message resource id
    @param parameters array of parameters for message formatting
    @return interpolated parameters into message
    @see java.text.MessageFormat
    */
  public final String getLocalString(String id,Object parameters[])
    {
    // A missing id makes getString throw MissingResourceException and not return null.
    String message = resource_bundle.getString(id);
    // MessageFormat treats single quotes as escapes, so a literal apostrophe in a message must be
    // doubled.
    return MessageFormat.format(message,parameters);
    }

  /**
    Get a local string using a single parameter.
    @param id message resource id
    @param parameter message parameter
    @see getLocalString(String,Object[])
    */
  public final String getLocalString(String id,String parameter)
    {
    Object parameters[] = new Object[1];

    parameters[0] = parameter;

    return getLocalString(id,parameters);
    }

  /**
    Get a local string using two parameters.
    @param id message resource id
    @param parameter1 message parameter
    @param parameter2 message parameter
    @see getLocalString(String,Object[])
    */
  public final String getLocalString(String id,String parameter1,String parameter2)
    {
    Object parameters[] = new Object[2];

    parameters[0] = parameter1;
    parameters[1] = parameter2;

    return getLocalString(id,parameters);
    }

  /**
    Get a local string using three parameters.
    @param id message resource id
    @param parameter1 message parameter
    @param parameter2 message parameter
    @param parameter3 message parameter
    @see getLocalString(String,Object[])
    */
  public final String getLocalString(String id,String parameter1,String parameter2,String parameter3)
    {
    Object parameters[] = new Object[3];

    parameters[0] = parameter1;
    parameters[1] = parameter2;
    parameters[2] = parameter3;

    return getLocalString(id,parameters);
    }

  /**
    Get a local string using four parameters.
    @param id message resource id
    @param parameter1 message parameter
    @param parameter2 message parameter
    @param parameter3 message parameter
    @param parameter4 message parameter
    @see getLocalString(String,Object[])
    */
  public final String getLocalString(String id,String parameter1,String parameter2,String parameter3,String parameter4)
    {
    Object parameters[] = new Object[4];

    parameters[0] = parameter1;
    parameters[1] = parameter2;
    parameters[2] = parameter3;
    parameters[3] = parameter4;

    return getLocalString(id,parameters);
    }
  }
