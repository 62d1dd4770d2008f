/*
 * Creates the XmlPullParserFactory on the first call and returns that same factory to every later
 * caller; synchronized keeps two threads from both creating one.
 */
package com.evriza.capptain;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlParsers {

	private static XmlPullParserFactory factory;

	public static synchronized XmlPullParserFactory getFactory() throws XmlPullParserException {
		if (factory == null) {
			factory = XmlPullParserFactory.newInstance();
		}
		return factory;
	}
}
