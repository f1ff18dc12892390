/*
 * Holds a package-private name and phone pair with no behavior.
 */
package com.quanovo.data;

public class ContactFilter {
	
	String name;
	String phone;
	
}
