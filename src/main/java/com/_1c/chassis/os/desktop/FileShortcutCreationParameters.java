/*
 * Holds what a shortcut launches: the program, which is quoted into the Exec line, and an optional
 * argument string, which is appended after it as written when not null or empty.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

/**
 * What a shortcut starts: a program with optional arguments.
 */
final class FileShortcutCreationParameters {

  /**
   * Every shown caller passes a program that is not null, because it is quoted into Exec without a
   * null check.
   */
  private final String program;
  /**
   * Null when the example got no arguments after the program; the test gives "--new".
   */
  @Nullable
  private final String arguments;

  FileShortcutCreationParameters(String program, @Nullable String arguments) {
    this.program = program;
    this.arguments = arguments;
  }

  String getProgram() {
    return program;
  }

  @Nullable
  String getArguments() {
    return arguments;
  }
}
