// Stand-in for the OpenFeint sign-in service, which no registry serves and which is not rebuilt:
// no player is ever signed in.
package com.openfeint.api;

import com.openfeint.api.resource.User;

public final class OpenFeint {
	private OpenFeint() {
	}

	public static boolean isUserLoggedIn() {
		return false;
	}

	public static User getCurrentUser() {
		return null;
	}
}
