/*
 * Splits a slash-separated menu path into submenu names and a final shortcut name, refusing any
 * empty part. parse is the only way to build one, and the directory list it keeps cannot be
 * modified.
 */
package com._1c.chassis.os.desktop;

import java.util.Arrays;
import java.util.List;

/**
 * A menu path {@code Dir/.../Name}: the submenu names, then the shortcut name.
 */
final class LinuxShortcutRelativePath {

  private final List<String> directoryNames;
  private final String shortcutName;

  private LinuxShortcutRelativePath(List<String> directoryNames, String shortcutName) {
    this.directoryNames = directoryNames;
    this.shortcutName = shortcutName;
  }

  static LinuxShortcutRelativePath parse(String relativePath) {
    // Limit -1 keeps trailing empty strings, so "Tools/" gives ["Tools", ""] and is refused rather
    // than read as "Tools"; "" gives [""].
    List<String> parts = Arrays.asList(relativePath.split("/", -1));
    if (parts.contains("")) {
      throw new OsDesktopException(IMessagesList.Messages.invalidShortcutPath(relativePath));
    }
    int last = parts.size() - 1;
    // Split with limit -1 returns at least one element. For example, "Tools/Editors/Editor" gives
    // [Tools, Editors] and Editor, and "Editor" gives no directories.
    return new LinuxShortcutRelativePath(List.copyOf(parts.subList(0, last)), parts.get(last));
  }

  String getShortcutName() {
    return shortcutName;
  }

  /**
   * False for a single-part path; LinuxMenu refuses such a path for program entries.
   */
  boolean isHierarchical() {
    return !directoryNames.isEmpty();
  }

  List<String> getDirectoryNames() {
    return directoryNames;
  }
}
