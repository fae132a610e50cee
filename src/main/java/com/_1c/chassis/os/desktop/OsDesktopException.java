package com._1c.chassis.os.desktop;

/**
 * Thrown when a desktop shortcut, menu or its files cannot be created, read or deleted.
 */
public class OsDesktopException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public OsDesktopException(String message) {
    super(message);
  }

  public OsDesktopException(String message, Throwable cause) {
    super(message, cause);
  }
}
