package com.telvefen.commerce;

/**
 * A generic exception thrown by the order calculators.
 */
public abstract class PxCalculatorException
  extends Exception {

  PxCalculatorException(String strMessage) {
    super(strMessage);
  }

}
