/*
 * Pairs a FileEntry with a new Vector holding the given children, so later adds or removes on the
 * caller's vector do not reach this holder.
 */
package com.lantavia.safebox;

import java.util.Vector;

import browser.FileEntry;

// File Entry Holder class
public final class FileEntryHolder {

  public FileEntry file;
  private SafeBoxUtils utils;
  public Vector children;

  public FileEntryHolder(SafeBoxUtils utils, FileEntry file,
      Vector children) {
    this.utils = utils;
    this.children = new Vector();
    this.children.addAll(children);
    this.file = file;
  }

}
