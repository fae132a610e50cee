/*
 * Maps one menu element to and from XML through JAXB field access. Children are written in the
 * order Name, Directory, an Include wrapper of Filename elements, then nested Menu elements of
 * this same class. Callers read the lists through unmodifiable views and change them only through
 * the add and delete methods.
 */
package com._1c.chassis.os.desktop.linux.menu;

import com.e1c.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code <Menu>} of the freedesktop Desktop Menu Specification: its name, its directory entry
 * file, the desktop files it includes and its submenus.
 */
@XmlRootElement(name = "Menu")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"menuName", "directory", "includedFileNames", "submenus"})
public class Menu {

  // The bare submenu name, e.g. "Editors", with no vendor prefix.
  @XmlElement(name = "Name")
  private String menuName;

  // The directory entry file name, e.g. "acme-Tools.directory".
  @XmlElement(name = "Directory")
  private String directory;

  // Initialized, so a menu without Include still has an empty list after unmarshalling.
  @XmlElementWrapper(name = "Include")
  @XmlElement(name = "Filename")
  private List<String> includedFileNames = new ArrayList<>();

  @XmlElement(name = "Menu")
  private List<Menu> submenus = new ArrayList<>();

  /** For JAXB. */
  public Menu() {
  }

  public Menu(String name, @Nullable String directory) {
    this.menuName = name;
    this.directory = directory;
  }

  public String getMenuName() {
    return menuName;
  }

  public void setMenuName(String menuName) {
    this.menuName = menuName;
  }

  @Nullable
  public String getDirectory() {
    return directory;
  }

  public List<Menu> getSubmenus() {
    // A live read-only view: later additions show through it, but changes must go through
    // addSubmenu and deleteSubmenu.
    return Collections.unmodifiableList(submenus);
  }

  public void addSubmenu(Menu submenu) {
    submenus.add(submenu);
  }

  public void deleteSubmenu(Menu submenu) {
    // Menu does not override equals, so only that exact instance is removed, such as one taken
    // from getSubmenus.
    submenus.remove(submenu);
  }

  public List<String> getIncludedFileNames() {
    return Collections.unmodifiableList(includedFileNames);
  }

  /** A file is included once, however often it is added. */
  public void addIncludedFileName(String fileName) {
    // Adding "acme-Editor.desktop" twice leaves one entry, so one delete removes it.
    if (!includedFileNames.contains(fileName)) {
      includedFileNames.add(fileName);
    }
  }

  public void deleteIncludedFileName(String fileName) {
    // Removes the first equal name; a name that is absent changes nothing.
    includedFileNames.remove(fileName);
  }
}
