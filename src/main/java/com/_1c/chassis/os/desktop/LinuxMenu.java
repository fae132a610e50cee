/*
 * Creates and removes Linux start-menu shortcuts by writing desktop entry files, directory entry
 * files and a merged menu XML file, either under per-user locations or fixed system-wide ones
 * chosen through an IEnv. Hierarchical entries go through createProgramEntry and
 * deleteProgramEntry, which pair the desktop file with edits to the menu file. Each edit reads the
 * menu file into a Menu tree (a missing file yields an empty root), changes the tree in memory,
 * then marshals it back with a DOCTYPE header. Categorized entries write or delete only a desktop
 * file whose Categories key places it in the menu. The optional consumer receives a description of
 * each file written or deleted.
 */
package com._1c.chassis.os.desktop;

import com._1c.chassis.os.desktop.linux.menu.Menu;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

/**
 * Linux start menu entries following the freedesktop Desktop Menu Specification. Menu files and
 * directory entry files are created in
 * {@link #createUserProgramEntry(String, FileShortcutCreationParameters, Consumer)} and in
 * {@link #createCommonProgramEntry(String, FileShortcutCreationParameters, Consumer)} under
 * standard directories, based on specific env object: for a user they are under
 * {@code $XDG_CONFIG_HOME}, {@code $XDG_DATA_HOME} directories, for common they are under
 * {@code /etc/xdg}, {@code /usr/share} directories.
 */
class LinuxMenu extends LinuxFreedesktop {

  /**
   * Root menu name used when no menu file exists yet, or when a parsed file carries no name, so a
   * written menu always has a name.
   */
  private static final String MENU_ROOT_NAME = "Applications"; //$NON-NLS-1$
  /**
   * Prepended by createMenuFileContent because the marshaller runs in fragment mode and emits no
   * prolog; parseMenuFileContent turns off DTD support, so this declaration is not processed when
   * the file is read back.
   */
  private static final String MENU_FILE_HEADER =
      "<!DOCTYPE Menu PUBLIC \"-//freedesktop//DTD Menu 1.0//EN\" \"" //$NON-NLS-1$
          + "http://www.freedesktop.org/standards/menu-spec/menu-1.0.dtd\">\n"; //$NON-NLS-1$

  LinuxMenu(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
    super(xdg, fileNamingScheme);
  }

  /**
   * Each call builds a fresh UserEnv, so directories are looked up again every time rather than
   * cached.
   */
  void createUserProgramEntry(String relativePath, FileShortcutCreationParameters params,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createProgramEntry(relativePath, params, new UserEnv(), sideEffectDescriptionConsumer);

  }

