/*
 * Tests the applet through page JavaScript, the same way a page calls it. Each test opens either
 * example/page.html or a page that page() generates, then reads applet methods and fields back
 * through JSObject.eval. For uploads, page() starts one local UploadServer per test, on a free
 * port, with its store folder inside the temp dir, and the page's fail and complete functions
 * record the outcome in a global result. upload() runs one upload synchronously on the test
 * thread, while the first upload test goes through startUpload and polls result.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;

class UploadFileAppletTest {

    /**
     * JUnit gives each test a fresh folder, so records.txt, page.html and the server/ store never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Only page() sets this, on its first call in a test, so tests that only open
     * example/page.html leave it null, hence the check below.
     */
    HttpServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, freeing the port
            // before the next test.
            server.stop(0);
        }
    }

    // -- the page's calls, on the example page as README's start opens it

    @Test
    void startShowsUploadButtonAndBar() throws Exception {
        // document.applets[0] is the very instance Browser.open ran init() and start() on, so its
        // fields show the state after start.
        UploadFileApplet applet = (UploadFileApplet) Browser.open(Path.of("example/page.html")).eval("document.applets[0]");
        assertEquals("上传", applet.btnUpload.getText());
        // isShowing needs the frame to be visible, which Browser.open arranges before it returns.
        assertTrue(applet.btnUpload.isShowing() && applet.bar.isShowing());
    }

    @Test
    void writeFileWritesGbkLines() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        Path file = dir.resolve("w.txt");
        // Success gives 1, and each array element is followed by the platform line separator, so
        // on Windows the expected bytes are GBK for 甲, CRLF, b, CRLF; a file under the missing no/
        // folder gives -1.
        assertEquals(1, window.eval("document.applets[0].writeFile('" + file + "', ['甲', 'b'])"));
        assertArrayEquals(("甲" + System.lineSeparator() + "b" + System.lineSeparator()).getBytes("GBK"), Files.readAllBytes(file));
        assertEquals(-1, window.eval("document.applets[0].writeFile('" + dir.resolve("no/w.txt") + "', ['a'])"));
    }

    @Test
    void readFileEndsEachGbkLineWithMarker() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        // The file mixes a CRLF and an LF ending, and the expected text shows both become the
        // marker, including after the last line.
        Path file = Files.write(dir.resolve("r.txt"), "甲\r\nb\n".getBytes("GBK"));
        assertEquals("甲_SINOBESTCRLF_b_SINOBESTCRLF_", window.eval("document.applets[0].readFile('" + file + "')"));
        assertNull(window.eval("document.applets[0].readFile('" + dir.resolve("no/r.txt") + "')"));
    }

    @Test
    void isFileExistsTellsFileFromFolderAndMissing() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        Files.createFile(dir.resolve("f"));
        assertEquals(true, window.eval("document.applets[0].isFileExists('" + dir.resolve("f") + "')"));
        // dir exists but is a folder, so only a regular file counts.
        assertEquals(false, window.eval("document.applets[0].isFileExists('" + dir + "')"));
        assertEquals(false, window.eval("document.applets[0].isFileExists('" + dir.resolve("none") + "')"));
    }

    @Test
    void setProgressBarTakesZeroToHundredOnly() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        window.eval("document.applets[0].setProgressBar(40)");
        // 101 is out of range, and the bar still reads 40 afterwards, so this call changes
        // nothing.
        window.eval("document.applets[0].setProgressBar(101)");
        assertEquals(40, ((UploadFileApplet) window.eval("document.applets[0]")).bar.getValue());
    }

    @Test
    void responseLocationIsEmptyBeforeUpload() throws Exception {
        assertEquals("", Browser.open(Path.of("example/page.html")).eval("document.applets[0].getResponseLocation()"));
    }

    // -- uploads to the server stand-in, from a page that includes the applet's script

    private JSObject page(String params, String script) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port; keeping the server in the field lets a
            // second page() in the same test reuse it, and avoids a second createDirectory, which
            // would throw because the folder exists.
            server = UploadServer.start(0, Files.createDirectory(dir.resolve("server")));
        }
        Path page = dir.resolve("page.html");
        // The script is given by absolute path because Browser resolves src against the page's
        // folder, and resolving an absolute path yields it unchanged; the params argument adds
        // extra param tags, and script defines the functions those params name.
        Files.writeString(page, "<script src=\"" + Path.of("src/main/js/UploadFileApplet.js").toAbsolutePath() + "\"></script>\n"
            + "<script>var result = null; function fail(msg) { result = 'fail: ' + msg; }\n"
            + "function complete(data) { result = JSON.stringify(data); }\n" + script + "</script>\n"
            + "<applet code=\"UploadFileApplet\" width=\"520\" height=\"80\">\n"
            + "<param name=\"url\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/upload\">\n"
            + "<param name=\"onGetParams\" value=\"params\">\n<param name=\"onFail\" value=\"fail\">\n"
            + "<param name=\"onComplete\" value=\"complete\">\n" + params + "</applet>\n");
        return Browser.open(page);
    }

    /**
     * Names a page function session, which the tests define to return 'S1'.
     */
    private static final String JSESSIONID = "<param name=\"onGetJsessionid\" value=\"session\">\n";

    private Path textFile(String text) throws Exception {
        // The name is fixed, so the server stores the upload as records.txt and the expected
        // messages and Location use that name; calling this again overwrites the file.
        return Files.writeString(dir.resolve("records.txt"), text);
    }

    // runs one press of 上传 to its end
    private static Object upload(JSObject window) {
        UploadFileApplet applet = (UploadFileApplet) window.eval("document.applets[0]");
        // run() executes on the test thread, so the upload has finished when it returns; the
        // button must be enabled again whether the upload completed or failed.
        applet.new uploadThread().run();
        assertTrue(applet.btnUpload.isEnabled());
        // result stays null when neither fail nor complete was called.
        return window.eval("result");
    }

    @Test
    void uploadPostsFileAndReportsTheImport() throws Exception {
        Path file = textFile("a,1\n\nb,2\n");
        JSObject window = page(JSESSIONID, "function session() { return 'S1'; }\n"
            + "function params() { return { filePath: '" + file + "', _redirect: true, batch: 7 }; }");
        window.eval("document.applets[0].startUpload()");
        // startUpload does not wait for the upload, so result is polled up to 100 times, 100 ms
        // apart, about 10 seconds in all.
        for (int i = 0; i < 100 && window.eval("result") == null; i++) {
            Thread.sleep(100);
        }
        // "a,1\n\nb,2\n" is 3+1+1+3+1 = 9 bytes, and the blank line is not counted, so 2 records;
        // complete receives the Location's query fields, all as strings.
        assertEquals("{\"file\":\"records.txt\",\"size\":\"9\",\"records\":\"2\"}", window.eval("result"));
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(dir.resolve("server/records.txt")));
        assertEquals("/imported?file=records.txt&size=9&records=2", window.eval("document.applets[0].getResponseLocation()"));
        assertEquals(100, ((UploadFileApplet) window.eval("document.applets[0]")).bar.getValue());
    }

    @Test
    void redirectUploadFailsWithoutSessionOrRecords() throws Exception {
        Path file = textFile("a,1\n");
        String params = "function params() { return { filePath: '" + file + "', _redirect: true }; }";
        assertEquals("fail: 服务器需要JSESSIONID，请检查onGetJsessionid是否实现", upload(page("", params)));

        // The file now holds only a blank line, so the server counts 0 records and answers with
        // its dtl_btn_msg page, whose text ends up in the failure; the second page() reuses the
        // same server.
        textFile("\n");
        assertEquals("fail: records.txt 中没有可导入的记录",
            upload(page(JSESSIONID, "function session() { return 'S1'; }\n" + params)));
    }

    @Test
    void uploadWithoutRedirectCompletesWithEmptyData() throws Exception {
        Path file = textFile("a,1\n");
        JSObject window = page("", "function params() { return { filePath: '" + file + "' }; }");
        // Without _redirect the server replies 200 with no Location, so complete receives an empty
        // object and the location stays empty.
        assertEquals("{}", upload(window));
        assertEquals("", window.eval("document.applets[0].getResponseLocation()"));
    }

    @Test
    void onStartAndMissingFileStopTheUpload() throws Exception {
        String onStart = "<param name=\"onStart\" value=\"start\">\n";
        JSObject window = page(onStart, "function start() { return false; }\n"
            + "function params() { return { filePath: '" + textFile("a,1\n") + "' }; }");
        // onStart returning false ends the press before anything is posted: no callback runs and
        // the server folder stays empty.
        assertNull(upload(window));
        assertEquals(0, dir.resolve("server").toFile().list().length);

        // This redefines start in the same page engine, and a start that returns undefined now
        // fails the upload.
        window.eval("start = function() { }");
        assertEquals("fail: onStart函数无返回值，请返回true或false", upload(window));

        window.eval("start = function() { return true; }; params = function() { return { filePath: '" + dir.resolve("none") + "' }; }");
        // The detail text in parentheses is the JDK's message on Linux and macOS for a missing
        // file.
        assertEquals("fail: java.io.FileNotFoundException: " + dir.resolve("none") + " (No such file or directory)", upload(window));
    }
}
