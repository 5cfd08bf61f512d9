/*
 * Declares an empty class with no fields or methods.
 */
package com.welberio.taximongerdriver;

public class Test {

}
