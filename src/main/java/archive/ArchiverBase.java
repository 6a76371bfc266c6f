package archive;

import java.io.File;
import java.util.concurrent.TimeUnit;

import utilities.SystemOut;

/**
 * Housekeeping shared by the archivers.
 */
public class ArchiverBase {

    /**
     * Removes the files in folder whose names start with prefix and end with extension and that
     * are older than daysToRetain days (0 removes them whatever their age). At most maxFiles are
     * removed; -1 sets no limit.
     */
    public static void archiveCleanup(Controller controller, int daysToRetain, String extension, String folder,
            int maxFiles, String prefix) throws Exception {
        File[] files = new File(folder).listFiles();
        if (files == null)
            throw new Exception("Cannot list folder " + folder);
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysToRetain);
        int removed = 0;
        for (File file : files) {
            if (maxFiles >= 0 && removed >= maxFiles)
                break;
            String name = file.getName();
            if (!file.isFile() || !name.startsWith(prefix) || !name.endsWith(extension))
                continue;
            if (daysToRetain > 0 && file.lastModified() >= cutoff)
                continue;
            controller.pollParent();
            SystemOut.println("Removing " + file.getPath());
            if (!file.delete())
                throw new Exception("Could not remove " + file.getPath());
            removed++;
        }
        SystemOut.println("Removed " + removed + " " + prefix + "*" + extension + " file(s) from " + folder);
    }
}
