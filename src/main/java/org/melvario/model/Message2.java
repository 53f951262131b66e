/*
 * Holds a message as either literal text or an Android string resource id, optionally with format
 * arguments. toString resolves it through DrawableFactory and caches the string, and equality and
 * ordering compare those resolved strings. So a text message and a resource message that give the
 * same text are equal. of with empty text and ofResIdWithArgs with id zero both return the shared
 * NULL; ofResId(0) builds a new zero-id instance instead.
 */
package org.melvario.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Message
 */
public abstract class Message2 implements Serializable, Comparable {


	/**
	 * NULL is a resource message with id zero, which resolve turns into null.
	 */
	public static final Message2 NULL = ofResId(0);
	/**
	 * The cache is transient, so a deserialized message resolves again on its first toString.
	 */
	private transient String string = null;

	@Override
	public int compareTo(@NonNull Object o) {
		return compareMessage((Message2) o);
	}

	/**
	 * The private constructor means only the nested classes can extend this type.
	 */
	private Message2() {
	}

	/**
	 * 建立 <code>Message</code>.
	 *
	 * @param nullable 可為空
	 * @return 建立的 <code>Message</code>
	 */
	@NonNull
	public static Message2 of(@Nullable CharSequence nullable) {
		if (ObjectUtils.isEmpty(nullable)) return NULL;
		return new TextMessage(nullable);
	}

	/**
	 * 建立 <code>Message</code>.
	 *
	 * @param resId android 資源的 id
	 * @return 建立的 <code>Message</code>
	 */
	@NonNull
	public static Message2 ofResId(int resId) {
		return new ResIdMessage(resId);
	}

	/**
	 * 建立 <code>Message</code>.
	 *
	 * @param resId android 資源的 id
	 * @param param 訊息格式化參數
	 * @return 建立的 <code>Message</code>
	 */
	@NonNull
	public static Message2 ofResIdWithArgs(int resId, @NonNull Object... param) {
		if (resId == 0) return NULL;
		return new ResIdMessage(resId, param);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		// isInstance is used rather than an exact class check, so messages of different subclasses
		// can still be equal.
		if (!(Message2.class.isInstance(o))) return false;
		return ObjectUtils.equalsStrings(this.toString(), o.toString());
	}

	/**
	 * 比較訊息內容.
	 *
	 * @param o 目標物件
	 * @return 差異大小, 0表示兩物件相等
	 */
	public int compareMessage(@NonNull Message2 o) {
		return this.toString().compareTo(o.toString());
	}

	@Override
	public final String toString() {
		// A non-null result is resolved once and reused; a null result is not cached, so it is
		// resolved again on every call.
		if (this.string == null)
			this.string = DrawableFactory.resolve(this);
		return this.string;
	}

	/**
	 * 取得訊息字串.
	 *
	 * @param context android {@link Context}
	 * @return 訊息字串
	 */
	public abstract String resolve(@NonNull Context context);

	static class TextMessage extends Message2 {

		@Override
		public int compareTo(@NonNull Object o) {
			return super.compareMessage((Message2) o);
		}

		@NonNull
		final CharSequence string;
		final Object[] args;

		private TextMessage(@NonNull CharSequence txt) {
			this.string = txt;
			this.args = null;
		}

		@Override
		public int hashCode() {
			if (ObjectUtils.isEmpty(this.string))
				return 0;
			// args is always null in this class, and Arrays.hashCode(null) is 0, so text "a" (hash
			// 97) gives 97 * 31 = 3007.
			return string.hashCode() * 31 + Arrays.hashCode(this.args);
		}

		@Override
		public String resolve(@NonNull Context context) {
			if (this.args == null)
				return String.valueOf(this.string);
			return String.format(String.valueOf(this.string), this.args);
		}
	}

	static class ResIdMessage extends Message2 {

		@Override
		public int compareTo(@NonNull Object o) {
			return super.compareMessage((Message2) o);
		}

		final int id;
		final Object[] args;

		private ResIdMessage(int resId) {
			this.id = resId;
			this.args = null;
		}

		private ResIdMessage(int resId, Object... param) {
			this.id = resId;
			this.args = param;
		}

		@Override
		public int hashCode() {
			if (this.id == 0) return 0;
			// With no args, id 1 hashes to 1 * 31 + 0 = 31.
			return id * 31 + Arrays.hashCode(this.args);
		}

		@Override
		public String resolve(@NonNull Context context) {
			// Id zero returns null instead of asking Context.getString, which throws for an id it
			// cannot find.
			if (this.id == 0) return null;
			if (this.args == null)
				return context.getString(this.id);
			// The args fill the format specifiers of the resource string.
			return context.getString(this.id, this.args);
		}
	}
}
