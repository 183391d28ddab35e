package com.telvefen.commerce;

/**
 * Exception thrown by calculators when they encounter a problem
 * with a promotion that was supposed to have been applied to the
 * order being calculated.
 * <p>
 * For example, a promotion with an expiration date already passed,
 * or a promotion based on a price that the current order doesn't match.
 */
public class PxBadPromotionException
  extends PxCalculatorException {

  PxBadPromotionException(String strMessage) {
    super(strMessage);
  }

}
