/*
 * Decides, per request, whether the special browser check is skipped or applied, using on/off
 * switches read from BizEnv keys built from prefixes such as "wade_safe_url_", "wade_safe_staff_"
 * and "wade_safe_page_". validRequest first checks a URL exclusion, then isSuper(request), which
 * refreshes the static defaultUse from "wade_safe_defuse" before delegating to isSuper(staffId,
 * eparchyCode). It then parses the request into a page/listener or clazz/method pair and checks
 * their exclusion keys, returning NotProcessAll or ValidedData. doError answers a rejected request
 * with a fixed HTML page.
 */
package com.sylaza.safe.biz;

import com.ailk.biz.BizEnv;
import com.ailk.biz.BizVisit;
import com.ailk.biz.util.StaffUtil;
import com.ailk.common.data.IVisit;
import com.ailk.web.view.VisitManager;
import com.sylaza.safe.ISafeBrowser;
import com.sylaza.safe.SafeBrowserFilter;
import com.sylaza.safe.parameter.WadeRequestWrapper;
import com.sylaza.safe.util.WadeSafeLog;

import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Wade4SafeBrowser extends ISafeBrowser {
    /**
     * Static, so every instance and request shares the one log set by init.
     */
    private static WadeSafeLog wsl = null;
    /**
     * Shared across all requests and threads; overwritten by each call to isSuper(request), and
     * read by isSuper(staffId, eparchyCode), so that overload sees whatever value the last refresh
     * left.
     */
    public static boolean defaultUse = false;
    
    @Override
    public void init(FilterConfig config) throws Exception {
        wsl = WadeSafeLog.getInstance();
    }

    /**
     * A true result means the request is exempt from the check. The tests run in order and the
     * first match wins: empty staff gives false, a super staff gives true, a per-staff flag of "0"
     * or "1" decides outright, and any other flag value falls through. An empty eparchy code gives
     * false. A flagged eparchy returns defaultUse; otherwise, or on any exception, the result is
     * !defaultUse. Example with defaultUse false: staff "1001" has no flag and eparchy "0731" is
     * flagged, so the result is false and the check applies; if the eparchy is not flagged, the
     * result is true.
     */
    public static Boolean isSuper(String staffId, String eparchyCode) {
        try {
            if(staffId == null || "".equals(staffId)){
                return false;
            }
            if(StaffUtil.isSuperStaff(staffId)){
                //为超级用户
                return true;
            }
            
            String staffKey = "wade_safe_staff_" + staffId;
            String staffFlag = BizEnv.getEnvString(staffKey);
            if(staffFlag != null && !"".equals(staffFlag)){
                if(staffFlag.equals("0")){
                    return false;
                }else if(staffFlag.equals("1")){
                    return true;
                }
            }
            if(eparchyCode == null || "".equals(eparchyCode)){
                return false;
            }
            
            String staffEparchyCode = "wade_safe_eparchy_" + eparchyCode;
            if(BizEnv.getEnvBoolean(staffEparchyCode)){
                return defaultUse;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return !defaultUse;
    }
    
    public static boolean validSafeBrowser(HttpServletRequest req,String staffId,String eparchyCode){
        boolean flag = true;
        String strSafeQryStr = req.getHeader("SAFE_QUERYSTRING"); 
        String strSafePost = req.getHeader("SAFE_POST");
        
        // Rejects only when both safe headers are absent or the token fails, and the staff is also
        // not exempt; a passing isSuper overrides a missing header.
        if((strSafeQryStr == null && strSafePost == null || !SafeBrowserFilter.isTokenOK(req)) && !isSuper(staffId,eparchyCode)){ 
            flag = false;
        }
        
        return flag;
    }
    
    public static Boolean isSuper(WadeRequestWrapper request) {
        try {
            // If reading the switch throws, defaultUse keeps its previous value.
            defaultUse = BizEnv.getEnvBoolean("wade_safe_defuse");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        IVisit visit = VisitManager.getVisit(request);
        if (visit != null) {
            BizVisit bvisit = (BizVisit) visit;
            String staffId = bvisit.getStaffId();
            String eparchyCode = bvisit.getStaffEparchyCode();
            
            // Delegates if either id is present; an empty staffId still makes the overload return
            // false.
            if((staffId != null && !"".equals(staffId)) || (eparchyCode != null && !"".equals(eparchyCode))){
                return isSuper(staffId, eparchyCode);
            }
        } 
        return !defaultUse;
    }
    
    @Override
    public void destroy() {

    }

    public Boolean isDefuse() {
        try {
            return BizEnv.getEnvBoolean("wade_safe_defuse");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to true when the switch cannot be read.
        return true;
    }

    @Override
    public Long validRequest(WadeRequestWrapper request,
            HttpServletResponse response) throws Exception {
        String uri = request.getRequestURI();
        String servletPath = request.getServletPath();
        String contextPath = request.getContextPath();
        String queryString = request.getQueryString();
        String page = null;
        String listener = null;
        String clazz = null;
        String method = null;
        
        // The URL exclusion is checked before staff exemption, so an excluded URL never touches
        // the visit or the defuse switch.
        if(isExcludedUrl(request)){ return NotProcessAll; }  //不验证
        if(isSuper(request)){ return NotProcessAll; } //不验证
        
        int index;
        // Parses parameters when there is a query string, a null URI, or a URI that is neither the
        // context root nor the bare servlet path; otherwise the request is treated as the "Home"
        // page.
        if((queryString != null && !"".equals(queryString)) || (uri == null) || (!uri.equals(contextPath + "/") && !uri.equals(contextPath + servletPath))){
            // Handler requests name a class and method rather than a page, so page stays null and
            // the class check decides below.
            if(uri != null && uri.equals(contextPath + "/handler")){
            	clazz = request.getParameter("clazz");
            	method = request.getParameter("method");
            }else{
            	String service = request.getParameter("service");
                if(service != null && !"".equals(service)){
                    if("ajax".equals(service)){ //ajax请求
                        page = request.getParameter("page");
                    }else if(service.startsWith("direct/")){ //direct请求
                        // Example: "direct/1/order.Edit/submit" is cut at its last slash to
                        // "direct/1/order.Edit", then reduced to its last segment, "order.Edit".
                        index = service.lastIndexOf("/");
                        if(index != -1){
                            page = service.substring(0, index);
                        }
                        
                        index = page.lastIndexOf("/");
                        if(index != -1){
                            page = page.substring(index + 1);
                        }
                    }else if(service.startsWith("page/")){ //page请求
                        // Example: "page/order.Edit" becomes "order.Edit" by dropping the text up
                        // to the first slash.
                        index = service.indexOf("/");  
                        if(index != -1){
                            page = service.substring(index + 1);
                            
                        }
                    }
                    
                    // Read for any non-empty service, including ajax, and used only as the suffix
                    // of the page-listener key.
                    listener = request.getParameter("listener");
                }
            }
            
        }else{
            page = "Home";
        }
        
        // A page takes precedence over a class; with neither present, the request is validated.
        if(page == null || "".equals(page)){
            if(clazz == null || "".equals(clazz)){
                return ValidedData;
            }else{
                return isExcludedClazz(clazz, method) ? NotProcessAll : ValidedData;
            }
        }else{
            return isExcludedPage(page, listener) ? NotProcessAll : ValidedData;
        }
    }
    
    @Override
    public void doError(WadeRequestWrapper request, HttpServletResponse response, SafeBrowserFilter.ErrState es) throws Exception {
        // The error state is not used, so every failure gets the same page. The page is encoded
        // with the filter's default encoding to match the content type set next.
        byte[] bOut = getExceptHtml().getBytes(SafeBrowserFilter.defaultEnc);
        response.setContentType("text/html;charset=" + SafeBrowserFilter.defaultEnc);
        ServletOutputStream out = response.getOutputStream();
        out.write(bOut);
        out.flush();
        // Closing the stream ends the response, so nothing can be written after this.
        out.close();
    }

    @Override
    public Boolean updateConf(WadeRequestWrapper request, HttpServletResponse response) throws Exception {
        // Accepts every configuration update without changing any state.
        return true;
    }

    public String getExceptHtml(){
        return "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><title>Excepiton</title><style type='text/css'>*{padding: 0;margin: 0;font-size: 12px;}body{padding: 50px;}.arrow{position: relative;width: 20px;height: 20px;margin: 0 0 0 15px;}.arrow .arrow_border,.arrow .arrow_content{width: 0;height: 0;overflow: hidden;border-width: 10px;border-style: dashed dashed solid dashed;}.arrow .arrow_border{border-color: transparent transparent #CCCCCC transparent;}.arrow .arrow_content{border-color: transparent transparent #EEEEEE transparent;position: absolute;top: 1px;}.main{width: 400px;}.b1,.b2,.b3,.b4,.b5,.b6,.b7,.b8{height: 1px;overflow: hidden;display: block;}.b1,.b8{height: 0px;margin: 0 5px;}.b1{border-bottom: #CCC solid 1px;}.b8{border-top: #CCC solid 1px;}.b2,.b3,.b4,.b5,.b6,.b7{border-left: #CCC solid 1px;border-right: #CCC solid 1px;}.b2,.b7{margin: 0 3px;border-width: 2px;}.b3,.b6{margin: 0 2px;}.b4,.b5{margin: 0 1px;height: 2px;}.b2,.b3,.b4,.b5,.b6,.b7,.content{background-color: #EEE;}.content{border-left: solid #CCC 1px;border-right: solid #CCC 1px;padding: 25px;position: relative;}.content span{font-size: 72px;color: #CCCCCC;position: absolute;}.content span.font-left{top: -10px;left: -30px;_left: -55px;}.content span.font-right{bottom: -45px;right: -30px;}.content p{text-indent: 2em;}.content p.translation{text-align: right;font-style: italic;}</style></head><body><center>    <div class='arrow'>        <div class='arrow_border'></div>        <div class='arrow_content'></div>    </div>    <div class='main'>        <b class='b1'></b>        <b class='b2'></b>        <b class='b3'></b>        <b class='b4'></b>        <div class='content'>            <span class='font-left'>“</span>            <span class='font-right'>”</span><font style='font-family:宋体; font-size:18px' color='red'>请使用NGBOSS浏览器访问！</font></div>        <b class='b5'></b>        <b class='b6'></b>        <b class='b7'></b>        <b class='b8'></b>    </div> </center></body></html>";
    }
    
    /**
     * A page is exempt if its plain key or its page@listener key is on. A null listener becomes
     * the text "null" in the key. Example: "wade_safe_page_order.Edit@submit". Exceptions count as
     * not excluded.
     */
    private boolean isExcludedPage(String page, String listener){
        if(page == null || "".equals(page)){
            return false;
        } 
        
        //排除页面
        String pageKey = "wade_safe_page_" + page;
        //排除页面监听
        String pageLisKey = "wade_safe_page_" + page + "@" + listener;
        try {
            if(BizEnv.getEnvBoolean(pageKey)){
                return true;
            }else if(BizEnv.getEnvBoolean(pageLisKey)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Mirrors isExcludedPage for handler requests, with keys such as "wade_safe_class_" + clazz +
     * "@" + method.
     */
    private boolean isExcludedClazz(String clazz, String method){
        if(clazz == null || "".equals(clazz)){
            return false;
        }
        
        //排除bean
        String clazzKey = "wade_safe_class_" + clazz;
        //排除bean方法
        String clazzLisKey = "wade_safe_class_" + clazz + "@" + method;
        try {
            if(BizEnv.getEnvBoolean(clazzKey)){
                return true;
            }else if(BizEnv.getEnvBoolean(clazzLisKey)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    private boolean isExcludedUrl(WadeRequestWrapper request){
        String privUrl = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort();
        
        //排除url
        String urlKey = "wade_safe_url_" + privUrl;
        try {
            if(BizEnv.getEnvBoolean(urlKey)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
