package com.telvefen.commerce;

/**
 * Placeholder for credit card charging support; currently empty.
 */
public class PxVerisignCredit
{
}
