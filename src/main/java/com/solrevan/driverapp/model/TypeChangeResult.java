/*
 * Empty class with no fields or methods.
 */
package com.solrevan.driverapp.model;

public class TypeChangeResult {
}
