package org.melvario.cache;

/**
 * app cache scope define
 */
public enum StorageScope {

  /**
   * name() appears in CacheDirs error messages when a directory cannot be reached.
   */
  PUBLIC, APP, PRIVATE

}
