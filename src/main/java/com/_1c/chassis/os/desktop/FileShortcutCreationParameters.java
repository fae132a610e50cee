package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * What a shortcut starts: a program with optional arguments, shown with an optional icon.
 */
final class FileShortcutCreationParameters {

  private final String program;
  @Nullable
  private final String arguments;
  @Nullable
  private final String icon;

  FileShortcutCreationParameters(String program, @Nullable String arguments,
      @Nullable String icon) {
    this.program = Objects.requireNonNull(program);
    this.arguments = arguments;
    this.icon = icon;
  }

  String getProgram() {
    return program;
  }

  @Nullable
  String getArguments() {
    return arguments;
  }

  @Nullable
  String getIcon() {
    return icon;
  }
}