  void createCommonProgramEntry(String relativePath, FileShortcutCreationParameters params,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createProgramEntry(relativePath, params, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * relativePath must be exactly "categories/name", for example "Office/Editor"; the category part
   * becomes the desktop file's Categories value.
   */
  void createUserStartMenuCategorizedEntry(String relativePath,
      FileShortcutCreationParameters params,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createStartMenuCategorizedEntry(relativePath, params, new UserEnv(),
        sideEffectDescriptionConsumer);

  }

  void createCommonStartMenuCategorizedEntry(String relativePath,
      FileShortcutCreationParameters params,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    createStartMenuCategorizedEntry(relativePath, params, new CommonEnv(),
        sideEffectDescriptionConsumer);
  }

  void deleteUserProgramEntry(String relativePath,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    deleteProgramEntry(relativePath, new UserEnv(), sideEffectDescriptionConsumer);
  }

  void deleteCommonProgramEntry(String relativePath,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    deleteProgramEntry(relativePath, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  void deleteUserStartMenuCategorizedEntry(String relativePath,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    deleteStartMenuCategorizedEntry(relativePath, new UserEnv(), sideEffectDescriptionConsumer);
  }

  void deleteCommonStartMenuCategorizedEntry(String relativePath,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    deleteStartMenuCategorizedEntry(relativePath, new CommonEnv(), sideEffectDescriptionConsumer);
  }

  /**
   * A missing file gives a new root Menu with no directory, so callers can always edit a tree. A
   * file whose root has a null or empty name is given MENU_ROOT_NAME before it is returned.
   */
  @Nonnull
  @VisibleForTesting
  Menu readMenuFile(Path menuFilePath) {
    String menuXml = readMenuFileContent(menuFilePath);
    if (menuXml == null) {
      return new Menu(MENU_ROOT_NAME, null);
    }
    Menu ret = parseMenuFileContent(menuFilePath, menuXml);
    if (Strings.isNullOrEmpty(ret.getMenuName())) {
      ret.setMenuName(MENU_ROOT_NAME);
    }
    return ret;
  }

  /**
   * The desktop file is deleted first; a flat path touches nothing else. For a hierarchical path,
   * the menu reference and any submenus it leaves empty are removed. The menu file is then deleted
   * or rewritten.
   */
  private void deleteProgramEntry(String relativePath, IEnv env,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    LinuxShortcutRelativePath rp = LinuxShortcutRelativePath.parse(relativePath);

    Path desktopFilePath = env.getShortcutsDir().resolve(desktopFileName(rp.getShortcutName()));
    ShortcutFileOperations.deleteShortcutFile(desktopFilePath, sideEffectDescriptionConsumer);

    if (rp.isHierarchical()) {
      Path menuFilePath = env.getMenusDir().resolve(menuFileName());
      Menu menu = readMenuFile(menuFilePath);
      deleteShortcutReference(menu, rp, env.getDirectoriesDir(), sideEffectDescriptionConsumer);
      // With no submenus left under the root, the whole merged menu file is removed rather than
      // rewritten as an empty menu.
      if (menu.getSubmenus().isEmpty()) {
        ShortcutFileOperations.deleteMenuFile(menuFilePath, sideEffectDescriptionConsumer);
      } else {
        String menuContent = createMenuFileContent(menu);
        writeFile(menuFilePath, menuContent, sideEffectDescriptionConsumer);
      }
    }
  }

  private void createStartMenuCategorizedEntry(String relativePath,
      FileShortcutCreationParameters params, IEnv env,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String[] parsed = relativePath.split("/");
    // String.split drops trailing empty strings, so "Office/" gives one part and fails the length
    // check. "/Editor" gives an empty first part and fails too, and "a/b/c" gives three parts.
    if (parsed.length != 2 || Strings.isNullOrEmpty(parsed[0]) || Strings.isNullOrEmpty(parsed[1])) {
      throw new OsDesktopException(
          IMessagesList.Messages.invalidCategorizedStartMenuShortcut(relativePath));
    }

    String categories = parsed[0];
    // Categories is a semicolon-terminated list, so "Office" becomes "Office;" while
    // "Office;Graphics;" is kept as it is.
    if (!categories.endsWith(";")) {
      categories = categories + ";";
    }
    String shortcutName = parsed[1];
    String desktopContent = createDesktopFileContent(shortcutName, params,
        Collections.singletonMap("Categories", categories));

    Path desktopFilePath = env.getShortcutsDir().resolve(desktopFileName(shortcutName));
    writeFile(desktopFilePath, desktopContent, sideEffectDescriptionConsumer);
  }

  /**
   * Validation matches the create path, but only the name part is used; the category text is
   * ignored when locating the file.
   */
  private void deleteStartMenuCategorizedEntry(String relativePath, IEnv env,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    String[] parsed = relativePath.split("/");
    if (parsed.length != 2 || Strings.isNullOrEmpty(parsed[0]) || Strings.isNullOrEmpty(parsed[1])) {
      throw new OsDesktopException(
          IMessagesList.Messages.invalidCategorizedStartMenuShortcut(relativePath));
    }

    String shortcutName = parsed[1];
    Path desktopFilePath = env.getShortcutsDir().resolve(desktopFileName(shortcutName));
    ShortcutFileOperations.deleteShortcutFile(desktopFilePath, sideEffectDescriptionConsumer);
  }

  private void createProgramEntry(String relativePath, FileShortcutCreationParameters params,
      IEnv env, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    LinuxShortcutRelativePath rp = LinuxShortcutRelativePath.parse(relativePath);

    // A path with no directory part would put the entry directly in the menu root, which is
    // refused before any file is written.
    if (!rp.isHierarchical()) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreateShortcutInMenuRoot());
    }

    String desktopContent = createDesktopFileContent(rp.getShortcutName(), params);
    Path desktopFilePath = env.getShortcutsDir().resolve(desktopFileName(rp.getShortcutName()));
    writeFile(desktopFilePath, desktopContent, sideEffectDescriptionConsumer);

    Path menuFilePath = env.getMenusDir().resolve(menuFileName());
    Menu menu = readMenuFile(menuFilePath);
    // createDirectories changes the tree in place and returns its deepest submenu. The root menu,
    // not this node, is marshalled below so the whole tree is written.
    Menu menuWithTheFile =
        createDirectories(menu, rp, env.getDirectoriesDir(), sideEffectDescriptionConsumer);
    menuWithTheFile.addIncludedFileName(desktopFileName(rp.getShortcutName()));

    String menuContent = createMenuFileContent(menu);
    writeFile(menuFilePath, menuContent, sideEffectDescriptionConsumer);
  }

  @Nonnull
  private String createMenuFileContent(Menu menu) {
    try {
      StringWriter target = new StringWriter();
      target.write(MENU_FILE_HEADER);

      // A new JAXBContext is built on every call, bound to the runtime class of the menu.
      // JAXB_FRAGMENT suppresses the XML declaration, so the output begins with MENU_FILE_HEADER.
      JAXBContext jaxbContext = JAXBContext.newInstance(menu.getClass());
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); // pretty print XML
      jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE); // skip XML header

      jaxbMarshaller.marshal(menu, target);
      return target.toString();
    } catch (JAXBException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotCreateMenuFile(), e);
    }
  }

  /**
   * Walks up the directory chain. Example: for path A/B with shortcut X, the first pass descends
   * root→A→B and removes X's desktop file name from B. If B then has no submenus and no included
   * files, B is detached from A, its directory file is deleted, and the list shrinks to [A]. The
   * next pass checks A against the root in the same way. The included file name is removed only on
   * the first pass.
   */
  private void deleteShortcutReference(Menu menu, LinuxShortcutRelativePath rp, Path directoryFilesDir,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    boolean isOnTopOfThePath = true;
    List<String> directoryNames = new ArrayList<>(rp.getDirectoryNames());
    while (!directoryNames.isEmpty()) {
      Menu m = menu;
      // Starting parent at the root covers a single-level chain, where the found submenu hangs
      // directly off the root.
      Menu parent = menu;
      for (String directoryName : directoryNames) {
        Menu submenu = findSubmenu(m.getSubmenus(), directoryName);
        if (submenu == null) {
          // A missing level means the reference or its parent menus are already gone, so there is
          // nothing further to remove.
          return; // not considered error
        }
        parent = m;
        m = submenu;
      }
      if (isOnTopOfThePath) {
        m.deleteIncludedFileName(desktopFileName(rp.getShortcutName()));
        isOnTopOfThePath = false; // delete as many levels up, as possible (to cleanup empty dirs)
      }
      // Any level that still holds content is kept, and every menu above it contains it, so the
      // walk stops here.
      if (!m.getSubmenus().isEmpty() || !m.getIncludedFileNames().isEmpty()) {
        return; // nothing happens above we do not delete other stuff
      }
      parent.deleteSubmenu(m);
      // The directory value comes from the menu tree, which may have been read from the file, so
      // it can be empty; then no directory file is deleted.
      String directoryName = m.getDirectory();
      if (!Strings.isNullOrEmpty(directoryName)) {
        // delete directory file
        Path dirFilePath = directoryFilesDir.resolve(directoryName);
        ShortcutFileOperations.deleteDirectoryFile(dirFilePath, sideEffectDescriptionConsumer);
      }
      // go one level up
      directoryNames.remove(directoryNames.size() - 1);
    }
  }

  /**
   * For each directory name in order, a directory entry file is written only if none exists, so
   * existing files are never overwritten. An existing submenu with that name is reused, otherwise
   * a new one is added. For A/B this yields root→A→B and returns B.
   */
  private Menu createDirectories(Menu menu, LinuxShortcutRelativePath rp, Path directoryFilesDir,
      @Nullable Consumer<String> sideEffectDescriptionConsumer) {
    Menu m = menu;
    for (String directoryName : rp.getDirectoryNames()) {
      String dirFile = directoryFileName(directoryName);
      Path dirFilePath = directoryFilesDir.resolve(dirFile);
      if (Files.notExists(dirFilePath)) {
        // create directory file
        String dirContent = createDirectoryFileContent(directoryName);
        writeFile(dirFilePath, dirContent, sideEffectDescriptionConsumer);
      }
      Menu submenu = findSubmenu(m.getSubmenus(), directoryName);
      if (submenu == null) {
        submenu = new Menu(directoryName, dirFile);
        m.addSubmenu(submenu);
      }
      m = submenu;
    }
    return m;
  }

  @Nullable
  private Menu findSubmenu(List<Menu> menus, String name) {
    // Only direct children are compared, by menu name. With duplicate names, any one of them may
    // be returned.
    return menus.stream().filter(m -> name.equals(m.getMenuName())).findAny().orElse(null);
  }

  @Nonnull
  private String createDirectoryFileContent(String name) {
    return "[Desktop Entry]\n" //
        + "Type=Directory\n" //
        + "Encoding=UTF-8\n" //
        + "Name=" + name + "\n";
  }

  /**
   * Errors and fatal errors seen by the event handler are thrown as OsDesktopException, with the
   * file, the message and the location. Warnings return true, so unmarshalling continues. Stream
   * and JAXB failures are wrapped with the file name only.
   */
  @Nonnull
  private Menu parseMenuFileContent(Path menuFile, String menuXml) {
    StreamSource source = new StreamSource(new StringReader(menuXml));
    XMLInputFactory xif = XMLInputFactory.newFactory();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    try {
      XMLStreamReader xsr = xif.createXMLStreamReader(source);

      JAXBContext jaxb = JAXBContext.newInstance(Menu.class);
      Unmarshaller unmarshaller = jaxb.createUnmarshaller();
      unmarshaller.setEventHandler(event -> {
        if (event.getSeverity() == ValidationEvent.ERROR
            || event.getSeverity() == ValidationEvent.FATAL_ERROR) {
          String msg = getXmlParsingErrorMessage(menuFile)
              + getXmlParsingErrorMessage(event)
              + getXmlParsingErrorLocation(event);
          throw new OsDesktopException(msg, event.getLinkedException());
        }
        return true;
      });
      // The cast assumes the document's root element maps to Menu.
      return (Menu) unmarshaller.unmarshal(xsr);
    } catch (XMLStreamException | JAXBException e) {
      throw new OsDesktopException(getXmlParsingErrorMessage(menuFile), e);
    }
  }

  @Nonnull
  private String getXmlParsingErrorLocation(ValidationEvent event) {
    ValidationEventLocator locator = event.getLocator();
    if (locator.getLineNumber() >= 0) {
      if (locator.getColumnNumber() >= 0) {
        return ' ' + IMessagesList.Messages.location(locator.getLineNumber(), locator.getColumnNumber());
      }
      return ' ' + IMessagesList.Messages.locationLine(locator.getLineNumber());
    }
    return "";
  }

  @Nonnull
  private String getXmlParsingErrorMessage(ValidationEvent event) {
    // A null or empty message yields an empty string, so no bare "error" label is appended.
    String message = Strings.emptyToNull(event.getMessage());
    return message != null ? ' ' + IMessagesList.Messages.error() + ' ' + message : "";
  }

  @Nonnull
  private String getXmlParsingErrorMessage(Path menuFile) {
    return IMessagesList.Messages.cannotParseMenu(menuFile);
  }

  /**
   * Returns null only when the file does not exist, which readMenuFile turns into a fresh root.
   * Any other read failure is raised as an exception. The content is decoded as UTF-8.
   */
  @Nullable
  private String readMenuFileContent(Path menuFile) {
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(menuFile);
    } catch (NoSuchFileException e) {
      return null;
    } catch (IOException e) {
      throw new OsDesktopException(IMessagesList.Messages.cannotReadMenu(menuFile), e);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Supplies the three places an entry touches: desktop files, directory entry files, and the
   * merged menu files directory.
   */
  private interface IEnv {
    @Nonnull
    Path getShortcutsDir();

    @Nonnull
    Path getDirectoriesDir();

    @Nonnull
    Path getMenusDir();
  }

  /**
   * Non-static because it reads xdg from the enclosing instance. Each lookup passes
   * AbsentAction.CREATE.
   */
  private class UserEnv implements IEnv {
    @Nonnull
    @Override
    public Path getShortcutsDir() {
      return xdg.getUserDataHome(XdgBaseDirectory.AbsentAction.CREATE, "applications");
    }

    @Nonnull
    @Override
    public Path getDirectoriesDir() {
      return xdg.getUserDataHome(XdgBaseDirectory.AbsentAction.CREATE, "desktop-directories");
    }

    @Nonnull
    @Override
    public Path getMenusDir() {
      return xdg.getUserConfigHome(XdgBaseDirectory.AbsentAction.CREATE, "menus",
          "applications-merged");
    }
  }

  /**
   * Uses fixed system paths and calls createDirectories on each lookup; a failure there surfaces
   * as OsDesktopException.
   */
  private static class CommonEnv implements IEnv {
    @Nonnull
    @Override
    public Path getShortcutsDir() {
      Path ret = Paths.get("/usr/share/applications");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getDirectoriesDir() {
      Path ret = Paths.get("/usr/share/desktop-directories");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }

    @Nonnull
    @Override
    public Path getMenusDir() {
      Path ret = Paths.get("/etc/xdg/menus/applications-merged");
      ShortcutFileOperations.createDirectories(ret);
      return ret;
    }
  }
}
