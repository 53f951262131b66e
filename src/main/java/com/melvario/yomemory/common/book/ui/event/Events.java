package com.melvario.yomemory.common.book.ui.event;

/**
 * Declares no members, so it carries no state or behaviour.
 */
public class Events {

}
