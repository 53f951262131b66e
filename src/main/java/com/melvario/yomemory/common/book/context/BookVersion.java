package com.melvario.yomemory.common.book.context;

import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.addon.Version;

import org.melvario.g.time.TimeUtil;

import java.io.Serializable;

public class BookVersion implements Serializable {

  /**
   * the book edition version information
   */
  private AddonInfo editVersion;

  /**
   * the book format-version information
   */
  private AddonInfo formatVersion;

  public AddonInfo getFormatVersion() {
    return formatVersion;
  }

  public void setFormatVersion(final AddonInfo formatVersion) {
    this.formatVersion = formatVersion;
  }

  public AddonInfo getEditVersion() {
    return editVersion;
  }

  /**
   * replace the edit version by one with the next serial number and minor version
   */
  public void incrementEditVersion() {
    final AddonInfo editInfo = getEditVersion();
    // Needs an edit version to be set first, or this throws NullPointerException. A new AddonInfo
    // replaces the old one, which is left unchanged. Example: serial 4 becomes 5, name and
    // description carry over, and the time becomes now.
    this.editVersion = new AddonInfo(editInfo.getSerialNumber() + 1,
        new Version(editInfo.getCode()).nextMinor().toString(), editInfo.getName(), TimeUtil.now(),
        editInfo.getDescription());
  }

}
