package org.melvario.mvc;

/**
 * 使能标记持有接口.
 *
 */
public interface Flagged {

    /**
     * 获取标记.
     *
     * @return 标记.
     */
    FlagPair getFlags();
}
