/*
 * DianePie takes no arguments, returns nothing and runs no statements.
 */
package com;

/** Hook the banner screens call once their banner is set up. */
public class TryRoom {

	public static void DianePie() {
		// Nothing is passed in or read back; there is no further banner work to do here.
	}
}
