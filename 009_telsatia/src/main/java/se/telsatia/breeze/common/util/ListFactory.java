package se.telsatia.breeze.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListFactory {

	/**
	 * A new changeable list that starts with the given items.
	 */
	@SafeVarargs
	public static <T> List<T> listWith(T... items) {
		// Copied into an ArrayList so the list can grow, which Arrays.asList alone cannot.
		return new ArrayList<>(Arrays.asList(items));
	}
}
