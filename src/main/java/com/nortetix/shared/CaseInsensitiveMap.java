package com.nortetix.shared;

import java.util.HashMap;
import java.util.Locale;

/**
 * A map whose String keys match in any case.
 */
public class CaseInsensitiveMap<V> extends HashMap<String, V> {

  @Override
  public V put( String key, V value ) {
    return super.put( key == null ? null : key.toLowerCase( Locale.ROOT ), value );
  }

  @Override
  public V get( Object key ) {
    return super.get( key instanceof String ? ( (String)key ).toLowerCase( Locale.ROOT ) : key );
  }
}
