package com._1c.chassis.os.desktop;

import com._1c.chassis.gears.io.FileUtil;
import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every deletion reports to the optional consumer only after it succeeds. IOExceptions are
 * rethrown as OsDesktopException.
 */
final class ShortcutFileOperations {

  private static final Logger LOGGER = LoggerFactory.getLogger(ShortcutFileOperations.class);

  private ShortcutFileOperations() {
    // util class
  }

  /**
   * Deletes shortcut file and, if {@code knownFolder} exists, empty parent folders of it up to
   * the given {@code knownFolder}.
   *
   * @param knownFolder a directory known to the user, no deletion has to be performed at or
   *        above it
   * @param shortcutFile a shortcut file to start cleanup routine from
   */
  static void delete(Path knownFolder, Path shortcutFile, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    deleteShortcutFile(shortcutFile, sideEffectDescriptionConsumer);

    // Empty-folder cleanup is skipped when the known folder is absent, so the shortcut file is
    // then the only thing deleted.
    if (Files.exists(knownFolder)) {
      deleteEmptyDirsTillKnownFolder(knownFolder, shortcutFile, sideEffectDescriptionConsumer);
    }
  }

  static void createDirectories(Path dir) {
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreate(dir.toString()), e);
    }
  }

  static void deleteShortcutFile(Path shortcutFile,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    try {
      FileUtil.delete(shortcutFile, 50, 50, TimeUnit.MILLISECONDS);
      LOGGER.debug("File deleted: {}", shortcutFile);
      if (sideEffectDescriptionConsumer != null) {
        sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(shortcutFile));
      }
    } catch (IOException e) {
      throw new OsDesktopException(
          IMessagesList.Messages.cannotDeleteShortcut(shortcutFile.toString()), e);
    }
  }

  static void deleteMenuFile(Path menuFile,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    try {
      FileUtil.delete(menuFile, 50, 50, TimeUnit.MILLISECONDS);
      LOGGER.debug("File deleted: {}", menuFile);
      if (sideEffectDescriptionConsumer != null) {
        sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(menuFile));
      }
    } catch (IOException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotDeleteMenu(menuFile.toString()), e);
    }
  }

  static void deleteDirectoryFile(Path directoryFile,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    try {
      FileUtil.delete(directoryFile, 50, 50, TimeUnit.MILLISECONDS);
      LOGGER.debug("File deleted: {}", directoryFile);
      if (sideEffectDescriptionConsumer != null) {
        sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileDeleted(directoryFile));
      }
    } catch (IOException e) {
      throw new OsDesktopException(
          IMessagesList.Messages.cannotDeleteDirectory(directoryFile.toString()), e);
    }
  }

  private static void deleteEmptyDirsTillKnownFolder(Path knownFolder, Path shortcutFile,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    Path shortcutDir = shortcutFile.getParent();
    // Paths under different roots share no ancestor, so there is nothing to walk up to.
    if (!Objects.equals(knownFolder.getRoot(), shortcutDir.getRoot())) {
      return;
    }
    try {
      // Climbs until a directory that exists and is the same file as knownFolder, so knownFolder
      // itself is never deleted. Directories that are already gone are passed over. A non-empty
      // directory is kept, but the walk still goes on upward; it ends after the root when
      // knownFolder is not above the shortcut.
      for (Path dir = shortcutDir;
          dir != null && (Files.notExists(dir) || !Files.isSameFile(dir, knownFolder));
          dir = dir.getParent()) {
        // list() returns null for a path that is not a listable directory, including one that no
        // longer exists. Such a path is passed to delete as well.
        String[] list = dir.toFile().list();
        if (list == null || list.length == 0) {
          FileUtil.delete(dir, 50, 50, TimeUnit.MILLISECONDS);
          LOGGER.debug("Directory deleted: {}", dir);
          if (sideEffectDescriptionConsumer != null) {
            sideEffectDescriptionConsumer.accept(IMessagesList.Messages.directoryDeleted(dir));
          }
        }
      }
    } catch (IOException e) {
      throw new OsDesktopException(
          IMessagesList.Messages.cannotDeleteDirectory(shortcutDir.toString()), e);
    }
  }
}
