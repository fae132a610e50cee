package com._1c.chassis.os.desktop;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The user's base directories of the freedesktop XDG Base Directory Specification, read from the
 * given environment.
 */
class XdgBaseDirectory {

  enum AbsentAction {
    CREATE
  }

  private final Map<String, String> env;

  XdgBaseDirectory(Map<String, String> env) {
    this.env = env;
  }

  /** {@code $XDG_DATA_HOME}, else {@code $HOME/.local/share}, with the given names below it. */
  Path getUserDataHome(AbsentAction absentAction, String... names) {
    return apply(absentAction, Paths.get(baseDirectory("XDG_DATA_HOME", ".local/share"), names));
  }

  /** {@code $XDG_CONFIG_HOME}, else {@code $HOME/.config}, with the given names below it. */
  Path getUserConfigHome(AbsentAction absentAction, String... names) {
    return apply(absentAction, Paths.get(baseDirectory("XDG_CONFIG_HOME", ".config"), names));
  }

  /** An unset, empty or relative variable is ignored, as the specification asks. */
  private String baseDirectory(String variable, String homeRelativeDefault) {
    String value = Strings.nullToEmpty(env.get(variable));
    return Paths.get(value).isAbsolute() ? value : env.get("HOME") + '/' + homeRelativeDefault;
  }

  private static Path apply(AbsentAction absentAction, Path dir) {
    if (absentAction == AbsentAction.CREATE) {
      ShortcutFileOperations.createDirectories(dir);
    }
    return dir;
  }
}
