/*
 * A serializable ArrayList type that holds DelayedAction items.
 */
package com.telvator.android.bigcity.game;

import java.util.ArrayList;

public class DelayedActionList extends ArrayList<DelayedAction> {

	private static final long serialVersionUID = -90359082555215378L;

}
