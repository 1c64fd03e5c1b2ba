// 页面在 applet 旁引入本脚本：UploadFileApplet 取参数时调用 setJSONAllStr，
// 把 onGetParams 返回对象的每个值都转成字符串，因为 applet 只读 "key":"value" 形式的字段
function setJSONAllStr(params) {
    var rtn = {};
    for (var key in params) {
        rtn[key] = String(params[key]);
    }
    return rtn;
}
