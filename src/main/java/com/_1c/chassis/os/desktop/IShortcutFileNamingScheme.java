package com._1c.chassis.os.desktop;

/**
 * Names the files that the library writes; the library's caller hands it in.
 */
@FunctionalInterface
interface IShortcutFileNamingScheme {

  /** The vendor prefix of desktop, directory and menu file names, e.g. {@code acme}. */
  String getVendorPrefix();
}
