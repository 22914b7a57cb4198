/*
 * For actions implementing BrowserTabAware, reads a tab id from the request cookies through
 * ServletLibrary and sets it on the action before invoking the rest of the chain. Nothing happens
 * when the interceptor is disabled or the action does not implement that interface.
 */
package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import name.mitalin.strutscommons.action.BrowserTabAware;
import name.mitalin.strutscommons.util.ServletLibrary;

import org.apache.struts2.ServletActionContext;

@SuppressWarnings("WeakerAccess")
public class BrowserTabInterceptor extends AbstractInterceptor {

    private static final long serialVersionUID = -1555224920319813415L;

    private void setBrowserTabId (BrowserTabAware action, ActionInvocation invocation) {
        Cookie [] cookies;
        // Any failure fetching the request or its cookies, such as no request in the context, is
        // treated the same as having no cookies.
        try {
            HttpServletRequest request = (HttpServletRequest) invocation.getInvocationContext().get (ServletActionContext.HTTP_REQUEST); 
            cookies = request.getCookies ();
        } catch (Exception e) {
            cookies = null;
        }
        String cookieValue = ServletLibrary.getBrowserTabId (cookies);
        // A missing id becomes the empty string, so the action never receives null.
        cookieValue = (cookieValue != null) ? cookieValue : "";

        action.setTabId (cookieValue);
    }

    // Disabled
    private boolean disabled;
    public boolean getDisabled () {
        return disabled;
    }
    public void setDisabled (boolean disabled) {
        this.disabled = disabled;
    }
    // end Disabled

    @Override
    public String intercept (ActionInvocation invocation) throws Exception {
        if (!disabled) {
            if (invocation.getAction () instanceof BrowserTabAware) {
                setBrowserTabId ((BrowserTabAware) invocation.getAction (), invocation);
            }
        }

        return invocation.invoke ();
    }

}
