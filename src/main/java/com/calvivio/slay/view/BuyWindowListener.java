/*
 * Receives BuyWindow's left-half and right-half buy taps.
 */
package com.calvivio.slay.view;

public interface BuyWindowListener
{
  void onLeftBuy();
  void onRightBuy();
}
