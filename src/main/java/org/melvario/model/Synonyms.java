/*
 * Holds a non-empty array of words, strings or longs, that name the same thing. Two instances are
 * equal when any word of one loosely matches any word of the other. So equality does not carry
 * over: {a,b} equals {b,c} and {b,c} equals {c,d}, but {a,b} and {c,d} share nothing. The merging
 * constructor joins two word sets and drops duplicates.
 */
package org.melvario.model;

import android.support.annotation.NonNull;

import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * synonyms
 * object
 */
public class Synonyms implements Serializable {

	public Synonyms(@NonNull Synonyms left, @NonNull Synonyms right) {
		// LinkedHashSet keeps the left words first and drops words that are equal under equals, so
		// [a,b] merged with [b,c] gives [a,b,c]; both inputs are non-empty, so the result is too.
		LinkedHashSet<Object> set = new LinkedHashSet<>(left.words.length + right.words.length);
		CollectionUtils.addArrayItems(set, left.words);
		CollectionUtils.addArrayItems(set, right.words);
		this.words = set.toArray();
	}

	public Synonyms(@NonNull TypeDescriptor typeDescriptor) {
		// This gives two words: the descriptor's code and its resolved name.
		this(typeDescriptor.getCode(), DrawableFactory.resolve(typeDescriptor.getNameDesc()));
	}

	/**
	 * Empty input is rejected so that first() always has a word.
	 */
	public Synonyms(@NonNull String... words) {
		if (words.length <= 0)
			throw new IllegalArgumentException("synonym object count must larger than 0");
		// The caller's array is stored itself, not copied, so later writes to that array show
		// through here.
		this.words = words;
	}

	public Synonyms(@NonNull Long... words) {
		if (words.length <= 0)
			throw new IllegalArgumentException("synonym object count must larger than 0");
		this.words = words;
	}

	public static boolean containsAny(@NonNull Object left[], @NonNull Object right[]) {
		// This checks every pair, left times right, and returns true at the first loose match; an
		// empty array on either side gives false.
		for (Object word : left)
			for (Object o : right)
				if (ObjectUtils.equalsLoosely(word, o))
					return true;
		return false;
	}

	public Object first() {
		return this.words[0];
	}

	public List<Object> toList() {
		// The list is a fixed-size view backed by the word array.
		return Arrays.asList(this.words);
	}

	public boolean contains(Object target) {
		if (target == null) return false;
		if (this == target) return true;
		if (Synonyms.class.isInstance(target)) {
			Synonyms another = (Synonyms) target;
			// Another Synonyms matches when the two share any word, not when one holds the other
			// whole.
			return containsAny(words, another.words);
		}
		for (Object word : this.words)
			if (ObjectUtils.equalsLoosely(word, target))
				return true;
		return false;
	}

	@Override
	public boolean equals(Object target) {
		if (this == target) return true;
		if (target == null || getClass() != target.getClass()) return false;
		Synonyms another = (Synonyms) target;

		// Every word of the target is checked through contains, so one shared word is enough for
		// equality.
		for (Object word : another.words)
			if (contains(word)) return true;
		return false;
	}

	@Override
	public int hashCode() {
		// Equal instances may share any word, so no single word can decide the hash.
		return Synonyms.class.hashCode();
	}

	@Override
	public String toString() {
		return "[" + ObjectUtils.Joiner.joinFlattened(",", words) + "]";
	}

	private final Object words[];
}
