/*
 * Supplies the ArgumentsBuilder used to create arguments for a request.
 */
package com.melvario.yomemory.common.book.ui;

public interface ArgumentsBuilderProvider {

    ArgumentsBuilder getArgumentsBuilder();

}
