/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telvefen.demo;

class PxMailingAddress$1
{
}
