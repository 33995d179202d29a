/*
 * An empty public class; it declares no fields, methods or constructors.
 */
package com.elvotia.air.api;

public class MyClass {
}
