package org.apache.catalina.valves;

import java.io.CharArrayWriter;

/**
 * 输出到控制台
 */
public class AccessConsoleValve extends AbstractAccessLogValve {

	@Override
	protected void log(CharArrayWriter message) {
		// The char[] overload prints the characters themselves, not the array reference.
		System.out.println(message.toCharArray());
	}
}
