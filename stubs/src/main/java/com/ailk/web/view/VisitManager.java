package com.ailk.web.view;

import com.ailk.common.data.IVisit;
import com.ailk.sna.SessionFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the WADE platform's visit manager: the visit that login put in a registered session.
 */
public class VisitManager {
    public static final String VISIT = "WADE_VISIT";

    public static IVisit getVisit(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null || !SessionFactory.getInstance().isOnLine(session.getId())) {
            return null;
        }
        return (IVisit) session.getAttribute(VISIT);
    }
}
