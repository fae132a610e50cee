/*
 * Drives LinuxMenu inside a temporary home and checks several things: the files it writes and
 * deletes, the texts it reports, the menu file it keeps, and its refusal of malformed paths. setUp
 * builds a fresh LinuxMenu with vendor prefix acme before each test. It also derives where desktop
 * files, directory files and the menu file must appear.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.os.desktop.linux.menu.Menu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxMenuTest {

  /**
   * A new empty directory for each test, used as HOME.
   */
  @TempDir
  Path home;
  private LinuxMenu linuxMenu;
  private Path applications;
  private Path directories;
  private Path menuFile;
  /**
   * Collects side-effect texts through told::add; JUnit creates a new instance per test, so it
   * starts empty.
   */
  private final List<String> told = new ArrayList<>();
  /**
   * The space in the program path checks that Exec quotes it.
   */
  private final FileShortcutCreationParameters editor =
      new FileShortcutCreationParameters("/opt/my apps/editor", "--new");

  @BeforeEach
  void setUp() {
    // XDG_DATA_HOME is taken; the relative XDG_CONFIG_HOME is ignored for $HOME/.config.
    linuxMenu = new LinuxMenu(new XdgBaseDirectory(Map.of("HOME", home.toString(),
        "XDG_DATA_HOME", home.resolve("data").toString(), "XDG_CONFIG_HOME", "config")),
        () -> "acme");
    // XDG_DATA_HOME is home/data, so desktop files land under data/applications.
    applications = home.resolve("data/applications");
    directories = home.resolve("data/desktop-directories");
    // The relative XDG_CONFIG_HOME is ignored, giving $HOME/.config plus the acme.menu name.
    menuFile = home.resolve(".config/menus/applications-merged/acme.menu");
  }

  @Test
  void createsProgramEntriesInSubmenus() throws IOException {
    linuxMenu.createUserProgramEntry("Tools/Editors/Editor", editor, told::add);
    linuxMenu.createUserProgramEntry("Tools/Viewer", editor, told::add);

    Path editorFile = applications.resolve("acme-Editor.desktop");
    // Expected write order: the desktop file, one directory file per new submenu (outer first),
    // then the menu file. The second call writes only its desktop file and the menu file, because
    // acme-Tools.directory already exists.
    assertEquals(List.of(editorFile, directories.resolve("acme-Tools.directory"),
        directories.resolve("acme-Editors.directory"), menuFile,
        applications.resolve("acme-Viewer.desktop"), menuFile).stream()
        .map(IMessagesList.Messages::fileWritten).toList(), told);
    // "/opt/my apps/editor" is wrapped in double quotes; "--new" follows unquoted after one space.
    assertTrue(Files.readString(editorFile).contains("\nExec=\"/opt/my apps/editor\" --new\n"));
    Menu tools = linuxMenu.readMenuFile(menuFile).getSubmenus().get(0);
    assertEquals("acme-Tools.directory", tools.getDirectory());
    // Viewer is included directly in Tools, while Editor sits only in the nested Editors menu.
    assertEquals(List.of("acme-Viewer.desktop"), tools.getIncludedFileNames());
    Menu editors = tools.getSubmenus().get(0);
    assertEquals("Editors", editors.getMenuName());
    assertEquals(List.of("acme-Editor.desktop"), editors.getIncludedFileNames());
  }

  @Test
  void deletesProgramEntriesAndTheirEmptiedSubmenus() {
    linuxMenu.createUserProgramEntry("Tools/Editors/Editor", editor, null);
    // A duplicate create; the menu still includes Editor once, so one delete later suffices.
    linuxMenu.createUserProgramEntry("Tools/Editors/Editor", editor, null);
    linuxMenu.createUserProgramEntry("Tools/Viewer", editor, null);

    linuxMenu.deleteUserProgramEntry("Tools/Viewer", null);
    assertFalse(Files.exists(applications.resolve("acme-Viewer.desktop")));
    assertTrue(Files.exists(applications.resolve("acme-Editor.desktop")));
    assertTrue(Files.exists(directories.resolve("acme-Tools.directory")));
    // Tools stays because it still holds Editors.
    assertEquals(1, linuxMenu.readMenuFile(menuFile).getSubmenus().size());

    linuxMenu.deleteUserProgramEntry("Tools/Editors/Editor", told::add);
    // Expected delete order: the desktop file, then directory files inner first, then the menu
    // file once the menu holds no entries.
    assertEquals(List.of(IMessagesList.Messages.fileDeleted(applications.resolve("acme-Editor.desktop")),
        IMessagesList.Messages.fileDeleted(directories.resolve("acme-Editors.directory")),
        IMessagesList.Messages.fileDeleted(directories.resolve("acme-Tools.directory")),
        IMessagesList.Messages.fileDeleted(menuFile)), told);
    assertFalse(Files.exists(menuFile));
  }

  @Test
  void refusesRootAndEmptyPartsAndReportsMenuFileFaults() throws IOException {
    // A single-part path has no submenu, so it is refused.
    assertThrows(OsDesktopException.class,
        () -> linuxMenu.createUserProgramEntry("Editor", editor, null));
    OsDesktopException e = assertThrows(OsDesktopException.class,
        () -> linuxMenu.createUserProgramEntry("Tools//Editor", editor, null));
    // The empty part between the slashes is refused, and the message names the path.
    assertTrue(e.getMessage().contains("Tools//Editor"));

    // A missing menu file is not an error; an empty root named Applications is returned.
    Menu empty = linuxMenu.readMenuFile(menuFile);
    assertEquals("Applications", empty.getMenuName());
    assertTrue(empty.getSubmenus().isEmpty());

    Files.createDirectories(menuFile.getParent());
    Files.writeString(menuFile, "<Menu>\n  <Name>Applications</Name>\n  <Bogus/>\n</Menu>\n");
    e = assertThrows(OsDesktopException.class, () -> linuxMenu.readMenuFile(menuFile));
    assertTrue(e.getMessage().startsWith(IMessagesList.Messages.cannotParseMenu(menuFile)));
    // "  <Bogus/>" is 10 characters long, so column 11 is just past the unknown element. The
    // second argument shows the actual message on failure.
    assertTrue(e.getMessage().contains(IMessagesList.Messages.location(3, 11)), e.getMessage());
  }

  @Test
  void createsAndDeletesCategorizedEntries() throws IOException {
    // The part before the slash is the category list; "Office;Graphics" is written as
    // "Categories=Office;Graphics;" with a trailing semicolon, and "Office" as
    // "Categories=Office;".
    linuxMenu.createUserStartMenuCategorizedEntry("Office;Graphics/Viewer", editor, null);
    linuxMenu.createUserStartMenuCategorizedEntry("Office/Writer", editor, null);

    Path viewer = applications.resolve("acme-Viewer.desktop");
    assertTrue(Files.readString(viewer).endsWith("\nCategories=Office;Graphics;\n"));
    assertTrue(Files.readString(applications.resolve("acme-Writer.desktop"))
        .endsWith("\nCategories=Office;\n"));

    linuxMenu.deleteUserStartMenuCategorizedEntry("Office;Graphics/Viewer", told::add);
    assertFalse(Files.exists(viewer));
    // A categorized delete reports only the desktop file; no menu or directory file is involved.
    assertEquals(List.of(IMessagesList.Messages.fileDeleted(viewer)), told);
  }

  @Test
  void refusesCategorizedPathsThatAreNotCategoriesAndName() {
    // "Office/" has an empty name, "a/b/c" has three parts and "/x" has empty categories; create
    // and delete must both refuse each one. The third argument names the failing path.
    for (String path : List.of("Office/", "a/b/c", "/x")) {
      assertThrows(OsDesktopException.class,
          () -> linuxMenu.createUserStartMenuCategorizedEntry(path, editor, null), path);
      assertThrows(OsDesktopException.class,
          () -> linuxMenu.deleteUserStartMenuCategorizedEntry(path, null), path);
    }
  }
}
