package org.melvario.model;

import android.support.annotation.NonNull;

/**
 * 提供物件定義參照介面.
 *
 * @param <T> 型態代碼
 */
public interface TypedItem<T extends TypeDescriptor> extends Entity {

	/**
	 * 取得物件型態代碼.
	 *
	 * @return 物件型態代碼
	 */
	@NonNull
	T getEntity();
}
