/*
 * Reads typed values from a loosely typed map, falling back to a default.
 */
package emc.captiva.mobile.sdk;

import java.util.Map;

class CoreHelper
{
	static <T> T getValue( Map<String, Object> map, String name, T expectedDefaultValue )
	{
		if ( map == null )
			return expectedDefaultValue;
		
		Object returnValue = map.get( name );
		if ( returnValue == null )
			return expectedDefaultValue;
		
		// A null default has no type to check against, so the stored value is cast without a
		// check.
		if ( expectedDefaultValue == null )
			return (T) returnValue;
		
		// Only an exact class match counts: an Integer stored under a Long default of 0L yields
		// 0L.
		return returnValue.getClass().equals( expectedDefaultValue.getClass() ) ? (T) returnValue : expectedDefaultValue;
	}
}
