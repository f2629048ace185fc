/*
 * Declares an empty class with no fields or methods.
 */
package com.dorvavan.championeleven;

public class Constants {
}
