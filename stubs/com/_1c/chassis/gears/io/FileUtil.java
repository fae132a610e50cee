// Stand-in for the maker's own FileUtil: only the retrying delete that the library calls.
package com._1c.chassis.gears.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class FileUtil {

  private FileUtil() {
  }

  /**
   * Deletes a file or an empty folder; a path that is already gone is no error. A failed try is
   * repeated every {@code interval} until {@code timeout} has passed, then its exception is thrown.
   */
  public static void delete(Path path, long timeout, long interval, TimeUnit unit)
      throws IOException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (true) {
      try {
        Files.deleteIfExists(path);
        return;
      } catch (IOException e) {
        if (System.nanoTime() - deadline >= 0) {
          throw e;
        }
      }
      try {
        unit.sleep(interval);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }
  }
}
