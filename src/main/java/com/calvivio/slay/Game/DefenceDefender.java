/*
 * Holds two package-private integers, a level and a hex index.
 */
package com.calvivio.slay.Game;

public class DefenceDefender {

    int level;

    int hex;
}
