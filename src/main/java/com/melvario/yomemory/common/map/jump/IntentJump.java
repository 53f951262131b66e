/*
 * Turns a jump into an ACTION_VIEW intent whose data URI the subclasses shape. The latitude text
 * fills the URL builder's protocol slot, the longitude text its host and the label its path.
 * buildQuery then adds query parameters before the URI is built.
 */
package com.melvario.yomemory.common.map.jump;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.melvario.location.Position2D;
import org.melvario.net.UrlBuilder;
import org.melvario.util.ObjectUtils;

public abstract class IntentJump extends JumpBase {

  @Nullable
  final String address;
  @Nullable
  final String title;

  protected IntentJump(
      @Nullable Position2D origin, @Nullable String address,
      @NonNull Position2D destination, @Nullable String title) {
    super(origin, destination);
    this.address = address;
    this.title = title;
  }

  public Intent toIntent() {
    final UrlBuilder urlBuilder = new UrlBuilder()
        .setProtocol(getLatText())
        .setHost(getLngText())
        .setPath(getLabel());
    buildQuery(urlBuilder);
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The intent is tied to one app only when getPackage is not empty; otherwise any activity able
    // to view the URI may handle it.
    if (!ObjectUtils.isEmpty(getPackage())) {
      intent.setPackage(getPackage());
    }
    intent.setData(urlBuilder.toUri());
    return intent;
  }

  protected abstract void buildQuery(@NonNull UrlBuilder builder);

  @NonNull
  protected abstract String getLatText();

  @NonNull
  protected abstract String getLngText();

  @Nullable
  protected abstract String getLabel();

}
