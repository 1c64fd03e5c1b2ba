/*
 * Uploads one local file plus ordinary form fields to a server as a multipart/form-data POST,
 * driven by callbacks that the hosting page names in applet parameters. A click on the button
 * starts an upload thread. That thread gathers the session id, URL, callback names and fields from
 * page script, then asks the page's onStart callback whether to go on. It streams the body,
 * updates the progress bar and reports the outcome through onFail or onComplete. The other public
 * methods are small helpers for the progress bar and for reading and writing GBK text files.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import netscape.javascript.JSObject;

public class UploadFileApplet extends Applet {

    // 请求开头
    private static final String BEGIN =
            "-----------------------------8d71b5d6290e4";
    // 请求结尾
    private static final String END =
            BEGIN + "--";
    private static final String CRLF = "\r\n";

    static {
        System.setSecurityManager(null);
    }

    /**
     * Set only when the page names an onGetJsessionid callback; when it is non-empty it is sent
     * back as the JSESSIONID cookie.
     */
    private String jsessionid = null;
    private String url;
    private String onGetJsessionid;
    private String onGetParams;
    private String onStart;
    private String onFail;
    private String onComplete;
    /**
     * Ordinary form fields taken from the page's onGetParams result, with the filePath entry
     * already removed.
     */
    private Map<String, String> params = null;
    private String filePath;
    private File file;

    JProgressBar bar = null;
    JButton btnUpload = null;

    /**
     * 服务器返回之后，根据HttpHeader中的“Location”来获取跳转地址
     */
    private String responseLocation = "";

    /**
     * 服务器返回之后，根据HttpHeader中的“Set-Cookie”来判断服务器端是否需要编写“onGetJsessionid”接口
     */
    private String responseSetCookie = "";
    private JSObject window = null;

    /**
     * Shared with the upload thread so that the finally block can disconnect it after success,
     * failure or an early return.
     */
    private HttpURLConnection con;

    @Override
    public void init() {
        btnUpload = new JButton("上传");

        bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        bar.setStringPainted(true);
        // 设置背景
        bar.setBackground(Color.white);
        // 设置为前景色
        bar.setForeground(Color.green);
        // 设置大小
        bar.setPreferredSize(new Dimension(500, 20));

        JPanel barPanel = new JPanel();
        barPanel.add(bar);

        this.add(btnUpload, BorderLayout.NORTH);
        this.add(barPanel, BorderLayout.SOUTH);

        // Read here as well as in getParameters, so onFail is known before any upload starts.
        onFail = getParameter("onFail");
        System.out.println("init: onFail = " + onFail);

        window = JSObject.getWindow(this);

        btnUpload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	startUpload();
            }
        });
    }

    public void startUpload() {
        // Disabled until the upload thread's finally block enables it again, which keeps a second
        // upload from overlapping the first.
        btnUpload.setEnabled(false);
        new uploadThread().start();
    }

    // 获取页面js传过来的参数
    private void getParameters() {
        System.out.println("session数据: ");

        // The session callback runs before the other parameters are read, and its result is
        // converted with toString, so it must return a non-null value.
        onGetJsessionid = getParameter("onGetJsessionid");
        System.out.println("onGetJsessionid: " + onGetJsessionid);
        if (onGetJsessionid != null) {
            jsessionid = window.call(onGetJsessionid).toString();
            System.out.println("jsessionid: " + jsessionid);
        }

        url = getParameter("url");
        onGetParams = getParameter("onGetParams");
        onStart = getParameter("onStart");
        onFail = getParameter("onFail");
        onComplete = getParameter("onComplete");

        // 在要调用的javascript方法前加javascript:，再对返回结果调用toString()
        String JSONStrParams = window.eval(
        	"javascript:JSON.stringify(setJSONAllStr(" +
        		onGetParams +
        		"()))").toString();
        Map<String, String> paramsMap = JSONStr2Map(JSONStrParams);

        filePath = paramsMap.get("filePath");
        // A missing filePath entry gives null here, and new File(null) throws a
        // NullPointerException that the upload thread's catch reports through onFail.
        file = new File(filePath);
        // 删除filePath
        paramsMap.remove("filePath");
        params = paramsMap;

        System.out.println("开发人员提供数据如下: ");
        System.out.println("url: " + url);
        System.out.println("onGetParams: " + onGetParams);
        System.out.println("JSONStrParams: " + JSONStrParams);
        System.out.println("onStart: " + onStart);
        System.out.println("onFail: " + onFail);
        System.out.println("onComplete: " + onComplete);

        System.out.println("HTTP上传的所有字段: ");
        System.out.println("filePath: " + filePath);
        System.out.println("普通字段: " + params.toString());
        System.out.println("遍历");
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while(iter.hasNext()) {
        	Map.Entry<String, String> entry = iter.next();
        	System.out.println(entry.getKey() + ":  " + entry.getValue());
        }
    }

    /**
     * Works by counting double quotes: the 1st and 2nd quotes enclose a key, the 3rd and 4th
     * enclose its value, and then the count starts again. For example, {"a":"1","b":"x"} gives a=1
     * and b=x. The input must have every key and value quoted and no quote characters inside them.
     * A repeated key keeps its last value, and an empty string gives an empty map.
     */
    private Map<String, String> JSONStr2Map(String json) {
        Map<String, String> rtn = new HashMap<String, String>();
        int count = 0;
        int keyBegin = 0;
        int keyEnd = 0;
        int valueBegin = 0;
        int valueEnd = 0;
        String key = null;
        String value = null;
        int len = json.length();

        for (int i = 0; i < len; i++) {
        	if ('"' != json.charAt(i)) {
        		continue;
        	}

            if (1 == ++count) {
                // key start
                keyBegin = i + 1;
            } else if (2 == count) {
                // key end
                keyEnd = i;
                key = json.substring(keyBegin, keyEnd);
            } else if (3 == count) {
                // value start
                valueBegin = i + 1;
            } else if (4 == count) {
                // value end
                count = 0;
                valueEnd = i;
                value = json.substring(valueBegin, valueEnd);
                rtn.put(key, value);
            }
        }

        return rtn;
    }

    class uploadThread extends Thread {

    	@Override
        public void run() {
        	// Steps run in a fixed order: collect the parameters, pass the onStart gate, send the
        	// body, read the response, then call back. An exception at any step goes to onFail,
        	// and the button is always enabled again in finally.
        	String startReturn = null;

            try {
                getParameters();

                // 如果发生onStart
                if (onStart != null) {
                    Object result =
                            window.call(onStart);
                    // A null result counts as a failure and is reported, but any other result
                    // apart from the string "true" stops the upload silently.
                    if (result == null) {
                        if (onFail != null) {
                            window.call(
                            		onFail,
                                new String[] { "onStart函数无返回值，请返回true或false" });
                        }

                        System.out.println("onStart's return value: null.");

                        return;
                    }
                    startReturn = result.toString();

                    System.out.println("onStart's return value: "
                            + startReturn);

                    if (!"true".equals(startReturn))
                        return;
                }

                btnUpload.setEnabled(false);

                con = (HttpURLConnection) new URL(url).openConnection();

                System.out.println("UploadFileApplet.upload() 已经连接到: "
                        + url);

                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false); // Post 请求不能使用缓存

                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Accept-Language", "zh-cn");

                con.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary="
                    + "---------------------------8d71b5d6290e4");

                con.setRequestProperty("Accept-Encoding", "gzip, deflate");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Cache-Control", "no-cache");
                // Only a non-empty session id is sent, so an empty string from the page behaves
                // the same as having no callback.
                if (jsessionid != null && !"".equals(jsessionid)) {
                    con.setRequestProperty("Cookie", "JSESSIONID=" + jsessionid);
                }

                // Body layout is the field parts, then the file part header, the raw file bytes
                // and the closing delimiter. Each part is converted to bytes first so the exact
                // total is known before anything is sent.
                String data = getData();
                String head = BEGIN + CRLF
                        + "Content-Disposition: form-data; name=\"APPLET_UPLOAD_FILE\"; "
                        + "filename=\"" + filePath + "\"" + CRLF
                        + "Content-Type: application/octet-stream" + CRLF +
                        CRLF;
                String postEnd = CRLF + END + CRLF;
                byte[] dataBytes = data.getBytes("utf-8");
                byte[] headBytes = head.getBytes("utf-8");
                long fileLength = file.length();
                byte[] postEndBytes = postEnd.getBytes("utf-8");
                // Fixed-length streaming needs this sum to equal exactly the bytes written later,
                // because HttpURLConnection throws if the body is longer or shorter than declared.
                con.setFixedLengthStreamingMode(dataBytes.length +
                    headBytes.length + (int) fileLength + postEndBytes.length);

                con.connect();

                OutputStream dos = con.getOutputStream();
                dos.write(dataBytes);
                System.out.print(new String(dataBytes, "utf-8"));

                dos.write(headBytes);
                System.out.print(new String(headBytes, "utf-8"));

                writeFileData(dos, fileLength);
                System.out.println("FILE DATA(...)");

                dos.write(postEndBytes);
                System.out.print(new String(postEndBytes, "utf-8"));

                dos.close();

                printResponseHeader(con);
                System.out.println("\n");

                boolean isResponseNormal = true;

                // Only when the page sets the _redirect field to "true" is a successful upload
                // expected to answer with a Location header.
                if ("true".equals(params.get("_redirect"))) {
                    responseLocation = con.getHeaderField("Location");
                    responseSetCookie = con.getHeaderField("Set-Cookie");

                    if (responseLocation == null) {
                        isResponseNormal = false;
                        String responseBody = printResponseBody(con);
                        // With no redirect, the error text is taken from between the marker div
                        // and the next closing div. For example, <div id="dtl_btn_msg"> Bad row
                        // </div> gives "Bad row". If either tag is missing, the fixed fallback
                        // message is used instead.
                        int markerPos = responseBody.indexOf(
                            "<div id=\"dtl_btn_msg\">");
                        int posBegin = -1 == markerPos ? -1 : markerPos +
                            "<div id=\"dtl_btn_msg\">".length();
                        int posEnd = -1 == posBegin ? -1 : responseBody.indexOf("</div>", posBegin);
                        String errorMsg = null;
                        if (-1 == posBegin || -1 == posEnd) {
                            errorMsg = "导入失败，本次没有成功导入的记录";
                        } else {
                            errorMsg = responseBody.substring(posBegin, posEnd).trim();
                        }

                        if (onFail != null) {
                            window.call(onFail,
                                new String[] { errorMsg });
                        }
                    }

                    // A Set-Cookie holding JSESSIONID means the server opened a new session, so
                    // the request was not recognised as logged in and the upload is treated as
                    // failed.
                    if (responseSetCookie != null &&
                    		"" != responseSetCookie &&
                        -1 != responseSetCookie.toUpperCase().indexOf("JSESSIONID=")) {

                        isResponseNormal = false;
                        if (onFail != null) {
                            window
                                .call(onFail,
                                    new String[] { "服务器需要JSESSIONID，请检查onGetJsessionid是否实现" });
                        }
                    }
                } else {
                    printResponseBody(con);
                }

                if (isResponseNormal) {
                    bar.setValue(100);
                    if (onComplete != null) {
                        long begin = new Date().getTime();
                        long end = begin;
                        if (responseLocation != "" &&
                        		responseLocation != null) {
                            // Uses the query part of the Location. When there is no "?", indexOf
                            // returns -1 and the whole value is used. For example, "/r?id=5&name="
                            // becomes {'id':'5','name':''}.
                            String locData = responseLocation.substring(responseLocation
                                .indexOf("?") + 1);
                            String[] pairs = locData.split("&");
                            StringBuffer jsonStr = new StringBuffer("{");
                            String p0, p1;
                            int len = pairs.length;
                            for (int i = 0; i < len; i++) {
                                String[] pair = pairs[i].split("=");
                                p0 = pair[0];
                                p1 = pair.length == 1 ? "" : pair[1];
                                if (i != len - 1) {
                                    jsonStr.append("'" + p0 + "':'" + p1 + "',");
                                } else {
                                    jsonStr.append("'" + p0 + "':'" + p1 + "'}");
                                }
                            }
                            end = new Date().getTime();

                            // 在要调用的javascript方法前加javascript:，把跳转地址中的参数作为JSON传入
                            window.eval("javascript:" +
                            		onComplete + "(" + jsonStr + ")");
                        } else {
                        	window.eval("javascript:" +
                            		onComplete + "({})");
                        }
                        // Only the time spent building the callback argument is measured; it stays
                        // 0 on the branch that passes an empty object.
                        System.out.println("产生回调函数JSON数据耗时："
                            + (end - begin));
                    }
                }
            } catch (Exception e) {
                System.err.println("上传文件出错");

                if (onFail != null) {
                    window.call(onFail, new String[] { e.toString() });
                }

                e.printStackTrace();
            } finally {
            	btnUpload.setEnabled(true);
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * Builds one part per field, each made of the delimiter, a Content-Disposition line, a
         * blank line and the value. The trailing CRLF of the last field goes right before the file
         * part's delimiter, and an empty map gives an empty string.
         */
        private String getData() {
            StringBuffer data = new StringBuffer();
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while(iter.hasNext()) {
            	Map.Entry<String, String> entry = iter.next();
                data.append(BEGIN + CRLF
                        + "Content-Disposition: form-data; name=\""
                        + entry.getKey() + "\"" + CRLF +
                        CRLF + entry.getValue() + CRLF);
            }
            return data.toString();
        }

        private void writeFileData(OutputStream dos, long fileLength)
            throws Exception {
            try (FileInputStream fis = new FileInputStream(filePath)) {

                int len = 0;
                int blockSize = 4096;
                byte[] buffer = new byte[blockSize];

                long count = 0;
                // Reads the file in 4096-byte blocks and flushes each one. An empty file ends the
                // loop at once, so the division by fileLength never happens with zero.
                while (-1 != (len = fis.read(buffer, 0, blockSize))) {
                    System.out.println("UploadFileApplet.upload() 读取字节长度：" + len);

                    dos.write(buffer, 0, len);
                    dos.flush();

                    count += len;

                    System.out.println("UploadFileApplet.upload() 已上传字节长度："
                        + count);

                    System.out.println("UploadFileApplet.upload() 上传进度: "
                        + Math.floor((double) (100 * count) / fileLength) + "%");

                    // 文件数据占进度条的95%
                    bar.setValue((int) (0.95 * ((double) (100 * count) / fileLength)));
                }

            }
        }

        private void printResponseHeader(HttpURLConnection con)
            throws Exception {
            System.out.println("响应头部:" + "\n");

            long begin = new Date().getTime();
            long end;

            // 获取Http响应头
            System.out.println(con.getHeaderField(0));

            end = new Date().getTime();
            int headCount = 1;
            // Header indexes are read upward from 1 until the first null.
            while (con.getHeaderField(headCount) != null) {
                System.out.println(con.getHeaderFieldKey(headCount) + ": "
                    + con.getHeaderField(headCount));

                headCount++;
            }

            System.out.println("等待服务器回应Header耗时： " + (end - begin) + "毫秒");
        }

        private String printResponseBody(HttpURLConnection con) throws Exception {
            long begin = new Date().getTime();
            long end;

            // HttpURLConnection throws here for status codes of 400 and above, and the exception
            // goes to the upload thread's catch and onFail.
            InputStream dis = con.getInputStream();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(dis, "utf-8"));

            String line = null;
            String responseStr = "";
            System.out.println("响应内容:============================");
            while ((line = br.readLine()) != null) {
                System.out.println(line);
                // Lines are joined with no separator, which lets the marker search in run find
                // tags that were split across lines.
                responseStr += line;
            }
            System.out.println("响应内容完毕=========================");
            end = new Date().getTime();

            System.out.println("等待服务器回应Body耗时： " + (end - begin) + "毫秒");
            dis.close();

            return responseStr;
        }
    }

    public String getResponseLocation() {
        // Gives an empty string when the redirect response had no Location header.
        if (responseLocation == null) {
            return "";
        }

        return responseLocation;
    }

    // 0 ～ 100
    public void setProgressBar(int n) {
        // Values outside 0 to 100 are ignored and leave the bar unchanged.
        if(n >= 0 && n <= 100) {
          bar.setValue(n);
        }
    }

    public boolean isFileExists(String path) {
        File f = new File(path);
        // Only regular files count; directories and missing paths return false.
        if(f.exists() && f.isFile()) {
          return true;
        }

        return false;
    }

  public String readFile(String path) {
      StringBuffer txt = new StringBuffer();
      String strTxt = null;
      // Each line, the last one included, is followed by this token instead of a line break, so
      // the result always ends with it unless the file is empty.
      String myCRLF = "_SINOBESTCRLF_";

      try (BufferedReader reader =
                     new BufferedReader(
                     new InputStreamReader(
                     new FileInputStream(path), "GBK"))) {
          String line = null;

          while ((line = reader.readLine()) != null) {
              txt.append(line).append(myCRLF);
          }

          strTxt = txt.toString();

          System.out.println("文本文件内容为: ");
          String[] lines = strTxt.split(myCRLF);
          int len = lines.length;
          for(int i = 0; i < len; i++) {
              System.out.println(i + "\t" + lines[i]);
          }

          return strTxt;
      } catch(Exception e) {
          System.err.println("readFile 读取文件错误.");
          e.printStackTrace();
      }

      // Returns null only after a read or decode failure, which keeps that case apart from an
      // empty file, which returns an empty string.
      return null;
  }

  // 1 成功 -1 失败
  public int writeFile(String path, String[] lines) {
    try (PrintWriter writer =
                   new PrintWriter(
                   new OutputStreamWriter(
                   new FileOutputStream(path), "GBK"))) {

      int len = lines.length;
      for(int i = 0; i < len; i++) {
        // println ends each line with the platform line separator, and the text is encoded as GBK
        // to match readFile.
        writer.println(lines[i]);
        writer.flush();
      }

      return 1;
    } catch(Exception e) {
      System.err.println("writeFile() 写文件出错");
      e.printStackTrace();
    }
    // Reached when opening the file fails or the array or one of its lines is null.
    return -1;
  }
}
