/*
 * Stand-in for the host platform: hands out the attachment file service, which keeps its files in
 * the folder named by the system property file.dir (default: the folder openv3-files in the
 * system temp folder).
 */
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        String dir = System.getProperty("file.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "openv3-files").toString());
        return new FileService(Paths.get(dir));
    }
}
