/*
 * Checks ShortcutFileOperations.delete, which removes a shortcut file and then the folders it
 * leaves empty, walking up toward a known folder that is kept. The first test expects the walk to
 * stop at a folder that still holds a file. The second covers a shortcut outside the known folder,
 * and known folder and shortcut given as relative paths.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutFileOperationsTest {

  @TempDir
  Path known;

  @Test
  void deletesShortcutAndItsEmptiedFoldersBelowTheKnownFolder() throws IOException {
    // keep holds another file, so removal must stop below it.
    Path keep = Files.createDirectories(known.resolve("keep"));
    Files.createFile(keep.resolve("other"));
    Path b = Files.createDirectories(keep.resolve("a/b"));
    Path shortcut = Files.createFile(b.resolve("app.desktop"));
    List<String> told = new ArrayList<>();

    ShortcutFileOperations.delete(known, shortcut, told::add);

    assertFalse(Files.exists(keep.resolve("a")));
    assertTrue(Files.exists(keep.resolve("other")));
    assertTrue(Files.isDirectory(known));
    // Expected reports: the file, then b, then a; keep is not empty and the known folder stays.
    assertEquals(List.of(IMessagesList.Messages.fileDeleted(shortcut),
        IMessagesList.Messages.directoryDeleted(b),
        IMessagesList.Messages.directoryDeleted(b.getParent())), told);
  }

  @Test
  void cleanupEndsForAShortcutBesideTheKnownFolderAndForRelativePaths() throws IOException {
    Path dir = Files.createDirectories(known.resolve("dir"));
    Path beside = Files.createFile(Files.createDirectories(known.resolve("beside")).resolve("a"));
    // The shortcut lies in a sibling of dir, not below it; only the file's removal is asserted.
    ShortcutFileOperations.delete(dir, beside, null);
    assertFalse(Files.exists(beside));

    Path shortcut = Files.createFile(Files.createDirectories(dir.resolve("a")).resolve("b"));
    Path cwd = Path.of("").toAbsolutePath();
    // Both paths are made relative to the working directory; a is still removed and dir kept, as
    // with absolute paths.
    ShortcutFileOperations.delete(cwd.relativize(dir), cwd.relativize(shortcut), null);
    assertFalse(Files.exists(dir.resolve("a")));
    assertTrue(Files.isDirectory(dir));
  }
}
