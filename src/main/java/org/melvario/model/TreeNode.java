/*
 * Builds a tree from a flat list of items, using a key function that gives each item an id, a path
 * of ancestor ids and a sort key. buildTree maps nodes by id and attaches each to the node named
 * by the last id in its path. It then sorts every node's children by sort key and returns the node
 * whose path is empty. flatten walks the result depth first, listing each parent before its
 * children.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode<ID, T> {

	private final T data;
	private final List<TreeNode<ID, T>> children = new ArrayList<>();
	private TreeNode<ID, T> parent = null;

	private TreeNode(@NonNull T data) {
		if (data == null)
			throw new IllegalArgumentException("tree node data not allow null");
		this.data = data;
	}

	@NonNull
	public T getData() {
		return this.data;
	}

	/**
	 * This counts the parent links up to the root, so a root is 0 and its direct children are 1.
	 */
	public int getDepth() {
		int count = 0;
		TreeNode<ID, T> t = parent;
		while (t != null) {
			t = t.parent;
			count++;
		}
		return count;
	}

	@NonNull
	public List<TreeNode<ID, T>> getChildren() {
		// The live list is returned, so changes to it alter the tree without updating each child's
		// parent link.
		return this.children;
	}

	@SafeVarargs
	private final void addChildren(@NonNull TreeNode<ID, T>... children) {
		for (TreeNode<ID, T> t : children) {
			// The child's parent link is set, but the child is not removed from any earlier
			// parent's list.
			t.parent = this;
			this.children.add(t);
		}
	}

	public static class TreeNodeUtil {

		public static <ID, T> TreeNode<ID, T> buildTree(@NonNull List<T> datas, @NonNull TreeNodeKey<ID, T> keyFunc) {
			Map<ID, TreeNode<ID, T>> map = new HashMap<>();
			// If two items share an id, the later item's node replaces the earlier one, which then
			// never enters the tree.
			for (T t : datas)
				map.put(keyFunc.getNodeId(t), new TreeNode<>(t));

			TreeNode<ID, T> root = null;
			// link to parent
			for (TreeNode<ID, T> child : map.values()) {
				// Only the last entry of the path is read, as the direct parent; a path of [1, 4]
				// links the node under id 4.
				ID[] pathId = keyFunc.getParentIds(child.data);

				if (pathId.length == 0) {
					// If several items have an empty path, the last one in HashMap iteration order
					// becomes the root and the others stay detached.
					root = child;
					continue;
				}


				TreeNode<ID, T> parent = map.get(pathId[pathId.length - 1]);
				if (parent != null)
					parent.addChildren(child);
				else
					LogUtil.error("TreeNodeUtil", "parent not found: " + pathId[pathId.length - 1], null);
			}

			//sort
			NodeComparator<ID, T> comparator = new NodeComparator<>(keyFunc);

			// Sorting waits until every link is made, so each child list is complete when it is
			// sorted.
			for (TreeNode<ID, T> child : map.values()) {

				Collections.sort(child.children, comparator);
			}

			// This is null when no item has an empty path, including when the list is empty.
			return root;
		}

		public static <ID, T> List<TreeNode<ID, T>> flatten(@Nullable TreeNode<ID, T> root) {
			List<TreeNode<ID, T>> list = new ArrayList<>();
			if (root != null)
				collect(list, root);
			return list;
		}

		private static <ID, T> void collect(@NonNull List<TreeNode<ID, T>> buff, @NonNull TreeNode<ID, T> node) {
			if (buff == null || node == null) return;
			buff.add(node);
			for (TreeNode<ID, T> child : node.getChildren())
				collect(buff, child);
		}

		private static class NodeComparator<ID, T> implements Comparator<TreeNode<ID, T>> {

			private final TreeNodeKey<ID, T> keyFunc;

			@Override
			public int compare(TreeNode<ID, T> lhs, TreeNode<ID, T> rhs) {
				return compareKeys(lhs, rhs);
			}

			NodeComparator(@NonNull TreeNodeKey<ID, T> keyFunc) {
				this.keyFunc = keyFunc;
			}

			public int compareKeys(TreeNode<ID, T> left, TreeNode<ID, T> right) {

				// Subtracting gives ascending order: sort keys 3 and 5 give -2, so the node with
				// key 3 comes first.
				return keyFunc.getSortKey(left.data) - keyFunc.getSortKey(right.data);
			}
		}
	}

	public interface TreeNodeKey<ID, T> {

		ID[] getParentIds(@NonNull T data);

		ID getNodeId(@NonNull T data);

		int getSortKey(@NonNull T data);
	}
}
