package com.lanverex.tachoapp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for objects.
 */
public class Objects {

	/**
	 * Converts every item of the list to its text.
	 * @param list items to convert
	 * @return list of the items' texts, in the same order
	 */
	public static List<String> toString(List<?> list) {
		List<String> result = new ArrayList<>();
		for (Object item : list) {
			// String.valueOf gives the text "null" for a null item instead of throwing.
			result.add(String.valueOf(item));
		}
		return result;
	}

}
