/*
 * Gathers every text the package reports as default methods on one interface, so the shared
 * Messages instance yields these English texts. Texts starting with cannot or invalid become
 * exception messages. The fileWritten, fileDeleted and directoryDeleted texts go to the caller's
 * side-effect consumer. Tests build their expected values through these same methods, so changing
 * a text does not break them.
 */
package com._1c.chassis.os.desktop;

import java.nio.file.Path;

/**
 * The texts that the library reports to its caller, in exceptions and side-effect descriptions.
 */
interface IMessagesList {

  /**
   * An anonymous implementation that overrides nothing, so it returns exactly the defaults below;
   * code reads texts through IMessagesList.Messages.
   */
  IMessagesList Messages = new IMessagesList() {
  };

  default String invalidCategorizedStartMenuShortcut(String relativePath) {
    return "Invalid categorized start menu shortcut path, expected 'Categories/Name': "
        + relativePath;
  }

  default String invalidShortcutPath(String relativePath) {
    return "Invalid shortcut path, no part may be empty: " + relativePath;
  }

  default String cannotCreateShortcutInMenuRoot() {
    return "Cannot create a shortcut in the menu root, a submenu is required";
  }

  default String cannotCreateMenuFile() {
    return "Cannot create menu file content";
  }

  default String location(int line, int column) {
    return "at line " + line + ", column " + column;
  }

  default String locationLine(int line) {
    return "at line " + line;
  }

  default String error() {
    return "Error:";
  }

  default String cannotParseMenu(Path menuFile) {
    return "Cannot parse menu file " + menuFile;
  }

  default String cannotReadMenu(Path menuFile) {
    return "Cannot read menu file " + menuFile;
  }

  default String cannotCreate(String path) {
    return "Cannot create " + path;
  }

  default String fileWritten(Path file) {
    return "File written: " + file;
  }

  default String fileDeleted(Path file) {
    return "File deleted: " + file;
  }

  default String directoryDeleted(Path dir) {
    return "Directory deleted: " + dir;
  }

  /**
   * Takes the path as a string, unlike the Path-taking success texts above.
   */
  default String cannotDeleteShortcut(String path) {
    return "Cannot delete shortcut " + path;
  }

  default String cannotDeleteMenu(String path) {
    return "Cannot delete menu file " + path;
  }

  default String cannotDeleteDirectory(String path) {
    return "Cannot delete directory " + path;
  }
}
