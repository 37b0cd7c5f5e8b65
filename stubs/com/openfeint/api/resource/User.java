// Stand-in for OpenFeint's user record (see OpenFeint.java): only the name the game reads.
package com.openfeint.api.resource;

public class User {
	public String name;
}
