/*
 * An empty public class; it holds no state or behaviour.
 */
package com.welberio.taximongerdriver;

public class Testing {

}
