/*
 * Struts interceptor that gives each BrowserTabAware2 action a session view keyed by the current
 * tab id. When the old-tab-id cookie is set and differs from the current id, it first carries
 * attributes from the old tab's view into the new one. During that copy, the action runs its own
 * copying first. This interceptor then handles each remaining old attribute with the strategy
 * chosen by attributeCloneAction, using one of the attributeFromOldTabToNewTab* methods. Finally,
 * the names that failed are reported back to the action. Every step is a protected method, so a
 * subclass can change one strategy without rewriting the flow.
 */
package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.action.BrowserTabSessionImpl;
import name.mitalin.strutscommons.util.ServletLibrary;

import org.apache.struts2.ServletActionContext;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BrowserTabInterceptor2 extends AbstractInterceptor {

    private static final long serialVersionUID = -1555224920319813415L;

    // How one attribute is carried into the new tab; attributesFromOldTabToNewTab dispatches each
    // constant to its matching attributeFromOldTabToNewTab* method.
    public enum AttributeCloneAction { CLONE, COPY_CONSTRUCTOR, COPY_REFERENCE, IGNORE, NULL }
    // Allow to be overridden by subclass
    protected AttributeCloneAction attributeCloneAction (BrowserTabAware2 action, ActionInvocation invocation, String attributeName, Object attributeValue) {
        if (attributeValue == null) {
            return AttributeCloneAction.NULL;
        }

        Class <?> valueClass = attributeValue.getClass ();
        // getConstructor matches parameter types exactly, so String (which has String(String))
        // gets COPY_CONSTRUCTOR, while ArrayList has only ArrayList(Collection), so it falls
        // through to CLONE because it is Cloneable.
        try {
            valueClass.getConstructor (valueClass);
            return AttributeCloneAction.COPY_CONSTRUCTOR;
        } catch (NoSuchMethodException | SecurityException e) {
            if (attributeValue instanceof Cloneable) {
                return AttributeCloneAction.CLONE;
            } else {
                return AttributeCloneAction.COPY_REFERENCE;
            }
        }
    }

    // Allow to be overriden by subclass
    protected boolean attributeFromOldTabToNewTabClone (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession, Entry <String, Object> oldAttributeEntry) {
        // getMethod finds only public methods, so a Cloneable class that does not declare a public
        // clone() returns false and is reported as a failure; a non-Cloneable value also returns
        // false.
        if (oldAttributeEntry.getValue () instanceof Cloneable) {
            try {
                Method cloneMethod = oldAttributeEntry.getValue ().getClass ().getMethod ("clone");
                newBrowserTabSession.setAttribute (oldAttributeEntry.getKey (), cloneMethod.invoke (oldAttributeEntry.getValue ()));
                return true;
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    // Allow to be overriden by subclass
    protected boolean attributeFromOldTabToNewTabCopyConstructor (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession, Entry <String, Object> oldAttributeEntry) {
        // The constructor is looked up again because an overridden chooser may pick this strategy
        // for a value without one; that case returns false. The value must be non-null, and the
        // default chooser routes null to NULL instead.
        try {
            Class <?> valueClass = oldAttributeEntry.getValue ().getClass ();
            Constructor <?> copyConstructor = valueClass.getConstructor (valueClass);
            Object newValue = copyConstructor.newInstance (oldAttributeEntry.getValue ());
            newBrowserTabSession.setAttribute (oldAttributeEntry.getKey (), newValue);
            return true;
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return false;
        }
    }

    // Allow to be overriden by subclass
    protected boolean attributeFromOldTabToNewTabCopyReference (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession, Entry <String, Object> oldAttributeEntry) {
        // Both tabs then hold the same object, so a change made through either tab is visible in
        // the other.
        newBrowserTabSession.setAttribute (oldAttributeEntry.getKey (), oldAttributeEntry.getValue ());
        return true;
    }

    // Allow to be overridden by subclass
    protected boolean attributeFromOldTabToNewTabIgnore (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession, Entry <String, Object> oldAttributeEntry) {
        // Leaves the attribute out of the new tab but returns true, so it is not counted as a
        // failure.
        return true;
    }

    // Allow to be overriden by subclass
    protected boolean attributeFromOldTabToNewTabNull (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession, Entry <String, Object> oldAttributeEntry) {
        // Stores the entry's value under the same key; under the default chooser that value is
        // null.
        newBrowserTabSession.setAttribute (oldAttributeEntry.getKey (), oldAttributeEntry.getValue ());
        return true;
    }

    // The action copies first and fills the ignore and failure sets. The loop then skips ignored
    // names and names already present in the new tab's private map, so values the action copied or
    // the new tab already held are never overwritten. Each remaining entry's failure is added to
    // the same set the action sees in handleAttributeFailures.
    protected void attributesFromOldTabToNewTab (BrowserTabAware2 action, ActionInvocation invocation, BrowserTabSession oldBrowserTabSession, BrowserTabSession newBrowserTabSession) {
        Set <String> attributeFailures = new HashSet <> ();
        Set <String> attributeIgnores = new HashSet <> ();

        // allow action to do any cloning/copying it wants and tell us
        // which attributes to ignore or which have failed to copy 
        action.copyAttributesFromOldTabToNewTab (oldBrowserTabSession, newBrowserTabSession, attributeIgnores, attributeFailures);

        Map <String, Object> oldPrivateMap = oldBrowserTabSession.getPrivateAttributeMap ();
        Map <String, Object> newPrivateMap = newBrowserTabSession.getPrivateAttributeMap ();
        for (Entry<String, Object> oldAttributeEntry : oldPrivateMap.entrySet ()) {
            String oldAttributeName = oldAttributeEntry.getKey ();
            if (!attributeIgnores.contains (oldAttributeName) && !newPrivateMap.containsKey (oldAttributeName)) {
                AttributeCloneAction attributeCloneAction = this.attributeCloneAction (action, invocation, oldAttributeName, oldAttributeEntry.getValue ());
                // Starts true, and the switch has a case for every constant, so an entry fails
                // only when its strategy method returns false.
                boolean success = true;
                switch (attributeCloneAction) {
                    case CLONE:
                        success = this.attributeFromOldTabToNewTabClone (action, invocation, oldBrowserTabSession, newBrowserTabSession, oldAttributeEntry);
                        break;

                    case COPY_CONSTRUCTOR:
                        success = this.attributeFromOldTabToNewTabCopyConstructor (action, invocation, oldBrowserTabSession, newBrowserTabSession, oldAttributeEntry);
                        break;

                    case COPY_REFERENCE:
                        success = this.attributeFromOldTabToNewTabCopyReference (action, invocation, oldBrowserTabSession, newBrowserTabSession, oldAttributeEntry);
                        break;

                    case IGNORE:
                        success = this.attributeFromOldTabToNewTabIgnore (action, invocation, oldBrowserTabSession, newBrowserTabSession, oldAttributeEntry);
                        break;

                    case NULL:
                        success = this.attributeFromOldTabToNewTabNull (action, invocation, oldBrowserTabSession, newBrowserTabSession, oldAttributeEntry);
                        break;
                }

                if (!success) {
                    attributeFailures.add (oldAttributeName);
                }
            }
        }

        // tell action what failed
        action.handleAttributeFailures (oldBrowserTabSession, newBrowserTabSession, attributeFailures);
    }

    // Allow to be overriden by subclass
    protected String getOldTabId (ActionInvocation invocation) {
        HttpServletRequest request = invocation.getInvocationContext ().getServletRequest ();
        Cookie [] cookies = request.getCookies ();
        String result = ServletLibrary.getBrowserOldTabId (cookies);
        // An absent cookie gives the empty string, and intercept treats that as no old tab to copy
        // from.
        result = (result != null) ? result : "";
        return result;
    }

    // Allow to be overriden by subclass
    protected String getTabId (ActionInvocation invocation) {
        // The id comes from ServletLibrary, which receives both the request and the response.
        HttpServletRequest request = (HttpServletRequest) invocation.getInvocationContext ().get (ServletActionContext.HTTP_REQUEST); 
        HttpServletResponse response = (HttpServletResponse) invocation.getInvocationContext ().get (ServletActionContext.HTTP_RESPONSE); 
        return ServletLibrary.getGuaranteedBrowserTabId (request, response);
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
        // The order matters: copying into the new view must finish before setBrowserTabSession, so
        // the action sees a filled session. For example, old "a" and new "b" copies from "a"; an
        // empty old id, or old "b" and new "b", skips the copy. getSession() with no argument
        // creates an HTTP session when none exists.
        if (!disabled) {
            if (invocation.getAction () instanceof BrowserTabAware2) {
                String tabId = this.getTabId (invocation);
                String oldTabId = this.getOldTabId (invocation);
                BrowserTabSession browserTabSession = new BrowserTabSessionImpl (invocation.getInvocationContext ().getServletRequest ().getSession (), tabId);
                BrowserTabAware2 action = ((BrowserTabAware2) invocation.getAction ());

                // copy attributes from the old tab's session when the tab id has changed
                if (oldTabId.length () > 0 && !oldTabId.equals (tabId)) {
                    BrowserTabSession oldBrowserTabSession = new BrowserTabSessionImpl (invocation.getInvocationContext ().getServletRequest ().getSession (), oldTabId);
                    this.attributesFromOldTabToNewTab (action, invocation, oldBrowserTabSession, browserTabSession);
                }
                action.setBrowserTabSession (browserTabSession);
            }
        }

        return invocation.invoke ();
    }

}
