/*
 * Holds package-wide length and radix limits and a conformance-output flag; the constructor throws
 * to prevent instantiation.
 */
package org.fpe4j;

class Constants {
	
	static final boolean CONFORMANCE_OUTPUT = false;
	
	static final int MINLEN = 2;
	
	static final int MAXLEN = 4096;
	
	static final int MINRADIX = 2;
	
	static final int MAXRADIX = 65536;
	
	Constants() {
		throw new RuntimeException("The Constants class cannot be instantiated.");
	}

}
