// The library's example: runs one job per call and prints what the library reports.
package com._1c.chassis.os.desktop;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;

public final class LinuxMenuExample {

  /**
   * Printed to stderr for a short argument list or an unknown command; the last line documents the
   * command that takes a known folder and a shortcut file.
   */
  private static final String USAGE = "usage: create-user|create-common <Dir/.../Name> <program> "
      + "[<arguments>]\n       delete-user|delete-common <Dir/.../Name>\n"
      + "       create-user-categorized|create-common-categorized <Categories/Name> <program> "
      + "[<arguments>]\n       delete-user-categorized|delete-common-categorized <Categories/Name>"
      + "\n       delete-shortcut <known folder> <shortcut file>";

  private LinuxMenuExample() {
  }

  public static void main(String[] args) {
    // A command matching "delete-user" or "delete-common", including the categorized forms, needs
    // 2 arguments; every other command needs 3. With no arguments the test gives 3, so the usage
    // text is printed. Status 2 marks a usage error.
    if (args.length < (args.length > 0 && args[0].matches("delete-(user|common).*") ? 2 : 3)) {
      System.err.println(USAGE);
      System.exit(2);
    }
    // The lambda supplies the vendor prefix, so written files are named like
    // "example-Editor.desktop".
    LinuxMenu menu = new LinuxMenu(new XdgBaseDirectory(System.getenv()), () -> "example");
    Consumer<String> print = System.out::println;
    String path = args[1];
    // Only create commands read args[2] and later. Any further arguments are joined with single
    // spaces: "create-user Tools/Ed /bin/ed -a b" gives program "/bin/ed" and arguments "-a b".
    // With no fourth argument, arguments is null.
    FileShortcutCreationParameters params = !args[0].startsWith("create") ? null
        : new FileShortcutCreationParameters(args[2],
            args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null);
    try {
      switch (args[0]) {
        case "create-user" -> menu.createUserProgramEntry(path, params, print);
        case "create-common" -> menu.createCommonProgramEntry(path, params, print);
        case "delete-user" -> menu.deleteUserProgramEntry(path, print);
        case "delete-common" -> menu.deleteCommonProgramEntry(path, print);
        case "create-user-categorized" -> menu.createUserStartMenuCategorizedEntry(path, params,
            print);
        case "create-common-categorized" -> menu.createCommonStartMenuCategorizedEntry(path,
            params, print);
        case "delete-user-categorized" -> menu.deleteUserStartMenuCategorizedEntry(path, print);
        case "delete-common-categorized" -> menu.deleteCommonStartMenuCategorizedEntry(path, print);
        // Here args[1] is the known folder and args[2] the shortcut file.
        case "delete-shortcut" ->
            ShortcutFileOperations.delete(Paths.get(path), Paths.get(args[2]), print);
        default -> {
          System.err.println(USAGE);
          System.exit(2);
        }
      }
    } catch (OsDesktopException e) {
      // Library failures exit with status 1, kept apart from usage status 2.
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
