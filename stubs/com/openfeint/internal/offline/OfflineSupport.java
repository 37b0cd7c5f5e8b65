// Stand-in for OpenFeint's offline store (see OpenFeint.java): nothing is kept offline, so no
// achievement has any progress there.
package com.openfeint.internal.offline;

public final class OfflineSupport {
	private OfflineSupport() {
	}

	public static float getClientCompletionPercentage(String resourceID) {
		return 0f;
	}
}
