package com.ailk.web;

import com.ailk.biz.BizVisit;
import com.ailk.biz.util.StaffUtil;
import com.ailk.common.data.IData;
import com.ailk.sna.SessionFactory;
import com.ailk.web.view.VisitManager;

import java.io.IOException;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the WADE web application that SafeBrowserFilter guards: answers pages
 * (service=page/&lt;Page&gt;), ajax (service=ajax&amp;page=) and handler (/handler?clazz=&amp;method=)
 * requests with a small page naming what it served, and logs a staff in on
 * page=Home&amp;listener=login&amp;STAFF_ID=&lt;id&gt;: the visit goes into the session, the session
 * is registered with SessionFactory.
 */
public class WadeAppServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String served;
        String service = req.getParameter("service");
        if ("/handler".equals(req.getServletPath())) {
            served = "handler " + req.getParameter("clazz") + "." + req.getParameter("method");
        } else if ("ajax".equals(service)) {
            served = "ajax " + req.getParameter("page");
        } else if (service != null && service.startsWith("page/")) {
            served = "page " + service.substring(5);
        } else {
            served = "page " + (req.getParameter("page") == null ? "Home" : req.getParameter("page"));
        }

        String staffId = req.getParameter("STAFF_ID");
        if ("Home".equals(req.getParameter("page")) && "login".equals(req.getParameter("listener")) && staffId != null) {
            IData staff = StaffUtil.getStaffInfo(staffId);
            staff.put("STAFF_EPARCHY_CODE", staff.getString("EPARCHY_CODE"));
            HttpSession session = req.getSession(true);
            session.setAttribute(VisitManager.VISIT, new BizVisit(staff));
            SessionFactory.getInstance().addOnLine(staffId, session);
            served += ", logged in " + staffId;
        }

        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().print("<html><body>WADE served " + served + " " + req.getMethod() + " " + req.getRequestURI()
                + " " + new TreeMap<String, String[]>(req.getParameterMap()).entrySet().stream()
                        .map(e -> e.getKey() + "=" + String.join(",", e.getValue())).collect(Collectors.joining("&")) + "</body></html>");
    }
}
