/*
 * Decides whether a request comes from a phone or a tablet. It checks first a device already
 * stored on a ConfigurationAdapter, then the _device request parameter, then the Spring Mobile
 * Device in the currentDevice request attribute. When an adapter is given, a positive answer is
 * stored on it, so later checks return from the stored value.
 */
package com.galranex.forms.ui.util;

import com.galranex.util.ConfigurationAdapter;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mobile.device.Device;

/**
 * Determines whether a request comes from a phone or a tablet.
 */
public class UserAgents {
    public static String UA_IPHONE = "iphone";
    public static String UA_IPOD = "ipod";
    public static String UA_IPAD = "ipad";
    public static String UA_ANDROID = "android";

    /**
     * Reports Device.isMobile, so any mobile device counts, and returns false when no
     * currentDevice attribute is set.
     */
    public static boolean detectIPhone(HttpServletRequest request) {
        Device device = (Device) request.getAttribute("currentDevice");
        return (device != null ? device.isMobile() : false);
    }

    public static boolean detectIPad(HttpServletRequest request) {
        Device device = (Device) request.getAttribute("currentDevice");
        return (device != null ? device.isTablet() : false);
    }

    /**
     * Copies any _device value as given, not only phone or tablet.
     */
    public static void handleDeviceParameter(ConfigurationAdapter fc, HttpServletRequest request) {
        if (fc == null) return;
        String param = request.getParameter("_device");
        if (param != null) {
            fc.setDevice(param);
        }
    }

    /**
     * The tablet check runs last, so a device that reports both ends as tablet; fc must be
     * non-null whenever either check is true.
     */
    public static void updateConfigurationAdapterWithPhoneOrIPad(ConfigurationAdapter fc, HttpServletRequest request) {
        if (detectIPhone(request)) fc.setDevice("phone");
        if (detectIPad(request)) fc.setDevice("tablet");
    }
    public static boolean isPhone(HttpServletRequest request) {
        return isPhone(null,request);
    }
    
    /**
     * Any other non-empty stored device returns false at once: an adapter holding tablet makes
     * this false even with _device=phone.
     */
    public static boolean isPhone(ConfigurationAdapter fc, HttpServletRequest request) {
        if (fc!=null && "phone".equals(fc.getDevice())) return true;
        if (fc!=null && fc.getDevice()!=null && fc.getDevice().length()>0) return false;
        String param = request.getParameter("_device");
        if (param != null && "phone".equals(param)) {
            if (fc!=null) fc.setDevice("phone");
            return true;
        }
        boolean detected = detectIPhone(request); 
        if (detected && fc!=null) fc.setDevice("phone");
        return detected;
    }
    public static boolean isTablet(HttpServletRequest request) {
        return isTablet(null,request);
    }
    
    /**
     * Mirrors isPhone, using tablet and detectIPad.
     */
    public static boolean isTablet(ConfigurationAdapter fc, HttpServletRequest request) {
        if (fc!=null && "tablet".equals(fc.getDevice())) return true;
        if (fc!=null && fc.getDevice()!=null && fc.getDevice().length()>0) return false;
        String param = request.getParameter("_device");
        if (param != null && "tablet".equals(param)) {
            if (fc!=null) fc.setDevice("tablet");
            return true;
        }
        boolean detected = detectIPad(request); 
        if (detected && fc!=null) fc.setDevice("tablet");
        return detected;
    }
}
