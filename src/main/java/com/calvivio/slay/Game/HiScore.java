/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvivio.slay.Game;

public class HiScore {

}
