/*
 * Unless disabled, registers a pre-result listener that runs after the action executes but before
 * its result is rendered. At that point it builds a policy lookup and a form formatter and calls
 * formatForms. Both objects come from protected factory methods, so a subclass can replace either
 * one.
 */
package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.opensymphony.xwork2.interceptor.PreResultListener;

import name.mitalin.strutscommons.util.DefaultFormFormatter;
import name.mitalin.strutscommons.util.DefaultPolicyLookup;
import name.mitalin.strutscommons.util.FormFormatter;
import name.mitalin.strutscommons.util.PolicyLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class FormFormatterInterceptor extends AbstractInterceptor {

    private static final long serialVersionUID = 2689404505465349761L;

    protected FormFormatter makeFormFormatLibrary () {
        return new DefaultFormFormatter();
    }

    protected PolicyLookup makePolicyLookup () {
        return DefaultPolicyLookup.getInstance ();
    }

    /**
     * A non-static inner class, so it calls the enclosing instance's factory methods, including
     * any subclass overrides.
     */
    public class FormFormatterPreResultListener implements PreResultListener {
        @Override
        public void beforeResult (ActionInvocation invocation, String resultCode) {
            // New lookup and formatter objects are obtained each time the listener fires, so
            // nothing is kept from one request to the next.
            PolicyLookup policyLookup = FormFormatterInterceptor.this.makePolicyLookup ();
            FormFormatter formFormatLibrary = FormFormatterInterceptor.this.makeFormFormatLibrary ();
            formFormatLibrary.formatForms (policyLookup);
        }
    }

    private boolean disabled = false;

    // Getter/Setter
    public boolean getDisabled () {
        return disabled;
    }
    public void setDisabled (boolean disabled) {
        this.disabled = disabled;
    }

    private Logger LOG = LogManager.getLogger (FormFormatterInterceptor.class);

    @Override
    public String intercept (ActionInvocation invocation) throws Exception {
        // The listener must be added before invoke(), because the pre-result point occurs inside
        // that call.
        if (!disabled) {
            // format forms just before the result is executed
            invocation.addPreResultListener (new FormFormatterPreResultListener ());
        }

        return invocation.invoke ();
    }

}
