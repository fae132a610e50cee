package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/**
 * File names and contents of the freedesktop Desktop Entry Specification, shared by the Linux
 * shortcut kinds.
 */
abstract class LinuxFreedesktop {

  protected final XdgBaseDirectory xdg;
  private final IShortcutFileNamingScheme fileNamingScheme;

  LinuxFreedesktop(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
    this.xdg = xdg;
    this.fileNamingScheme = fileNamingScheme;
  }

  @Nonnull
  String desktopFileName(String name) {
    return fileNamingScheme.getVendorPrefix() + '-' + name + ".desktop";
  }

  @Nonnull
  String directoryFileName(String name) {
    return fileNamingScheme.getVendorPrefix() + '-' + name + ".directory";
  }

  @Nonnull
  String menuFileName() {
    return fileNamingScheme.getVendorPrefix() + ".menu";
  }

  @Nonnull
  String createDesktopFileContent(String name, FileShortcutCreationParameters params) {
    return createDesktopFileContent(name, params, Collections.emptyMap());
  }

  @Nonnull
  String createDesktopFileContent(String name, FileShortcutCreationParameters params,
      Map<String, String> extraKeys) {
    StringBuilder ret = new StringBuilder("[Desktop Entry]\n") //
        .append("Type=Application\n") //
        .append("Encoding=UTF-8\n") //
        .append("Name=").append(name).append('\n') //
        .append("Exec=").append(quoteExecArgument(params.getProgram()));
    if (!Strings.isNullOrEmpty(params.getArguments())) {
      ret.append(' ').append(params.getArguments());
    }
    ret.append('\n');
    extraKeys.forEach((key, value) -> ret.append(key).append('=').append(value).append('\n'));
    return ret.toString();
  }

  /**
   * The file is replaced; the consumer is told only after the write succeeds.
   */
  void writeFile(Path file, String content,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    try {
      Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreate(file.toString()), e);
    }
    if (sideEffectDescriptionConsumer != null) {
      sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileWritten(file));
    }
  }

  /**
   * Quotes an Exec argument as the Desktop Entry Specification asks: inside double quotes, '"',
   * '`', '$' and '\' get a backslash; then the string escape doubles every backslash, and '%' is
   * written as "%%" so that it is no field code.
   */
  @Nonnull
  private static String quoteExecArgument(String argument) {
    String quoted = '"' + argument.replaceAll("([\"`$\\\\])", "\\\\$1") + '"';
    return quoted.replace("\\", "\\\\").replace("%", "%%");
  }
}
