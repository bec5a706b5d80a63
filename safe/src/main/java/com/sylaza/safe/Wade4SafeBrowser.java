/*
 * ISafeBrowser implementation that decides, request by request, whether SafeBrowserFilter checks a
 * request, and answers some requests itself. validRequest serves three special query strings
 * directly, then exempts requests through BizEnv settings for subsystem, URL, staff, department,
 * in-mode, eparchy, page or class. It also enforces the key-business log check in validBizKey and
 * a per-staff failure counter kept in lockCache. updateConf copies BizEnv settings and service
 * results into SafeBrowserFilter's static fields and rebuilds bizKeyMap, which validBizKey reads.
 * doError reports failures and analyzeSafeLog counts and logs them; the filter calls init before
 * updateConf, and init sets the wsl and lockCache that later steps use.
 */
package com.sylaza.safe;

import com.ailk.biz.BizEnv;
import com.ailk.biz.BizVisit;
import com.ailk.biz.util.LogUtil;
import com.ailk.biz.util.StaffUtil;
import com.ailk.biz.util.TimeUtil;
import com.ailk.cache.localcache.CacheFactory;
import com.ailk.cache.localcache.interfaces.IReadOnlyCache;
import com.ailk.cache.memcache.MemCacheFactory;
import com.ailk.cache.memcache.interfaces.IMemCache;
import com.ailk.common.config.GlobalCfg;
import com.ailk.common.config.SystemCfg;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataOutput;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.IVisit;
import com.ailk.common.data.impl.DataInput;
import com.ailk.common.data.impl.DataMap;
import com.ailk.org.apache.commons.lang3.time.DateFormatUtils;
import com.ailk.service.client.ServiceFactory;
import com.ailk.sna.SessionFactory;
import com.ailk.web.BaseContext;
import com.ailk.web.view.VisitManager;
import com.sylaza.safe.parameter.WadeRequestWrapper;
import com.sylaza.safe.util.Security;
import com.sylaza.safe.util.Tao;
import com.sylaza.safe.util.WadeSafeLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Wade4SafeBrowser extends ISafeBrowser 
{
	private static WadeSafeLog wsl=null;
	/**
	 * Fallback of isSuper: when no setting decides, isSuper returns !defaultUse, so false exempts
	 * unmatched staff and true subjects them to checks. isSuper(WadeRequestWrapper) reloads this
	 * value from wade_safe_defuse on each call.
	 */
	public static boolean defaultUse = false;
	/**
	 * Set from wade_safe_client_info by updateOtherCfg. When true, afterDoFilter stores client
	 * details after a login.
	 */
	public static boolean getClientInfo = false;
	/**
	 * Taken from the Subsys init parameter. When set, it is echoed in WADE-Safe-subSys and selects
	 * the wade_safe_subsys_<name> switch that turns checking off.
	 */
	public static String subSys="";
	/**
	 * Maps a servlet path (context path plus servlet path) to a map from each compiled pattern to
	 * the biz-key entry it was built from. updateSafeBizInfo replaces the whole map at once.
	 */
	public static ConcurrentHashMap bizKeyMap=null;
	private static long timeOffset = -1;
	/**
	 * One "servlet?keys" line per configured servlet. It is assigned right after bizKeyMap, so a
	 * non-empty value means the map exists. bizKeysDate and bizKeysMD, the MD5 of this text, go
	 * out as response headers.
	 */
	public static String bizKeys = "";
	public static String bizKeysDate = "";
	public static String bizKeysMD = "";
	/**
	 * Holds per-staff failure counters under the key Wade_Safe_<staffId>. Every use checks for
	 * null, so the lock only works when the cache could be obtained.
	 */
	public static IMemCache lockCache = null;
	
    public void init(FilterConfig config) throws Exception
	{
        wsl=WadeSafeLog.getInstance();
        String strSubsys = config.getInitParameter("Subsys");
        if(strSubsys!=null)
        {
        	subSys = strSubsys;
        }
    	
    	lockCache = MemCacheFactory.getCache("bcc_cache");
        return ;
    }

    /**
     * Returns true when the staff is exempt from checking. The first deciding step wins: a
     * wade_safe_staff_<id> flag, the prefixes in wade_safe_staff_start_with, the super-staff list,
     * customer-service staff under province HNAN, then department, in-mode and eparchy flags. A
     * flag decides only on "0" (false) or "1" (true); any other value falls through. If nothing
     * decides, or a step throws, the result is !defaultUse.
     */
    public static Boolean isSuper(String staffId,String departId,String eparchyCode,String inModeCode)
    {
    	try
    	{
	        if (staffId==null || "".equals(staffId)){
	            return false;
	        }
	        
	        String staffKey="wade_safe_staff_" + staffId;
	        String staffFlag=BizEnv.getEnvString(staffKey);
	        if(staffFlag != null && !"".equals(staffFlag)){
	        	if(staffFlag.equals("0"))
	        		return false;
	        	else if(staffFlag.equals("1"))
	        		return true;
	        }
	        
	        String staffStartWidth = BizEnv.getEnvString("wade_safe_staff_start_with");
			if(null != staffStartWidth && !"".equals(staffStartWidth))
			{
				// Prefixes are separated by ';' and empty items are skipped, so with "A1;;" only
				// staff ids starting with "A1" are exempt, not everyone.
				String[] staffItem = staffStartWidth.split(";");
				int len = staffItem.length;
				for(int i=0;i<len;i++)
				{
					String startWith = staffItem[i];
					if (null != startWith && !"".equals(startWith) && staffId.startsWith(staffItem[i]))
					{
						return true;
					}
				}
			}
	        
	        if (StaffUtil.isSuperStaff(staffId))
	        {
	            return true;
	        }
	        
	        
	        String strProvince = SystemCfg.provinceCode;
	        if(strProvince != null && "HNAN".equals(strProvince) && StaffUtil.isCustServ(staffId))
	        {
	        	return true;
	        }    
	        
	        String departKey="wade_safe_depart_" + departId;
	        String departFlag=BizEnv.getEnvString(departKey);
	        if(departFlag != null && !"".equals(departFlag)){
	        	if(departFlag.equals("0"))
	        		return false;
	        	else if(departFlag.equals("1"))
	        		return true;
	        }
	        
	        // The in-mode flag is read only when a code is given. The two-argument isSuper passes
	        // null, so it skips this step.
	        if(inModeCode != null)
	        {
	        	String inModeCodeKey="wade_safe_InModeCode_" + inModeCode;
	        	String inModeCodeFlag=BizEnv.getEnvString(inModeCodeKey);
	        	if(inModeCodeFlag != null && !"".equals(inModeCodeFlag)){
	        		if(inModeCodeFlag.equals("0"))
	        			return false;
	        		else if(inModeCodeFlag.equals("1"))
	        			return true;
	        	}
	        }
	        
	        String staffEparchyCode="wade_safe_eparchy_" + eparchyCode;
	        String eparchyFlag=BizEnv.getEnvString(staffEparchyCode);
	        if(eparchyFlag != null && !"".equals(eparchyFlag)){
	        	if(eparchyFlag.equals("0"))
	        		return false;
	        	else if(eparchyFlag.equals("1"))
	        		return true;
	        }
    	}
    	catch (Exception e) 
    	{
            e.printStackTrace();
        }
        
        return !defaultUse;
    }
    
    
    /**
     * Looks up the staff's department and eparchy through StaffUtil and delegates, replacing the
     * eparchyCode argument with the staff record's value. A null or empty staffId gives false.
     */
    public static Boolean isSuper(String staffId,String eparchyCode)
    {
    	Boolean bIsSuperStaff=false;
    	if (staffId==null || "".equals(staffId)){
    		bIsSuperStaff=false;
	    }else{
	    	IData info = StaffUtil.getStaffInfo(staffId);	    	
	    	eparchyCode = info.getString("EPARCHY_CODE");
	    	String departId = info.getString("DEPART_ID");
	    	
	    	bIsSuperStaff = isSuper(staffId,departId,eparchyCode,null);
	    }
    	return bIsSuperStaff;
    }
    
    /**
     * Returns false only when the request lacks both token headers or fails the token check and
     * the staff is not exempt. An exempt staff passes even without a token.
     */
    public static boolean validSafeBrowser(HttpServletRequest req,String staffId,String eparchyCode)
    {
    	String strSafeQryStr = req.getHeader("SAFE_QUERYSTRING");
        String strSafePost = req.getHeader("SAFE_POST");
        if((strSafeQryStr == null && strSafePost == null || !SafeBrowserFilter.isTokenOK(req)) && !isSuper(staffId,eparchyCode))
        {
        	return false;
        }
         
        return true;
    }
    
    
    /**
     * Exemption test for one request. With no visit it returns !defaultUse, and with a visit but
     * no staff id it returns defaultUse. Otherwise it delegates with the visit's staff,
     * department, eparchy and in-mode codes.
     */
    public static Boolean isSuper(WadeRequestWrapper request)
    {
    	try
		{
    		// Rewrites the shared defaultUse on every call. If reading it throws, the previous
    		// value stays.
    		defaultUse = BizEnv.getEnvBoolean("wade_safe_defuse");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    	
        IVisit visit = VisitManager.getVisit(request);
        if (visit != null)
        {
            BizVisit bvisit = (BizVisit) visit;
            String staffId = bvisit.getStaffId();
            if (staffId==null || "".equals(staffId)){
                return defaultUse;
            }
            
            String eparchyCode =  bvisit.getStaffEparchyCode();
            String departId    =  bvisit.getDepartId();
            String inModeCode  =  bvisit.getInModeCode();
            return isSuper(staffId,departId,eparchyCode,inModeCode);
        }else
        {
            return !defaultUse;
        }
        
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public Long validRequest(WadeRequestWrapper request,HttpServletResponse response) throws Exception
	{
        String     uri = request.getRequestURI();
        String servletPath = request.getServletPath();
        String contextPath = request.getContextPath();
        String queryString = request.getQueryString();        
        String page = null;
        String listener = null;
        String clazz = null;
        String method = null;
        // Until the isPrepared system property is "true" or starts with "StartTime:", every
        // request passes unchecked. updateConf uses the same gate.
        String strPrePared = System.getProperty("isPrepared");
        
        if(null == strPrePared || (!strPrePared.startsWith("StartTime:") && !"true".equals(strPrePared)))
        {
        	return ISafeBrowser.NotProcessAll;
        }
        
        // Client upload endpoint: stores the client's PE report and answers <html>true</html> or
        // <html>false</html>. The Etag header carries peCheck so the client learns the current
        // switch, and DirectReturn tells the filter the response is complete.
        if(queryString != null && "WadeSafeUpload".equals(queryString))
        {
        	boolean bWriter = writeClientPELog(request);    
        	
        	String serverName = System.getProperty("wade.server.name");
	    	if(serverName != null && !serverName.equals(""))
	    	{
	    		response.addHeader("WADE-Server-Name", serverName);
	    	}
	    	
        	response.addHeader("Etag", String.valueOf(SafeBrowserFilter.peCheck));    
        	String strOut = "<html>"+(bWriter ? "true" : "false")+"</html>";
        	byte[] bOut   = strOut.getBytes(SafeBrowserFilter.defaultEnc);
        	int    len    = bOut.length;
        	ServletOutputStream out = response.getOutputStream();
        	response.setContentLength(len);
       	    response.setContentType("text/html;charset=" + SafeBrowserFilter.defaultEnc);
       	    out.write(bOut);
       	    out.flush();
       	    out.close();
        	return ISafeBrowser.DirectReturn;
        }
        
        // Key-business log endpoint: stores the body with the client info and the staff through
        // SYS_Update_BizKey_Log and returns the LOG_ID it yields. validBizKey later looks that id
        // up from the WADE-BizKey-ID header. The Etag header carries the current
        // wade_safe_bizkey_switch value.
        if(queryString != null && "WadeSafeBizKeyLog".equals(queryString))
        {
        	IData data = new DataMap();
        	String strCltInfo = request.getHeader("WADE-Client-Info");
        	if(strCltInfo != null)
        	{
        		data.put("CLIENT_INFO", strCltInfo);
        	}
        	
        	IVisit visit = VisitManager.getVisit(request);
            if (visit != null)
            {
                BizVisit bvisit = (BizVisit) visit;
                String staffId = bvisit.getStaffId();
                data.put("STAFF_ID", staffId);
            }
            
            // A String built without a charset decodes with the platform default, not defaultEnc.
            data.put("BIZ_DATA", new String(request.getRequestData()));       
            
            DataInput input = new DataInput();
            input.setData(data);
            IDataOutput out = ServiceFactory.call("SYS_Update_BizKey_Log", input);
            
            String strOut = "";
            if(out != null && null != out.getData() && out.getData().size() > 0)
            {
            	strOut = out.getData().getData(0).getString("LOG_ID");
            }
            
        	response.addHeader("Etag", BizEnv.getEnvString("wade_safe_bizkey_switch"));
        	
        	byte[] bOut   = strOut.getBytes(SafeBrowserFilter.defaultEnc);
        	int    len    = bOut.length;
        	ServletOutputStream streamOut = response.getOutputStream();
        	response.setContentLength(len);
       	    response.setContentType("text/html;charset=" + SafeBrowserFilter.defaultEnc);
       	    streamOut.write(bOut);
       	    streamOut.flush();
       	    streamOut.close();
			
			return ISafeBrowser.DirectReturn;
        }        
        
        if(queryString != null && queryString.equals("GetWadeSafeBizList"))
        {
        	GetWadeSafeBizList(request,response);
            return ISafeBrowser.DirectReturn;
        }
        
        // A subsystem whose wade_safe_subsys_<name> setting is "1" skips all checks, and
        // afterDoFilter applies the same switch.
        if(subSys!=null && !"".equals(subSys))
        {  
        	response.addHeader("WADE-Safe-subSys", subSys);
        	String sServCfg = BizEnv.getEnvString("wade_safe_subsys_" + subSys);
        	if(null != sServCfg && "1".equals(sServCfg))
        	{
        		return ISafeBrowser.NotProcessAll;
        	}
        }
        
        if(isExcludedUrl(request))
        {
        	return ISafeBrowser.NotProcessAll;
        }
                
        // isSuper returns !defaultUse whenever there is no visit, so every request without a visit
        // passes at the next test. For requests with a visit, the test after that lets exempt
        // staff through.
        boolean bSuper = isSuper(request);
        if(bSuper == !defaultUse)
        {
        	IVisit visit = VisitManager.getVisit(request);
        	if(visit == null)
        	{
        		return ISafeBrowser.NotProcessAll;
        	}
        }
        
        if(bSuper)
		{
            return ISafeBrowser.NotProcessAll;
		}
        
        // A non-zero code stops the request with an error page. analyzeSafeLog counts and logs
        // only codes 3 to 8 here, so codes 1, 2 and -1 leave no trace.
        int retCode = validBizKey(request,response);
        if(0 != retCode)
        {
        	doError(request,response, "WS:业务请求失败!Code:"+retCode);
            analyzeSafeLog(1,null,retCode,request,response);
        	return ISafeBrowser.DirectReturn;
        }
        
        // With wade_safe_lock_switch set to N > 0, a staff whose counter has reached N is refused.
        // When no counter exists yet, incr is called with step 0 for that key, and analyzeSafeLog
        // raises the counter on counted failures. With N = 3, the third counted failure blocks
        // later requests.
        long nLockSwitch = BizEnv.getEnvInt("wade_safe_lock_switch",-1);
        if(nLockSwitch > 0)
        {
        	String staffId = "";
        	IVisit visit = VisitManager.getVisit(request);
        	if(visit != null)
        	{
        		staffId = ((BizVisit)visit).getStaffId();
        		if(lockCache!=null && staffId != null && !"".equals(staffId))
        		{
        			Object obj = lockCache.get("Wade_Safe_"+staffId);
        			if(obj == null)
        			{
        				lockCache.incr("Wade_Safe_"+staffId,0);
        			}
        			else
        			{
        				long count = 0;
        				// The cached counter can come back as a String or a Long, so both are
        				// accepted.
        				if(obj instanceof String)
        					count = Long.valueOf((String)obj);
        				else
        					count = (Long)obj;
        				if(count >= nLockSwitch)
        				{
        					doError(request,response, "WS:工号异常["+staffId+"]!请联系管理员!");
        					return ISafeBrowser.DirectReturn;
        				}
        			}
        		}
        	}
        }
        
        // A request with a query string, or whose URI is neither the context root nor
        // contextPath+servletPath, is parsed for its target. A bare request to the root or to the
        // servlet counts as page Home, except for the handler servlet.
        if(null != queryString && !"".equals(queryString) ||
        		(null == uri || !uri.equals(contextPath+"/") && !uri.equals(contextPath + servletPath)))
		{
			if(uri != null && uri.equals(contextPath+"/handler"))
			{
				// The handler servlet names its target through the clazz and method parameters,
				// which are later matched against wade_safe_class_ settings.
				clazz = request.getParameter("clazz");
				method = request.getParameter("method");
			}
			else
			{
				String service = request.getParameter("service");
				
				if(service != null && !"".equals(service))
				{
					if("ajax".equals(service))
					{
						page = request.getParameter("page");
					}
					else if(service.startsWith("direct/"))
					{
						// A direct service drops its last segment, then keeps only what follows
						// the last remaining slash: "direct/1/order.Entry/$Form" becomes
						// "direct/1/order.Entry" and then "order.Entry".
						int index = service.lastIndexOf("/");
						if(index != -1)
						{
							page = service.substring(0, index);
						}
						
						index = page.lastIndexOf("/");
						if(index != -1)
						{
							page = page.substring(index+1);
						}
					}
					else if(service.startsWith("page/"))
					{
						// A page service keeps everything after the first slash, so
						// "page/order.Query" gives "order.Query".
						int index = service.indexOf("/");
						if(index != -1)
						{
							page = service.substring(index+1);
						}
					}
					listener = request.getParameter("listener");
				}
			}
		}
		else if(!servletPath.equals("handler") && !servletPath.equals("/handler"))
		{
			page = "Home";
		}
		
		// A page exempted by wade_safe_page_<page>, or by wade_safe_page_<page>@<listener>,
		// passes. Any other resolved page or class, and any unresolved target, gets ProcessAll.
		if(page != null && !"".equals(page))
		{
			if(isExcludedPage(page, listener)){
				return ISafeBrowser.NotProcessAll;
			}
			return ISafeBrowser.ProcessAll;
		}
		
		if(clazz != null && !"".equals(clazz))
		{
			if(isExcludedClazz(clazz, method))
			{
				return ISafeBrowser.NotProcessAll;
			}
			return ISafeBrowser.ProcessAll;
		}
		
		return ISafeBrowser.ProcessAll;
    }

    /**
     * Builds an HTML table showing the error code, its description and strLastErr, plus a download
     * link to setupUrl labelled with limitClientVer. It writes the table through the String
     * overload and records the failure with ErrType 0. The trailing hint differs when the
     * WADE-Browser-Ver header is present.
     */
    @Override
    public void doError(WadeRequestWrapper request,HttpServletResponse response,SafeBrowserFilter.ErrState es) throws Exception
	{
    	String strBrowser = " 请使用NGBOSS云盾浏览器!";
    	String ver = request.getHeader("WADE-Browser-Ver");
    	if(ver != null)
    	{
    		strBrowser = "(BizEnv)("+request.getServletPath()+")!";
    	}
            	
    	String strErr =  "<table width='100%' style='height:100%; width: 100%;' id='table1'>" +
    						"<tr><td style='height: 24px; text-align: center;' colspan='2'><font style='font-family:宋体; font-size:20px' " +
    							"color='red'>云盾浏览器异常信息提示！</font></td>" +
    						"</tr>" +
    						"<tr>" +
    							"<td align='right'>错误编码:</td>" +
    							"<td align='left'>" + es.getErrCode() + "</td>" +
    						"</tr>" +
    						"<tr>" +
    							"<td align='right'>错误描述:</td>" +
    							"<td align='left'>" + es.getErrDescript() + "</td>" +
    						"</tr>" +
    						"<tr>" +
    							"<td align='right'>错误信息:</td>" +
    							"<td align='left'>" + request.strLastErr + strBrowser + "</td>" +
    						"</tr>" +
    						"<tr >\t" +
    							"<td align='right'>下载地址:</td>\t" +
    							"<td align='left'><a target=_blank href='" + SafeBrowserFilter.setupUrl+"'>"+SafeBrowserFilter.limitClientVer+"</a></td>" +
    						"</tr>" +
    					 "</table>";
        doError(request,response, strErr);
        analyzeSafeLog(0,es,-1,request,response);
    }
 
    /**
     * Runs after the chain. For login requests it may record client info and then repeats the
     * token check once a staff is in the visit: page Home with listener login, SSO4ALogin under
     * HNAN with listener login, or page/SSO4ALoginSX. SSO4ALoginSX also needs listener login to
     * reach the check. A non-exempt staff that fails loses its session caches and online entry,
     * the response is reset, an error page is written, and true is returned.
     */
    @Override
    public Boolean afterDoFilter(WadeRequestWrapper request,HttpServletResponse response) throws Exception
	{
    	if(subSys != null && !"".equals(subSys))
        {
        	response.addHeader("WADE-Safe-subSys", subSys);        	
        	String sServCfg = BizEnv.getEnvString("wade_safe_subsys_" + subSys);        	
        	if(null != sServCfg && "1".equals(sServCfg))
        	{
        		return false; 
        	}
        }
    	String strProvince = SystemCfg.provinceCode;    	
    	String page = request.getParameter("page");
		String service = request.getParameter("service");
		String list = request.getParameter("listener");
    	if((page != null && page.equals("Home") && list != null && list.equals("login")) || 
    		(strProvince != null && "HNAN".equals(strProvince) && service != null && service.equals("page/SSO4ALogin") && list != null && list.equals("login")) || 
			(service != null && service.equals("page/SSO4ALoginSX")))
    	{
    		if(list != null && list.equals("login"))
    		{
    			IVisit visit = VisitManager.getVisit(request);
    			if(visit == null)
    			{
    				return false;
    			}
    			String staffId = ((BizVisit)visit).getStaffId();
    			if(staffId == null || staffId.equals(""))
    			{
    				return false;
    			}
    			
            	if(getClientInfo)
            	{
        			updateClientInfo((BizVisit)visit,request);
            	}
            	
    			if(!isSuper(request))
    			{
	    			SafeBrowserFilter.ErrState es = SafeBrowserFilter.checkRequest(request,response);
	    			if(es != SafeBrowserFilter.ErrState.TokenOK)
	    			{
	    				// Errors during session removal or reset are ignored so the error page is
	    				// still written. A missing session makes getId throw and is skipped the
	    				// same way.
	    				try
	    				{
	    					HttpSession session = request.getSession(false);
		    				String wsid = session.getId();    				    				
		    				SessionFactory.getInstance().removeSessionCache(wsid);
		    				SessionFactory.getInstance().removeSessionDataCache(wsid);
		    				SessionFactory.getInstance().removeOnLine(staffId,wsid);
		    				response.reset();
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    				doError(request,response,es);
	    				return true;
	    			}
    			}
    		}
    	}
        return false;
    }
    
    /**
     * A page-only setting exempts every listener of that page, while page@listener exempts just
     * that listener. A read error counts as not exempt.
     */
    private boolean isExcludedPage(String page, String listener){
    	if(page != null && !"".equals(page)){
    		String pageKey = "wade_safe_page_"+page;
    		String pageLisKey = "wade_safe_page_"+page+"@"+listener;
    		
    		try{
    			if(BizEnv.getEnvBoolean(pageKey)){
    				return true;
    			}else if(BizEnv.getEnvBoolean(pageLisKey)){
    				return true;
    			}
    			return false;
    		}catch(Exception e){
        		e.printStackTrace();
        		return false;
        	}
    	}else{
    		return false;
    	}
    	
    }
    
    /**
     * Same rule as for pages: the class alone exempts all of its methods, class@method only that
     * method.
     */
    private boolean isExcludedClazz(String clazz, String method){
    	if(clazz != null && !"".equals(clazz)){
    		String clazzKey = "wade_safe_class_"+clazz;
    		String clazzLisKey = "wade_safe_class_"+clazz+"@"+method;
    		
    		try{
    			if(BizEnv.getEnvBoolean(clazzKey)){
    				return true;
    			}else if(BizEnv.getEnvBoolean(clazzLisKey)){
    				return true;
    			}
    			return false;
    		}catch(Exception e){
        		e.printStackTrace();
        		return false;
        	}
    	}else{
    		return false;
    	}
    }
    
    private boolean isExcludedUrl(WadeRequestWrapper request) {
    	String privUrl = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort();
    	String urlKey = "wade_safe_url_"+privUrl;
    	
    	try{    		
			if(BizEnv.getEnvBoolean(urlKey)){
				return true;
			}
			return false;
		}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}   	
	}
   
    /**
     * Returns false without loading while the isPrepared gate is closed or no BizEnvCache is
     * found. The cache is refreshed only for an HTTP call; the startup call passes null and reads
     * the cache as loaded. Settings then load in a fixed order (URIs, other settings, log dump,
     * key-business list), so the log is written before the key-business reload.
     */
    @Override
    public Boolean updateConf(WadeRequestWrapper request,HttpServletResponse response)throws Exception
    {
    	String strPrePared = System.getProperty("isPrepared");
		if(null == strPrePared || (!strPrePared.startsWith("StartTime:") && !"true".equals(strPrePared)))
		{
			return false;
		}
    	Class cacheClazz = Class.forName("com.ailk.biz.cache.BizEnvCache");
    	IReadOnlyCache cache = CacheFactory.getReadOnlyCache(cacheClazz);
		if(null != cache)
		{
			if(null != request)
			{
				cache.refresh();
			}
		    updateSafeUri();
		    updateOtherCfg();
		    updateConfLog();
		    updateSafeBizInfo();
		    
		    return true;
		}
		else
		{
			return false;
		}
    }
    
    public void updateOtherCfg() throws Exception
    {
    	// A configured client version raises the version limit and replaces setupUrl's last path
    	// segment: "a/b/old.exe" with version "3.2" becomes "a/b/3.2.exe".
    	String clientVer = BizEnv.getEnvString("wade_safe_client_ver");
    	if(clientVer != null && !clientVer.equals(""))
    	{
    		SafeBrowserFilter.limitClientVer = clientVer;
	    	String strSetupUri = SafeBrowserFilter.setupUrl;
	    	strSetupUri = strSetupUri.substring(0,strSetupUri.lastIndexOf('/'));
	    	SafeBrowserFilter.setupUrl = strSetupUri + "/" + clientVer + ".exe";
    	}
    	
    	// Settings in this method change only when present, so an absent key keeps the earlier
    	// value. Long.valueOf throws on non-numeric text.
    	String maxData = BizEnv.getEnvString("wade_safe_max_data");
    	if(maxData != null && !maxData.equals(""))
    	{
    		SafeBrowserFilter.maxDataSize = Long.valueOf(maxData);
    	}
    	
    	String timeOut = BizEnv.getEnvString("wade_safe_token_timeout");
    	if(timeOut != null && !timeOut.equals(""))
    	{
    		SafeBrowserFilter.tokenTimeout = Long.valueOf(timeOut);
    	}
    	
    	String strKillxss = BizEnv.getEnvString("wade_safe_kill_xss");
    	if(strKillxss != null && !strKillxss.equals(""))
    	{
    		SafeBrowserFilter.killXSS = strKillxss.equalsIgnoreCase("true");
    	}
    	
    	String strLimit = BizEnv.getEnvString("wade_safe_activex_limit");
    	if(strLimit != null && !strLimit.equals(""))
    	{
    		SafeBrowserFilter.limitActiveX = strLimit.equalsIgnoreCase("true");
    	}
    	
    	updateSafeActiveX();
    	
    	// These PE settings are always overwritten, falling back to 0, 30000 and 0 when missing.
    	getClientInfo = BizEnv.getEnvBoolean("wade_safe_client_info",false);
    	
    	SafeBrowserFilter.peCheck = BizEnv.getEnvInt("wade_safe_pe_switch", 0);
    	SafeBrowserFilter.peCheckTime = BizEnv.getEnvInt("wade_safe_pe_loop_time", 30000);
    	SafeBrowserFilter.peLogRealTime = BizEnv.getEnvInt("wade_safe_pe_log_realtime",0);
    	
    	// The whitelist reloads only while PE checking is on, so switching it off keeps the last
    	// map loaded.
    	if(SafeBrowserFilter.peCheck > 0)
    	{
    		updateSafePEInfo();
    	}
    }
    
    public void updateSafeUri() throws Exception
    {    	
    	String safeDomain = BizEnv.getEnvString("wade_safe_domain");
    	if(safeDomain != null && !"".equals(safeDomain))
    	{
    		SafeBrowserFilter.safeDomain = safeDomain;
    	}
    	
    	// safeUri joins the wade_safe_uri_<name> values for the pipe-separated names in
    	// wade_safe_uri_list, in list order and with no separator added. Empty names and values
    	// are skipped, and an absent list leaves safeUri unchanged.
    	String uriList = BizEnv.getEnvString("wade_safe_uri_list");
    	if(uriList != null && !uriList.equals(""))
    	{
    		String strUri="";
    		String[] strItem = uriList.split("\\|");
    		for(int i = 0;i < strItem.length;i++)
    		{
    			if(strItem[i] != null && !strItem[i].equals(""))
    			{
    				String strTmp = BizEnv.getEnvString("wade_safe_uri_"+strItem[i]);
    				if(strTmp != null && !strTmp.equals(""))
    				{
    					strUri = strUri+BizEnv.getEnvString("wade_safe_uri_"+strItem[i]);
    				}
    			}
    		}
    		
    		SafeBrowserFilter.safeUri = strUri;
    	}
    }
    
    public void updateSafeActiveX() throws Exception
    {
    	// Same scheme as the URI list: names from wade_safe_activex_list select
    	// wade_safe_activex_<name> values, which are joined with no separator.
    	String actvxList = BizEnv.getEnvString("wade_safe_activex_list");
    	if(actvxList != null && !actvxList.equals(""))
    	{
    		String strActvX="";
    		String[] strItem = actvxList.split("\\|");
    		for(int i = 0;i < strItem.length;i++)
    		{
    			if(strItem[i] != null && !strItem[i].equals(""))
    			{
    				String strTmp = BizEnv.getEnvString("wade_safe_activex_"+strItem[i]);
    				if(strTmp != null && !strTmp.equals(""))
    				{
    					strActvX = strActvX+BizEnv.getEnvString("wade_safe_activex_"+strItem[i]);
    				}
    			}
    		}
    		
    		SafeBrowserFilter.activeXList = strActvX;
    	}
    }
    
    public void updateSafePEInfo() throws Exception
	{
	    try
		{
	        // Each column of the first result row holds a dataset, and its PE_WHITE_LIST values
	        // are joined under that column's name. The filter looks that name up as os_ie from the
	        // client-info header.
	        Map<String,String> peWhiteListMap = new HashMap<String,String>();
	        DataInput input = new DataInput();	        
			IDataOutput out = ServiceFactory.call("SYS_Get_PEWhiteList", input);
			if(out != null && null != out.getData() && out.getData().size() > 0)
			{
			    IDataset ds = out.getData();
			    IData data = ds.getData(0);   
			    String[] keys = data.getNames();
			    for(int i = 0;i < keys.length;i++)
				{
			    	IDataset dsData = data.getDataset(keys[i]);
			    	String strItemPE = "";
			    	for(int j = 0;j < dsData.size();j++)
					{
			    		IData item = dsData.getData(j);
			    		strItemPE = strItemPE+item.getString("PE_WHITE_LIST","");
				    }
			    	peWhiteListMap.put(keys[i], strItemPE);
				}
			}
			
			// If the service call throws, this assignment is skipped and the previous map stays.
			SafeBrowserFilter.peWhiteList = peWhiteListMap;
	    }
	    catch (Exception e)
		{
            e.printStackTrace();
        }
	    
	    // With no whitelist entries, a PE level above 1 is lowered to 1, the collect-only level,
	    // and the change is logged.
	    if((null == SafeBrowserFilter.peWhiteList || 0 == SafeBrowserFilter.peWhiteList.size()) && SafeBrowserFilter.peCheck > 1)
	    {
	    	SafeBrowserFilter.peCheck = 1;
	    	wsl.Log("PE白名单为空,检测策略被修改为只收集");
	    }
	}
    
    /**
     * Rebuilds bizKeyMap from SYS_Get_KeyBizList. Each row pairs a SERVLET path with BIZ_KEYS, a
     * pipe-separated list of entries that are each an &-separated set of parameters. Rows without
     * SERVLET are ignored, and a servlet with no keys maps to an empty pattern map. The shared
     * fields change only when the service returns rows and nothing throws; otherwise the old
     * configuration stays.
     */
    public void updateSafeBizInfo() throws Exception
	{
	    String strBizInfo="";
	    ConcurrentHashMap chMap=new ConcurrentHashMap();
	    try
		{
	        DataInput input=new DataInput();
	        IDataOutput out=ServiceFactory.call("SYS_Get_KeyBizList", input);
	        if(out !=null && null !=out.getData() && out.getData().size() > 0)
	        {
	            IDataset ds=out.getData();
	            int len=ds.size();
	            for(int i=0;i<len;i++)
	            {
	                IData data= ds.getData(i);
	                String servlet  = data.getString("SERVLET","");
	                if("".equals(servlet)){
	                	continue;
	                }
	                String sBizKeys = data.getString("BIZ_KEYS","");
	                strBizInfo += servlet + "?" + sBizKeys + "\n";
	                if("".equals(sBizKeys)){
	                	chMap.put(servlet, new HashMap<Pattern,String>());
	                	continue;
	                }
	                HashMap<Pattern,String> bizPatMap= new HashMap<Pattern,String>();
	                String[] BizItem=sBizKeys.split("\\|");
	                for( int j=0;j<BizItem.length;j++)
	                {
	                	if("".equals(BizItem[j])){
	                		continue;
	                	}
	                	// one lookahead per parameter: the request matches if every listed parameter occurs in any order
	                	String bizRegex="";
	                	String[] paramItem=BizItem[j].split("&");
	                	for(int x=0;x<paramItem.length;x++){
	                		if("".equals(paramItem[x])){
	                			continue;
	                		}
	                		// For entry "a=1&b=2" the pattern is two lookaheads followed by ^.*$.
	                		// It matches "x=9&b=2&a=1" but not "a=10&b=2", because each parameter
	                		// must be bounded by the start, the end or '&'. Parameter text goes
	                		// into the regex unescaped.
	                		bizRegex=bizRegex+"(?=(.*)(^|&)"+paramItem[x]+"(&|$)(.*))";
	                	}
	                	bizRegex+="^.*$";
	                	Pattern bizPat = Pattern.compile(bizRegex);
	                	bizPatMap.put(bizPat, BizItem[j]);
	                }
	                chMap.put(servlet, bizPatMap);
	            }
	            bizKeyMap=chMap;
	            bizKeys = strBizInfo;
	            // The current time shifted right by 16 bits counts in units of 65536 ms, so the
	            // value changes about every 65 seconds.
	            bizKeysDate = String.valueOf(System.currentTimeMillis() >> 16);
	            bizKeysMD = Security.md5s32(strBizInfo);
	        }	        
        }
		catch (Exception e)
		{
            e.printStackTrace();
        }
	}
    
    public void updateConfLog()
	{
    	if(wsl != null)
    	{
    		wsl.Log("load data config!");
    	}
    	
    	if(wsl != null){
        	wsl.Log("SafeMode:" + SafeBrowserFilter.safeMode);
    	}
    	
    	if(wsl != null){
    		wsl.Log("DefaultEncoding:" + SafeBrowserFilter.defaultEnc);
    	}
    	
    	if(wsl != null){
    		// The static key is never written to the log, only a mask.
    		wsl.Log("static key:******");
    	}
    	
    	if(wsl != null){
    		wsl.Log("SafeTransfer:" + SafeBrowserFilter.safeTrans);
    	}
    	
    	if(wsl != null){
    		wsl.Log("TokenTimeOut:" + (SafeBrowserFilter.tokenTimeout==0?"No":String.valueOf(SafeBrowserFilter.tokenTimeout)+"ms"));
    	}
    	
    	if(wsl != null){
    		// Sizes under 1 MB are shown in KB and larger ones in MB, truncated: 524288 logs 512KB
    		// and 3000000 logs 2MB.
    		wsl.Log("MaxDataSize:" + (SafeBrowserFilter.maxDataSize==0?"No limit":(SafeBrowserFilter.maxDataSize >> 20==0) ? ((SafeBrowserFilter.maxDataSize >> 10)+"KB"):((SafeBrowserFilter.maxDataSize >> 20)+"MB")));
    	}
    	
    	if(wsl != null){
    		wsl.Log("LimitClientVer:" + SafeBrowserFilter.limitClientVer+"\n"+"SetupUrl:" + SafeBrowserFilter.setupUrl);
    	}
    	
    	if(wsl != null){
    		wsl.Log("SafeDomain:" + SafeBrowserFilter.safeDomain);
    	}
    	
    	if(wsl != null){
    		wsl.Log("SafeUri:" + SafeBrowserFilter.safeUri);
    	}
    	
    	if(wsl != null){
    		wsl.Log("UnSafeUri:" + SafeBrowserFilter.unSafeUri);
    	}
    	
    	if(wsl != null){
    		wsl.Log("DefenseXSS:" + SafeBrowserFilter.defenseXSS);
    	}
    	
    	if(wsl != null){
    		wsl.Log("KillXSS:" + SafeBrowserFilter.killXSS);
    	}
    	
    	if(wsl != null){
    		wsl.Log("LimitActiveX:" + SafeBrowserFilter.limitActiveX);
    	}
    	
    	if(wsl != null){
    		wsl.Log("ActiveXList:" + SafeBrowserFilter.activeXList);
    	}
    	
    	if(wsl != null){
    		wsl.Log("PeCheckSwitch:" + SafeBrowserFilter.peCheck);
    	}
    	
    	if(wsl != null){
    		wsl.Log("PeCheckTime:" + SafeBrowserFilter.peCheckTime);
    	}
    	
    	if(wsl != null){
    		wsl.Log("PeWiteList:" + SafeBrowserFilter.peWhiteList);
    	}
	}
    
    public boolean isTapestryAppServlet(HttpServletRequest request){
    	String service = request.getParameter("service");
    	
    	return service!=null && !"".equals(service);
    }

    public boolean isTapestryAjax(HttpServletRequest request){
    	String service = request.getParameter("service");   	
    	return service!=null && "ajax".equals(service);
    }
    
    public boolean isHandlerServlet(HttpServletRequest request){
    	// Every slash is removed, so "/handler" and "handler/" both count as the handler servlet.
    	String servletName =  request.getServletPath().replaceAll("/" , "");
    	
    	if(servletName != null && !"".equals(servletName)){
    	  return "handler".equals(servletName);
   		}else{
    	  return false;
    	}
    }
    
    public boolean isImpExpServlet(String servletName){
    	if(servletName != null && !"".equals(servletName)){
      	  return "impexp".equals(servletName);
     		}else{
      	  return false;
      	}
      }
    
    public boolean isAttachServlet(String servletName){
    	if(servletName != null && !"".equals(servletName)){
      	  return "attach".equals(servletName);
     		}else{
      	  return false;
      	}
      }
    
    
    /**
     * Writes the error as an ajax result with result code -1 and the message when the service
     * parameter is ajax, and as a styled HTML page otherwise. The message is inserted as it
     * stands. The content type names defaultEnc, while the bytes are encoded with
     * GlobalCfg.getCharset().
     */
    public void doError(HttpServletRequest request,HttpServletResponse response,String errorMessage) throws Exception{
		StringBuilder params = new StringBuilder();

		String strHtml = "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><title>Excepiton</title><style type='text/css'>*{padding: 0;margin: 0;font-size: 12px;}body{padding: 50px;}.arrow{position: relative;width: 20px;height: 20px;margin: 0 0 0 15px;}.arrow .arrow_border,.arrow .arrow_content{width: 0;height: 0;overflow: hidden;border-width: 10px;border-style: dashed dashed solid dashed;}.arrow .arrow_border{border-color: transparent transparent #CCCCCC transparent;}.arrow .arrow_content{border-color: transparent transparent #EEEEEE transparent;position: absolute;top: 1px;}.main{width: 400px;}.b1,.b2,.b3,.b4,.b5,.b6,.b7,.b8{height: 1px;overflow: hidden;display: block;}.b1,.b8{height: 0px;margin: 0 5px;}.b1{border-bottom: #CCC solid 1px;}.b8{border-top: #CCC solid 1px;}.b2,.b3,.b4,.b5,.b6,.b7{border-left: #CCC solid 1px;border-right: #CCC solid 1px;}.b2,.b7{margin: 0 3px;border-width: 2px;}.b3,.b6{margin: 0 2px;}.b4,.b5{margin: 0 1px;height: 2px;}.b2,.b3,.b4,.b5,.b6,.b7,.content{background-color: #EEE;}.content{border-left: solid #CCC 1px;border-right: solid #CCC 1px;padding: 25px;position: relative;}.content span{font-size: 72px;color: #CCCCCC;position: absolute;}.content span.font-left{top: -10px;left: -30px;_left: -55px;}.content span.font-right{bottom: -45px;right: -30px;}.content p{text-indent: 2em;}.content p.translation{text-align: right;font-style: italic;}</style></head><body><center>"+
    			"    <div class='arrow'>        <div class='arrow_border'></div>        <div class='arrow_content'></div>    </div>    <div class='main'>        <b class='b1'></b>        <b class='b2'></b>        <b class='b3'></b>        <b class='b4'></b>"+
    			"        <div class='content'>            <span class='font-left'>“</span>            <span class='font-right'>”</span><font style='font-family:宋体; font-size:18px' color='red'>" + errorMessage + "</font></div>"+
    			"        <b class='b5'></b>        <b class='b6'></b>        <b class='b7'></b>        <b class='b8'></b>    </div> </center></body></html>";
		
		response.setContentType("text/html; charset=" + SafeBrowserFilter.defaultEnc);
		
		String callback = request.getParameter("callback");
		if(callback != null && !"".equals(callback)){
			params.append("&callback=" + callback);
		}
		
		if(isTapestryAppServlet(request)){
			if(isTapestryAjax(request)){
				BaseContext ctx = new BaseContext(request, response);
	            ctx.getAjax().getContext().setResultCode("-1");
	            ctx.getAjax().getContext().setResultInfo(errorMessage);
	            String content = ctx.getAjax().toString();
	            
	            // only plain function names are echoed back as JSONP callback
	            if(callback != null && !"".equals(callback) && callback.matches("[\\w$.]+")){
	            	content = callback + "(" + content + ")";
	            }
	            
	            response.getOutputStream().write(content.getBytes(GlobalCfg.getCharset()));
			}else{
				response.getOutputStream().write(strHtml.getBytes(GlobalCfg.getCharset()));
			}
		}else if(isHandlerServlet(request)){
			response.getOutputStream().write(strHtml.getBytes(GlobalCfg.getCharset()));
		}else{
			response.getOutputStream().write(strHtml.getBytes(GlobalCfg.getCharset()));
		}
	}    
    
    
    /**
     * Builds three log lines: the staff id (empty without a visit), the client IP from
     * SafeBrowserFilter.getClientIP, and the raw WADE-Client-Info header.
     */
    public String safeLog(WadeRequestWrapper request,HttpServletResponse response, String strSafeGet, String strSafePost) throws Exception
	{
    	String strLog = "";
    	
    	String staffId = "";
    	IVisit visit = VisitManager.getVisit(request);
        if (visit != null)
        {
            staffId = ((BizVisit)visit).getStaffId();
        }
        
        String clientIp = SafeBrowserFilter.getClientIP(request);
        
        String clientInfo = request.getHeader("WADE-Client-Info");        
        
        strLog = "StaffId:"+staffId+"\nClientIP:"+clientIp+"\nClientInfo:"+clientInfo;
        
		return strLog;
    }
    
    public void updateClientInfo(BizVisit visit, WadeRequestWrapper request)
    {
    	try {
    		String wadeClientInfo = request.getHeader("WADE-Client-Info");
		    if(null == wadeClientInfo || "".equals(wadeClientInfo))
		    {
		        return;
		    }
		    		
		    String csVersion = request.getHeader("WADE-Browser-Ver");
		    // The header holds seven pipe-separated fields (ip, mac, ie, os, cpu, mem, freq). With
		    // fewer fields the indexing throws and, like a service error, is only printed.
		    String[] strInfo = wadeClientInfo.split("\\|");
		    IData data = new DataMap();
		    data.put("CLIENT_IP", strInfo[0]);
		    data.put("CLIENT_MAC", strInfo[1]);
		    data.put("CS_VERSION", csVersion);
		    data.put("IE_VERSION", strInfo[2]);
		    data.put("OS_VERSION", strInfo[3]);
		    data.put("CPU_INFO", strInfo[4]);
		    data.put("MEM_INFO", strInfo[5]);
		    data.put("CPU_FREQUENCY", strInfo[6]);
	                    
            String strCltIP = SafeBrowserFilter.getClientIP(request);
            if(strCltIP != null && !"".equals(strCltIP))
            	data.put("ACCEPT_IP", strCltIP);
            
		    data.put("UPDATE_STAFF_ID", visit.getStaffId());
		    data.put("UPDATE_DATE", TimeUtil.getSysTime(true));
		    
		 	String serverName = System.getProperty("wade.server.name");
	    	if(serverName != null && !serverName.equals(""))
	    	{
	    		data.put("REMARK", serverName);
	    	}
		    
		    IData ctx=new DataMap();
		    ctx.putAll(visit.getAll());
		    DataInput input = new DataInput(ctx,data);
		    ServiceFactory.call("SYS_Update_ClientInfo", input);
		 }
		 catch (Exception e) 
		 {
		            e.printStackTrace();
		 }
    }
    
    /**
     * Stores a client PE report built from the first four client-info fields, the time, the month,
     * the staff, the server name and the raw body. It returns false when there is no client-info
     * header or the real-time service call fails.
     */
    public boolean writeClientPELog(WadeRequestWrapper request) throws Exception
    {
    	String wadeClientInfo = request.getHeader("WADE-Client-Info");
	    if(null == wadeClientInfo || "".equals(wadeClientInfo))
	    {
	        return false;
	    }
	    
	    String[] strInfo = wadeClientInfo.split("\\|");
	    IData data = new DataMap();
	    data.put("CLIENT_IP", strInfo[0]);
	    data.put("CLIENT_MAC", strInfo[1]);
	    data.put("IE_VERSION", strInfo[2]);
	    data.put("OS_VERSION", strInfo[3]);
	    data.put("USE_TIME", TimeUtil.getSysTime(true));
	    data.put("ACCEPT_MONTH",DateFormatUtils.format(System.currentTimeMillis(),"MM"));
	    
    	IVisit visit = VisitManager.getVisit(request);
        if (visit != null)
        {
        	String staffId = ((BizVisit)visit).getStaffId();
        	if(staffId != null && !"".equals(staffId))
        		data.put("STAFF_ID", staffId);
        }
	    
	 	String serverName = System.getProperty("wade.server.name");
    	if(serverName != null && !serverName.equals(""))
    	{
    		data.put("REMARK", serverName);
    	}
    	
	    data.put("CLIENT_PE_INFO", new String(request.getRequestData()));
	    
	    // With peCheck above 1, every upload is also recorded as failure code 9 with ErrType 2,
	    // the illegal-DLL entry, before the report is stored.
	    if(SafeBrowserFilter.peCheck > 1)
	    {
	    	analyzeSafeLog(2,null,9,request,null);
	    }
		
	    // With peLogRealTime of at least 1, the record goes synchronously to SYS_Update_PELog.
	    // Otherwise it goes to LogUtil.sendLog with "4662", as text when the province code is
	    // HNAN.
	    if(SafeBrowserFilter.peLogRealTime >= 1)
	    {
	    	try
	    	{
	    		DataInput input=new DataInput();
			    input.setData(data);
			    ServiceFactory.call("SYS_Update_PELog", input);
	    	}
	    	catch (Exception e)
	    	{
			    e.printStackTrace();
			    return false;
			}		    
	    }
	    else
	    {
	    	String strProvince = SystemCfg.provinceCode;
	    	if(strProvince != null && "HNAN".equals(strProvince))
	    	{
	    		LogUtil.sendLog("4662", "PE_INFO", 0L, 0L, data.toString());
	    	}
	    	else
	    	{
	    		LogUtil.sendLog("4662", data);
	    	}				
	    }

        return true;
    }
    
    /**
     * Sends bizKeys encrypted. The current time in milliseconds goes out in WADE-Server-Date, and
     * its last eight digits form the DES key. The DES output then passes through Tao.TaoEncode
     * with the full time string before being written. bizKeys.getBytes() uses the platform default
     * charset.
     */
    public void GetWadeSafeBizList(WadeRequestWrapper request,HttpServletResponse response) throws IOException
    {
    	byte[] cfgData = bizKeys.getBytes();
    	
		long curDate = System.currentTimeMillis();
		String strDateKey=String.valueOf(curDate);
		response.addHeader("WADE-Server-Date",strDateKey);
    	
    	String sKey = strDateKey.substring(strDateKey.length()-8);
    	
		SecretKey desKey = Security.getKey(sKey);						
		byte[] desData=Security.desEncode(desKey,cfgData);																						
														
		Tao.TaoEncode(desData,desData.length,strDateKey);
		
		response.setContentLength(desData.length);
		ServletOutputStream output = response.getOutputStream();
		output.write(desData);
		output.flush();
		output.close();
    }
    
    /**
     * Returns 0 when the request may go on, otherwise a failure code. 1 means no WADE-BizKey-ID
     * header, 2 to 5 mean the log lookup gave nothing usable, and 6 means the log time is outside
     * wade_safe_bizkey_timeout (default 30000 ms). 7 means the log has no staff, 8 that it belongs
     * to another staff, and -1 that the lookup threw.
     */
    public int validBizKey(WadeRequestWrapper request,HttpServletResponse response) throws Exception
    {
    	String bizKeySwitch = BizEnv.getEnvString("wade_safe_bizkey_switch");
		if(bizKeySwitch == null || "".equals(bizKeySwitch) || "0".equals(bizKeySwitch))
		{
			return 0;
		}
    	
    	// bizKeys is set only together with bizKeyMap, so this test also keeps the map lookup
    	// below from meeting a null map.
    	if(bizKeys == null || "".equals(bizKeys))
		{
			return 0;
		}
    	
		// A logged-in staff is checked only when flagged by wade_safe_bizkey_staff_<id>, or when
		// wade_safe_bizkey_check_all is set to something other than "0". Requests without a visit
		// or a staff id go on to the check.
		String staffId = "";
		IVisit visit = VisitManager.getVisit(request);
        if (visit != null)
        {
        	staffId = ((BizVisit)visit).getStaffId();
        	if(staffId != null && !"".equals(staffId))
        	{
        		String bizKeyStaff = BizEnv.getEnvString("wade_safe_bizkey_staff_"+staffId);
        		if(bizKeyStaff==null || "0".equals(bizKeyStaff))
        		{
        			String bizKeyCheckAll = BizEnv.getEnvString("wade_safe_bizkey_check_all");
        			if(bizKeyCheckAll==null || "0".equals(bizKeyCheckAll))
        			{
        				return 0;
        			}
        		}
        	}
        }
        
        response.addHeader("WADE-BizKeys-Date",bizKeysDate);
        response.addHeader("WADE-BizKeys-MD",bizKeysMD);
        
        // The lookup key joins the context path and the servlet path, so "/app" and "/order" give
        // "/app/order". A context path of "/" is dropped.
        String strServlet = request.getContextPath();
        if(strServlet.equals("/"))
        {
        	strServlet = request.getServletPath();
        }
        else
        {
        	strServlet = strServlet + request.getServletPath();
        }
        
        String strBizKey = "";
        HashMap<Pattern,String> bizPatMap   = (HashMap)bizKeyMap.get(strServlet);
        if(bizPatMap != null)
        {
            String param=request.getQueryString();
            // A non-POST request without a query string has nothing to match. A POST appends the
            // body, decoded with defaultEnc, after the query string and '&', so key parameters may
            // sit in either part.
            if(param == null && !"POST".equals(request.getMethod()))
            {
            	return 0;
            }
            if("POST".equals(request.getMethod()))
            {
            	param = (param == null ? "" : param + "&") + new String(request.getRequestData(),SafeBrowserFilter.defaultEnc);
            }
            
            // The first matching pattern supplies the biz key, and HashMap iteration order decides
            // which one when several match. With no match the request is not key business and
            // passes.
            Iterator iter = bizPatMap.keySet().iterator();
            Pattern key =null;
            while(iter.hasNext())
            {
                key=(Pattern)iter.next();
                if(key.matcher(param).matches())
                {
                	strBizKey = bizPatMap.get(key);                	
                    break;
                }
            }
        }
        
		if(strBizKey == null || "".equals(strBizKey))
		{
			return 0;
		}
        
		String bizKeyId = request.getHeader("WADE-BizKey-ID");
		if(bizKeyId == null || "".equals(bizKeyId))
		{
			return 1;
		}
		try
		{		
			IData param = new DataMap();
			param.put("LOG_ID", bizKeyId);
			DataInput input = new DataInput();
		    input.setData(param);
			IDataOutput out=ServiceFactory.call("SYS_Check_BizKey_Log", input);
			
			if(out == null)
			{
				return 2;
			}
			
			IDataset ds=out.getData();
			if(ds == null || ds.size() <= 0)
			{
				return 3;
			}
			
			IData data = ds.getData(0);
			if(data == null)
			{
				return 4;
			}
			
			long logTime = data.getLong("TIMEMILLIS");
			if(logTime <= 0)
			{
				return 5;
			}
			// A log written 40000 ms ago with the default 30000 ms limit returns 6. The absolute
			// value also rejects log times ahead of this server's clock.
			int timeOut = BizEnv.getEnvInt("wade_safe_bizkey_timeout",30000);
			long dTime  = System.currentTimeMillis() - logTime;
			if(Math.abs(dTime) > timeOut)
			{
				return 6;
			}
			
			String logStaff = data.getString("STAFF_ID");
			if(logStaff == null || "".equals(logStaff))
			{
				return 7;
			}
			
			// Without a visit staffId is empty, so any log that carries a staff returns 8.
			if(!staffId.equals(logStaff))
			{
				return 8;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		
    	return 0;
    }
    
    /**
     * Counts and logs only an ErrState with code 1 to 8, or an extended code from 3 to 9; any
     * other code returns without effect. In this class, ErrType 0 comes from the token check, 1
     * from key business and 2 from the PE upload.
     */
    public void analyzeSafeLog(int ErrType,SafeBrowserFilter.ErrState es,int extErr,WadeRequestWrapper request,HttpServletResponse response) throws Exception
    {
    	boolean bNeedInc = false;
    	String strErrDesc = "";
    	int errCode = -1;
    	
    	if(es != null)
    	{
    		errCode = es.getErrCode();
    		if(0 < errCode && errCode < 9)
    		{
    			bNeedInc = true;
    			strErrDesc = es.getErrDescript();
    		}
    	}
    	else
    	{
    		errCode = extErr;
    		if(extErr > 2)
    		{
    			bNeedInc = true;
    			switch(extErr)
    			{
    				case 3:
    				case 4:
    				{
    					strErrDesc = "没有获取到关键业务日志";
    					break;
    				}
    				case 5:
    				{
    					strErrDesc = "没有获取到关键业务日志登记时间";
    					break;
    				}
    				case 6:
    				{
    					strErrDesc = "关键业务日志时间超时";
    					break;
    				}
    				case 7:
    				{
    					strErrDesc = "没有获取到关键业务日志工号";
    					break;
    				}
    				case 8:
    				{
    					strErrDesc = "关键业务日志工号和业务受理工号不一致";
    					break;
    				}
    				case 9:
    				{
    					strErrDesc = "非法加载DLL";
    					break;
    				}
    			}
    		}
    	}
    	
    	if(!bNeedInc)
    	{
    		return;
    	}
    	
    	String staffId = "";
    	IVisit visit = VisitManager.getVisit(request);
        if (visit != null)
        {
            staffId = ((BizVisit)visit).getStaffId();
        }
        
    	// The counter rises before the log switch is read, so the lock still works with logging
    	// off.
    	long nLockSwitch = BizEnv.getEnvInt("wade_safe_lock_switch",-1);
    	if(nLockSwitch > 0 && lockCache!=null && staffId != null && !"".equals(staffId))
    	{
    		lockCache.incr("Wade_Safe_"+staffId);
    	}
        
        // With wade_safe_log unset or not positive, nothing is sent to SYS_Safe_Log.
        long nlogSwitch = BizEnv.getEnvInt("wade_safe_log",-1);
        if(nlogSwitch <= 0)
        {
        	return;
        }
        
        String strServlet = request.getContextPath();
        if(strServlet.equals("/"))
        {
        	strServlet = request.getServletPath();
        }
        else
        {
        	strServlet = strServlet + request.getServletPath();
        }
        
        String strQryStr = request.getQueryString();
        String strClientInfo = request.getHeader("WADE-Client-Info");
        
        IData param = new DataMap();
        param.put("ERR_TYPE", ErrType);
        param.put("ERR_CODE", errCode);
        param.put("ERR_INFO", strErrDesc);
        param.put("STAFF_ID", staffId == null ? "":staffId);
        param.put("SERVLET", strServlet == null ? "":strServlet);
        param.put("QUERY_STR", strQryStr == null ? "":strQryStr);
        param.put("CLIENT_INFO", strClientInfo == null ? "":strClientInfo);
        // POST_DATA holds the raw byte array, not decoded text.
        param.put("POST_DATA", request.getRequestData());
    	
		DataInput input = new DataInput();
	    input.setData(param);
		IDataOutput out=ServiceFactory.call("SYS_Safe_Log", input);
		
		if(out == null)
		{
			return;
		}
    }
}
