package com.nortetix.ftpeek;

import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import org.junit.Before;

/**
 * Loads the plug-in by name and calls its functions by name, as the host does, with error
 * capture on so that a failing call shows no dialog.
 */
public abstract class PluginTestCase {
  protected RegisterablePlugin plugin;

  @Before
  public void startPlugin() throws Exception {
    plugin = start( (short)1 );
    call( "FTPeek_SetErrorCapture", "1" );
  }

  protected static RegisterablePlugin start( short applicationType ) throws Exception {
    RegisterablePlugin plugin = (RegisterablePlugin)Class.forName( "com.nortetix.ftpeek.FTPeekPlugin" ).getDeclaredConstructor().newInstance();
    plugin.start( applicationType );
    return plugin;
  }

  protected String call( String function, String... values ) {
    FMType[] texts = new FMType[values.length];
    for( int i = 0; i < values.length; i++ ) {
      texts[i] = new FMText( values[i] );
    }
    FMType result = plugin.call( function, texts );
    return result == null ? null : result.toString();
  }

  protected String lastError() {
    return call( "FTPeek_LastError" );
  }
}
