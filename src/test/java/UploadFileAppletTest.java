import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netscape.javascript.JSObject;

class UploadFileAppletTest {

    @TempDir
    Path dir;

    @Test
    void startShowsUploadButtonAndBar() throws Exception {
        UploadFileApplet applet = (UploadFileApplet) Browser.open(Path.of("example/page.html")).eval("document.applets[0]");
        assertEquals("上传", applet.btnUpload.getText());
        assertTrue(applet.btnUpload.isShowing() && applet.bar.isShowing());
    }

    @Test
    void writeFileWritesGbkLines() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        Path file = dir.resolve("w.txt");
        assertEquals(1, window.eval("document.applets[0].writeFile('" + file + "', ['甲', 'b'])"));
        assertArrayEquals(("甲" + System.lineSeparator() + "b" + System.lineSeparator()).getBytes("GBK"), Files.readAllBytes(file));
        assertEquals(-1, window.eval("document.applets[0].writeFile('" + dir.resolve("no/w.txt") + "', ['a'])"));
    }

    @Test
    void readFileEndsEachGbkLineWithMarker() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        Path file = Files.write(dir.resolve("r.txt"), "甲\r\nb\n".getBytes("GBK"));
        assertEquals("甲_SINOBESTCRLF_b_SINOBESTCRLF_", window.eval("document.applets[0].readFile('" + file + "')"));
        assertNull(window.eval("document.applets[0].readFile('" + dir.resolve("no/r.txt") + "')"));
    }

    @Test
    void isFileExistsTellsFileFromFolderAndMissing() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        Files.createFile(dir.resolve("f"));
        assertEquals(true, window.eval("document.applets[0].isFileExists('" + dir.resolve("f") + "')"));
        assertEquals(false, window.eval("document.applets[0].isFileExists('" + dir + "')"));
        assertEquals(false, window.eval("document.applets[0].isFileExists('" + dir.resolve("none") + "')"));
    }

    @Test
    void setProgressBarTakesZeroToHundredOnly() throws Exception {
        JSObject window = Browser.open(Path.of("example/page.html"));
        window.eval("document.applets[0].setProgressBar(40)");
        window.eval("document.applets[0].setProgressBar(101)");
        assertEquals(40, ((UploadFileApplet) window.eval("document.applets[0]")).bar.getValue());
    }

    @Test
    void responseLocationIsEmptyBeforeUpload() throws Exception {
        assertEquals("", Browser.open(Path.of("example/page.html")).eval("document.applets[0].getResponseLocation()"));
    }
}
