/*
 * Walks the sorted, de-duplicated numeric card numbers, counting up from 1, and stops at the first
 * gap. For example, 1, 2, 4 give "3", and no usable numbers give "1".
 */
package com.lanverex.tachoapp.card;

import com.lanverex.tachoapp.model.Card;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class Cards {

	public static String getNextNumber(Collection<Card> cards) {
		Set<Integer> numbers = new TreeSet<Integer>();
		for (Card card : cards) {
			if (!StringUtils.isBlank(card.getNumber())) {
				try {
					// Numbers that fail to parse are skipped.
					numbers.add(Integer.parseInt(card.getNumber()));
				}
				catch (Exception e) {
				}
			}
		}
		int result = 1;
		for (int n : numbers) {
			if (n > result) {
				break;
			}
			result++;
		}
		return "" + result;
	}

}
