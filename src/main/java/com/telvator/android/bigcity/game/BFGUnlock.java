/*
 * Serializable flag that starts locked and can only be turned on.
 */
package com.telvator.android.bigcity.game;

import java.io.Serializable;

public class BFGUnlock implements Serializable {
	private boolean unlock;
	/**
	 * A fixed version id keeps previously serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -8691117116177072859L;

	public BFGUnlock(){
		unlock = false;
	}
	public void unlock(){
		unlock = true;
	}
	
	public boolean isUnlock(){
		return unlock;
	}
}
