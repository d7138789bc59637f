/*
 * Checks FileProcessing's static storage calls in two modes: FTP, against an FtpTestServer rooted
 * in a temporary folder, and OSS, against an OssStandInServer. Each test first calls setProp to
 * point FileProcessing at its server. It then runs the shared storeFetchDelete sequence and adds
 * mode-specific calls. Once the server is stopped, it checks that each upload throws instead of
 * reporting success.
 */
package com.evberia.base.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.evberia.stubs.oss.OssStandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the content as UTF-8 into the temporary root under the given name, replacing any file
     * already there, so ossMode can rewrite a.txt after storeFetchDelete has used it.
     */
    private File file(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Reads a downloaded file fully before deleting it, so repeated downloads leave nothing behind
     * and the caller gets only the bytes.
     */
    private static byte[] bytes(File f) throws Exception {
        byte[] content = Files.readAllBytes(f.toPath());
        f.delete();
        return content;
    }

    /** the calls both modes serve: upload, upload under a new name, upload a stream, read back, delete */
    private void storeFetchDelete() throws Exception {
        File a = file("a.txt", "first file");
        File b = file("b.bin", "second \u6587\u4ef6");
        // With the last flag false the stored name is the local file's own name; with true (next
        // call) it is a different name that still ends in ".bin".
        assertEquals("a.txt", FileProcessing.upLoadFile(a, "biz", "card", false));
        String newName = FileProcessing.upLoadFile(b, "biz", "card", true);
        assertNotEquals("b.bin", newName);
        assertEquals(true, newName.endsWith(".bin"));
        // The name this returns is the only handle to the streamed file, so the download below
        // uses it rather than "c.txt".
        String streamed = FileProcessing.uploadFileByInputStream("c.txt",
                new ByteArrayInputStream("third".getBytes(StandardCharsets.UTF_8)), "biz", "num", false);

        // The sources a and b are still on disk, so their bytes are the expected content; bytes()
        // removes only the downloaded copy.
        assertArrayEquals(Files.readAllBytes(a.toPath()), bytes(FileProcessing.downloadFile("a.txt", "card", "biz")));
        assertArrayEquals(Files.readAllBytes(b.toPath()), bytes(FileProcessing.downloadFile(newName, "card", "biz")));
        assertEquals("third", new String(bytes(FileProcessing.downloadFile(streamed, "num", "biz")), StandardCharsets.UTF_8));

        // After deletion a download of the same name must throw a RuntimeException rather than
        // return a file.
        FileProcessing.deleteFile("a.txt", "card", "biz");
        try {
            FileProcessing.downloadFile("a.txt", "card", "biz");
            fail("a deleted file is not downloaded");
        } catch (RuntimeException expected) {
            // gone
        }
        // The ".." check is on the name alone: a.txt is already gone, yet an
        // IllegalArgumentException is still expected.
        try {
            FileProcessing.deleteFile("../a.txt", "card", "biz");
            fail("a name with .. is refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void ftpMode() throws Exception {
        // The server's user home is ftp/ftp-home, so files written under that folder are visible
        // over FTP.
        File ftp = tmp.newFolder("ftp");
        FtpTestServer server = new FtpTestServer(ftp);
        try {
            // setProp on a fresh instance configures the static calls that follow, so it must run
            // before storeFetchDelete.
            new FileProcessing().setProp(server.props);
            storeFetchDelete();

            FileProcessing.upLoadFileToEsb(file("e1.txt", "esb one"));
            FileProcessing.upLoadFileToEsb(file("e2.dat", "esb two"));
            // Of the two ESB uploads only e1.txt ends in ".txt", so the suffix filter leaves
            // exactly one name.
            assertEquals(Arrays.asList("e1.txt"), FileProcessing.listFiles(".txt"));
            assertEquals("esb one", new String(bytes(FileProcessing.downLoadFileFromEsb("e1.txt")), StandardCharsets.UTF_8));
            assertEquals("esb two", new String(bytes(FileProcessing.downLoadFileFromEsbSpecPath("/esb/", "e2.dat")),
                    StandardCharsets.UTF_8));
            // a file without extension in a folder with a dot
            new File(ftp, "ftp-home/esb.v1").mkdirs();
            // Written straight into the server's home, bypassing FileProcessing, so the folder
            // "esb.v1" has a dot while README has no extension.
            Files.write(new File(ftp, "ftp-home/esb.v1/README").toPath(), "readme".getBytes(StandardCharsets.UTF_8));
            assertEquals("readme", new String(bytes(FileProcessing.downLoadFileFromEsbSpecPath("/esb.v1/", "README")),
                    StandardCharsets.UTF_8));

            File merged = new File(tmp.getRoot(), "merged.txt");
            // The first call creates merged.txt and the second appends, giving "part1,part2" with
            // no separator added.
            FileProcessing.mergeFile(merged, new ByteArrayInputStream("part1,".getBytes(StandardCharsets.UTF_8)));
            FileProcessing.mergeFile(merged, new ByteArrayInputStream("part2".getBytes(StandardCharsets.UTF_8)));
            assertEquals("part1,part2", new String(Files.readAllBytes(merged.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
        // The server is stopped but the properties still name its port, so neither a missing file
        // nor a streamed upload may be reported as uploaded.
        fails(() -> FileProcessing.upLoadFile(new File(tmp.getRoot(), "none.txt"), "biz", "card", false));
        fails(() -> FileProcessing.uploadFileByInputStream("d.txt", new ByteArrayInputStream(new byte[1]), "biz", "num", false));
    }

    /** an upload that did not store the file is not reported as done */
    private static void fails(Callable<?> upload) {
        try {
            upload.call();
            fail("reported as uploaded");
        } catch (Exception expected) {
            // reported
        }
    }

    @Test
    public void ossMode() throws Exception {
        OssStandInServer oss = new OssStandInServer();
        // Starts from the FTP properties with port 21 and adds the OSS settings; with OSS_NATIVE
        // "true" the same storeFetchDelete sequence must pass against the OSS endpoint.
        Properties p = FtpTestServer.fileProps(21);
        p.setProperty("OSS_NATIVE", "true");
        // start() returns the endpoint that FileProcessing is pointed at.
        p.setProperty("OSS_ENDPOINT", oss.start());
        p.setProperty("OSS_ACCESSKEY", "key");
        p.setProperty("OSS_ACCESSKEY_SECRET", "secret");
        p.setProperty("OSS_BUCKETNAME", "bucket");
        p.setProperty("OSS_BASE_PATH", "query/files");
        try {
            new FileProcessing().setProp(p);
            storeFetchDelete();

            String path = FileProcessing.uploadFileToOSSByInputStream("v1.q/README",
                    new ByteArrayInputStream("query file".getBytes(StandardCharsets.UTF_8)), "Q001");
            // The returned key is OSS_BASE_PATH joined to the name: "query/files" + "/" +
            // "v1.q/README".
            assertEquals("query/files/v1.q/README", path);
            // The stream from OSS is closed by the try-with-resources after its first line is
            // read.
            try (InputStream in = FileProcessing.downloadInputStreamFromOss(path)) {
                assertEquals("query file", new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine());
            }
            assertEquals("query file", new String(bytes(FileProcessing.downloadFileFromOss(path)), StandardCharsets.UTF_8));
        } finally {
            oss.stop();
        }
        // Recreated because storeFetchDelete only used it earlier; all three uploads must fail
        // with the OSS server stopped.
        File a = file("a.txt", "first file");
        fails(() -> FileProcessing.upLoadFile(a, "biz", "card", false));
        fails(() -> FileProcessing.uploadFileByInputStream("d.txt", new ByteArrayInputStream(new byte[1]), "biz", "num", false));
        fails(() -> FileProcessing.uploadFileToOSSByInputStream("q.txt", new ByteArrayInputStream(new byte[1]), "Q001"));
    }
}
