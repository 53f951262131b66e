/*
 * A PositionSource that also returns, through getSource, the ProviderLocation behind its position.
 */
package org.melvario.location;

/* -------------------------------------------------------------
       类名:        LocationSource
       描述:        定位来源
   ------------------------------------------------------------- */
public interface LocationSource extends PositionSource {
    ProviderLocation getSource();
}
