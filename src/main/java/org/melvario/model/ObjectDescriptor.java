/*
 * Identifies an object by a type string, a gid (returned by getSequence) and an id.
 * ObjectDescriptors builds immutable ObjectDescriptorImpl instances from raw values, from another
 * descriptor, from a mutable holder's object, or by parsing a URI string. Parsing rejects strings
 * that name a type but neither a gid nor an id. Two descriptors are equal when their types match
 * loosely and both numbers are equal.
 */
package org.melvario.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.io.Serializable;

public interface ObjectDescriptor extends Serializable, ObjectKey, Entity {

	/**
	 * Holds exactly the unset gid and unset id pair, the combination parse rejects as invalid.
	 */
	public static ObjectDescriptor NULL = new ObjectDescriptorImpl("NULL", DEFAULT_ID, ZERO_ID);

	public static class ObjectDescriptors {

		public static ObjectDescriptorImpl fromTypeAndId(@NonNull String type, long id) {
			return new ObjectDescriptorImpl(type, DEFAULT_ID, id);
		}

		public static ObjectDescriptorImpl fromTypeGidAndId(@NonNull String type, long sequence, long id) {
			return new ObjectDescriptorImpl(type, sequence, id);
		}

		/**
		 * Copies type, gid and id from the holder's object, so later changes to that object do not
		 * reach the copy.
		 */
		public static ObjectDescriptorImpl fromMutable(MutableObject.MutableObjectHolder mutable) {
			return fromDescriptor(mutable.getObject());
		}

		public static ObjectDescriptorImpl fromDescriptor(@NonNull ObjectDescriptor descriptor) {
			return new ObjectDescriptorImpl(descriptor);
		}

		/**
		 * Parses a descriptor URI whose path is the type and whose optional
		 * query parameters "gid" and "id" identify the object.
		 *
		 * @param single the descriptor string
		 * @return the descriptor, or null if the string is empty or invalid
		 */
		@Nullable
		public static ObjectDescriptor parse(String single) {
			if (ObjectUtils.isEmpty(single)) return null;
			Uri uri = Uri.parse(single);

			// type
			String path = uri.getPath();
			// Example: "/photo?gid=5&id=7" has path "/photo" and parses; a relative string such as
			// "photo?id=7" has no leading slash and is rejected.
			if (ObjectUtils.isEmpty(path) || !path.startsWith("/")) {
				LogUtil.warn("ObjectDescriptor", "invalid url: " + single, null);
				return null;
			}
			// The type is everything after the first slash, so "/a/b" gives type "a/b".
			String type = path.substring(1);
			if (ObjectUtils.isEmpty(type)) {
				LogUtil.warn("ObjectDescriptor", "invalid url: " + single, null);
				return null;
			}
			// optional: gid & id
			String gidString = uri.getQueryParameter("gid");
			String idString = uri.getQueryParameter("id");
			long gid, id;
			// Missing parameters take the unset markers; any exception while converting a
			// parameter makes the whole string invalid.
			try {
				gid = ObjectUtils.toLong(gidString, TypedItem.DEFAULT_ID.longValue());
				id = ObjectUtils.toLong(idString, TimedKey.ZERO_ID.longValue());
			} catch (Exception e) {
				LogUtil.warn("ObjectDescriptor", "invalid url: " + single, null);
				return null;
			}
			// With both numbers unset the string identifies no object, so it is rejected.
			if (TypedItem.DEFAULT_ID.longValue() == gid && TimedKey.ZERO_ID.longValue() == id) {
				LogUtil.warn("ObjectDescriptor", "invalid url: " + single, null);
				return null;
			}
			return new ObjectDescriptorImpl(type, gid, id);
		}

	}

	/**
	 * Immutable: fields are final and there are no setters, so instances can be shared; clone
	 * delegates to copy instead of Object.clone.
	 */
	class ObjectDescriptorImpl implements Copyable, ObjectDescriptor {

		@NonNull
		private final String type;
		private final long gid;
		private final long id;

		@Override
		public Object clone() {
			return copy();
		}

		protected ObjectDescriptorImpl(MutableObject.MutableObjectHolder mutable) {
			this(mutable.getObject());
		}

		protected ObjectDescriptorImpl(@NonNull ObjectDescriptor descriptor) {
			this(descriptor.getType(), descriptor.getSequence(), descriptor.getId());
		}

		protected ObjectDescriptorImpl(@NonNull String type, long sequence, long id) {
			this.type = type;
			this.gid = sequence;
			this.id = id;
		}

		@Override
		public String toString() {
			return "ObjectDescriptor{" +
						"type='" + getType() + '\'' +
						", gid=" + getSequence() +
						", id=" + getId() +
						'}';
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			// The exact class check means a subclass instance never equals a plain
			// ObjectDescriptorImpl.
			if (obj == null || getClass() != obj.getClass()) return false;

			ObjectDescriptorImpl that = (ObjectDescriptorImpl) obj;

			if (!ObjectUtils.equalsLoosely(this.getType(), that.getType())) return false;
			if (this.getSequence() != that.getSequence()) return false;
			return this.getId() == that.getId();
		}

		@Override
		public int hashCode() {
			// Combines the type's hash with each long folded to an int by XOR of its high and low
			// 32 bits, using the usual multiplier 31.
			return ((this.getType().hashCode()) * 31 + (int) (this.getSequence() ^ (this.getSequence() >>> 32))) * 31 + (int) (this.getId() ^ (this.getId() >>> 32));
		}

		@Override
		@NonNull
		public String getType() {
			return type;
		}

		@Override
		public long getSequence() {
			return gid;
		}

		@Override
		public long getId() {
			return id;
		}

		public ObjectDescriptorImpl copy() {
			return new ObjectDescriptorImpl(type, gid, id);
		}
	}

}
