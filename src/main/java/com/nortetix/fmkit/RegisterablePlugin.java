package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Base of a plug-in that the host loads. The host hands in its application type through start,
 * lists the functions (the public methods whose names contain '_') and calls them by name. There
 * is no licence server and no key: every registration is refused.
 */
public abstract class RegisterablePlugin {
  private static final Logger log = Logger.getLogger( RegisterablePlugin.class.getName() );

  private Short applicationType;
  private boolean errorCapture;
  private String lastError = "";
  private final List<StaticFunction> functions = new ArrayList<StaticFunction>();

  public abstract QuadChar getShortId();

  public abstract String getName();

  public abstract String getHelpText();

  /**
   * Called by the host with its application type before any function is listed or called.
   */
  public void start( short applicationType ) {
    this.applicationType = applicationType;
    init();
  }

  /**
   * Collects the functions. A method named after a function plus "Prototype" gives that function
   * its prototype and is no function itself.
   */
  public void init() {
    functions.clear();
    Method[] methods = getClass().getMethods();
    Arrays.sort( methods, Comparator.comparing( Method::getName ) );
    for( Method method : methods ) {
      String name = method.getName();
      if( !name.contains( "_" ) || name.endsWith( "Prototype" ) && hasMethod( methods, name.substring( 0, name.length() - "Prototype".length() ) ) ) {
        continue;
      }
      StaticFunction function = new StaticFunction( method, prototypeFor( method, methods ) );
      if( customizeFunction( function ) ) {
        functions.add( function );
      }
    }
  }

  private static boolean hasMethod( Method[] methods, String name ) {
    for( Method method : methods ) {
      if( method.getName().equals( name ) ) {
        return true;
      }
    }
    return false;
  }

  private String prototypeFor( Method method, Method[] methods ) {
    FMFunction annotation = method.getAnnotation( FMFunction.class );
    if( annotation != null && annotation.prototype().length() > 0 ) {
      return annotation.prototype();
    }
    for( Method each : methods ) {
      if( each.getName().equals( method.getName() + "Prototype" ) && each.getParameterCount() == 0 ) {
        try {
          return String.valueOf( each.invoke( this ) );
        }
        catch( ReflectiveOperationException e ) {
          log.log( Level.WARNING, "Could not read the prototype of " + method.getName(), e );
        }
      }
    }
    return "";
  }

  /**
   * Lets the plug-in adjust each function; false leaves the function out.
   */
  public boolean customizeFunction( StaticFunction function ) {
    return true;
  }

  public List<StaticFunction> getFunctions() {
    return functions;
  }

  /**
   * Calls a function with the host's values. A call that throws gives the text ERROR; its message
   * is kept for LastError and, unless error capture is on, shown to the user.
   */
  public FMType call( String name, FMType... values ) {
    try {
      Method method = null;
      for( StaticFunction function : functions ) {
        if( function.getName().equals( name ) ) {
          method = function.getMethod();
        }
      }
      if( method == null ) {
        throw new IllegalArgumentException( "There is no function named " + name );
      }
      Class<?>[] types = method.getParameterTypes();
      Object[] arguments = new Object[types.length];
      for( int i = 0; i < types.length; i++ ) {
        if( i == types.length - 1 && types[i] == String[].class ) {
          String[] rest = new String[Math.max( 0, values.length - i )];
          for( int n = 0; n < rest.length; n++ ) {
            rest[n] = values[i + n] == null ? null : values[i + n].toString();
          }
          arguments[i] = rest;
        }
        else {
          arguments[i] = convert( i < values.length ? values[i] : null, types[i] );
        }
      }
      return (FMType)method.invoke( this, arguments );
    }
    catch( Exception e ) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      lastError = cause.getMessage() != null ? cause.getMessage() : cause.toString();
      log.log( Level.FINE, name + " failed", cause );
      if( !errorCapture ) {
        showError( lastError );
      }
      return new FMText( "ERROR" );
    }
  }

  private static Object convert( FMType value, Class<?> type ) {
    if( type == boolean.class ) {
      String text = value == null ? "" : value.toString().trim();
      return "1".equals( text ) || "true".equalsIgnoreCase( text );
    }
    if( type == int.class ) {
      return value == null ? 0 : (int)Double.parseDouble( value.toString().trim() );
    }
    if( value == null || type.isInstance( value ) ) {
      return value;
    }
    if( type == String.class ) {
      return value.toString().length() == 0 ? null : value.toString();
    }
    if( type == FMTextReader.class ) {
      return new FMTextReader( value.toString() );
    }
    throw new IllegalArgumentException( "Expected " + type.getSimpleName() + " but got: " + value );
  }

  private void showError( String message ) {
    if( GraphicsEnvironment.isHeadless() ) {
      log.warning( getName() + ": " + message );
    }
    else {
      JOptionPane.showMessageDialog( null, message, getName(), JOptionPane.ERROR_MESSAGE );
    }
  }

  /**
   * The project's version, written into plugin.properties beside the plug-in class by the build.
   */
  protected FMType defaultVersion() {
    Properties properties = new Properties();
    try( InputStream in = getClass().getResourceAsStream( "plugin.properties" ) ) {
      properties.load( in );
    }
    catch( IOException | NullPointerException e ) {
      throw new IllegalStateException( "The plug-in's version is not available", e );
    }
    return new FMText( properties.getProperty( "version" ) );
  }

  protected FMType defaultRegister( String licenseKey, String registeredTo ) throws InvalidLicenseException {
    throw new InvalidLicenseException( "The license key is invalid; " + getName() + " is not registered." );
  }

  protected FMType defaultLicenseInfo() {
    return new FMText( getName() + " is not registered." );
  }

  protected FMType defaultLastError() {
    return new FMText( lastError );
  }

  protected FMType defaultSetErrorCapture( boolean errorCapture ) {
    this.errorCapture = errorCapture;
    return successValue();
  }

  protected FMType successValue() {
    return new FMNumber( 1 );
  }

  protected Short getApplicationType() {
    return applicationType;
  }

  /**
   * The plug-in in which the current function is evaluated.
   */
  protected RegisterablePlugin getContext() {
    return this;
  }
}
