// Stand-in for OpenFeint's achievement service (see OpenFeint.java). It holds the game's
// catalogue of 20 achievements, BCA_ACH_00 to BCA_ACH_19, and their states in memory: unlock marks
// one and answers onSuccess, list answers the whole catalogue.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievement {
	private static final Map<String, Boolean> catalogue = new LinkedHashMap<String, Boolean>();
	static {
		for (int i = 0; i < 20; i++)
			catalogue.put(String.format("BCA_ACH_%02d", i), Boolean.FALSE);
	}

	public boolean isUnlocked;
	private final String resourceID;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
		synchronized (catalogue) {
			isUnlocked = Boolean.TRUE.equals(catalogue.get(resourceID));
		}
	}

	public String resourceID() {
		return resourceID;
	}

	/**
	 * Unlike OpenFeint, which reports an unlock to its server and calls back later, this stub
	 * marks it in memory and calls back at once.
	 */
	public void unlock(UnlockCB cb) {
		boolean newUnlock;
		synchronized (catalogue) {
			if (!catalogue.containsKey(resourceID)) {
				if (cb != null)
					cb.onFailure("unknown achievement " + resourceID);
				return;
			}
			newUnlock = !Boolean.TRUE.equals(catalogue.put(resourceID, Boolean.TRUE));
		}
		isUnlocked = true;
		System.out.println("OpenFeint Achievement unlocked: " + resourceID);
		if (cb != null)
			cb.onSuccess(newUnlock);
	}

	/** For tests only: every achievement locked again. */
	public static void resetForTest() {
		synchronized (catalogue) {
			for (String id : catalogue.keySet())
				catalogue.put(id, Boolean.FALSE);
		}
	}

	/** For tests only: whether the service holds this achievement unlocked. */
	public static boolean isUnlockedForTest(String id) {
		synchronized (catalogue) {
			return Boolean.TRUE.equals(catalogue.get(id));
		}
	}

	public static void list(ListCB cb) {
		List<Achievement> result = new ArrayList<Achievement>();
		synchronized (catalogue) {
			for (String id : catalogue.keySet())
				result.add(new Achievement(id));
		}
		if (cb != null)
			cb.onSuccess(result);
	}

	public static abstract class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public void onFailure(String exceptionMessage) {
		}
	}

	public static abstract class ListCB {
		public abstract void onSuccess(List<Achievement> achievements);

		public void onFailure(String exceptionMessage) {
		}
	}
}
