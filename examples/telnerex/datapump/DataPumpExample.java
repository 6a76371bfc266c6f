package telnerex.datapump;

import archive.Config;
import archive.Controller;

import java.io.File;
import java.nio.file.Files;

/**
 * Example: parses an App_DbDumpConfig document and prints it, then prunes the dump and log files
 * of job 42 from a folder, leaving those of job 420.
 */
public class DataPumpExample {
    public static void main(String[] args) throws Exception {
        File folder = Files.createTempDirectory("dumps").toFile();
        Config config = new Config();
        config.setWorkingFolder(folder.getPath() + File.separator);
        DataPumpConfig dpc = new DataPumpConfig(new Controller(config));
        dpc.parse("<App_DbDumpConfig database=\"SALES\" dumpDir=\"/u01/dumps\" fullMode=\"0\" overrideInstanceUser=\"0\" parallelism=\"2\">"
                + "<schema val=\"SCOTT\"/><schema val=\"HR\"/><sqlConnect domainName=\"corp\" userName=\"dba\"/></App_DbDumpConfig>");
        dpc.print();

        for (String name : new String[] { "CVEX42_01.DMP", "CVEX42_02.DMP", "CVEX42.log", "CVEX420_01.DMP", "CVEX420.log" })
            new File(folder, name).createNewFile();
        dpc.prune(null, folder.getPath(), 42);
        for (String name : folder.list())
            System.out.println("Left in " + folder + ": " + name);
    }
}
