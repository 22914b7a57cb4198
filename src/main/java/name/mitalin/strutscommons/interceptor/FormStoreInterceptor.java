package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.conversion.impl.ConversionData;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import name.mitalin.strutscommons.annotation.Form;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

/**
 * Keeps an action's forms across a redirect. Just before the result, the forms held in the
 * fields the action's class declares are stored in the session, with the request URL, whether
 * the action had errors and the request's conversion errors, replacing any earlier stored form.
 * The next request whose action has those fields gives each of them the stored form if its Form
 * annotation's reception matches the stored outcome, and puts the stored conversion errors back.
 * That request stores nothing, so the stored form stays in the session through its result, and
 * the request after it drops or replaces it.
 */
public class FormStoreInterceptor extends AbstractInterceptor {

    private static final long serialVersionUID = -3817705522931498245L;

    public static final String SESSION_STORED_FORM = FormStoreInterceptor.class.getName () + "_STORED_FORM";

    /**
     * Forms of one request's action, kept in the session for the next request.
     */
    public static class StoredForm implements Serializable {

        private static final long serialVersionUID = 4706420458315016432L;

        private final String owningURL;
        private final Class<?> owningActionClass;
        // Form by action field name
        private final Map<String, Object> forms;
        private final boolean actionErrors;
        // ConversionData is not serializable, so its value and class are kept apart
        private final Map<String, Object> conversionErrorValues;
        private final Map<String, Class<?>> conversionErrorClasses;
        // True once a request has received the forms
        private final boolean received;

        private StoredForm (String owningURL, Class<?> owningActionClass, Map<String, Object> forms, boolean actionErrors,
                Map<String, Object> conversionErrorValues, Map<String, Class<?>> conversionErrorClasses, boolean received) {
            this.owningURL = owningURL;
            this.owningActionClass = owningActionClass;
            this.forms = forms;
            this.actionErrors = actionErrors;
            this.conversionErrorValues = conversionErrorValues;
            this.conversionErrorClasses = conversionErrorClasses;
            this.received = received;
        }

        /**
         * URL of the request that stored the forms.
         */
        public String getOwningURL () {
            return owningURL;
        }

        /**
         * The action class that declares the stored form fields.
         */
        public Class<?> getOwningActionClass () {
            return owningActionClass;
        }

        /**
         * Names of the stored form fields; after reception, only of those that received a form.
         */
        public Collection<String> getOwningActionFieldNames () {
            return forms.keySet ();
        }
    }

    private Logger LOG = LogManager.getLogger (FormStoreInterceptor.class);

    @Override
    public String intercept (ActionInvocation invocation) throws Exception {
        StoredForm storedForm = InterceptorCommonLibrary.getStoredForm ();
        if (storedForm != null) {
            // Dropped whether or not this request receives it; a receiving request puts back what
            // it received.
            invocation.getInvocationContext ().getSession ().remove (SESSION_STORED_FORM);
            if (!storedForm.received && receiveForms (invocation, storedForm)) {
                return invocation.invoke ();
            }
        }
        invocation.addPreResultListener ((actionInvocation, resultCode) -> storeForms (actionInvocation));
        return invocation.invoke ();
    }

    private boolean receiveForms (ActionInvocation invocation, StoredForm storedForm) throws IllegalAccessException {
        Object action = invocation.getAction ();
        Map<String, Object> receivedForms = new HashMap<> ();
        for (Field actionField : InterceptorCommonLibrary.getProperties (action.getClass ())) {
            String fieldName = actionField.getName ();
            if (actionField.getDeclaringClass () == storedForm.owningActionClass && storedForm.forms.containsKey (fieldName)
                    && receptionMatches (actionField, storedForm.actionErrors)) {
                actionField.setAccessible (true);
                actionField.set (action, storedForm.forms.get (fieldName));
                receivedForms.put (fieldName, storedForm.forms.get (fieldName));
            }
        }
        if (receivedForms.isEmpty ()) {
            return false;
        }
        Map<String, ConversionData> conversionErrors = invocation.getInvocationContext ().getConversionErrors ();
        for (Map.Entry<String, Object> entry : storedForm.conversionErrorValues.entrySet ()) {
            conversionErrors.put (entry.getKey (), new ConversionData (entry.getValue (), storedForm.conversionErrorClasses.get (entry.getKey ())));
        }
        invocation.getInvocationContext ().getSession ().put (SESSION_STORED_FORM, new StoredForm (storedForm.owningURL, storedForm.owningActionClass,
                receivedForms, storedForm.actionErrors, storedForm.conversionErrorValues, storedForm.conversionErrorClasses, true));
        return true;
    }

    private boolean receptionMatches (Field actionField, boolean actionErrors) {
        Form formAnnotation = actionField.getAnnotation (Form.class);
        Form.Reception reception = (formAnnotation != null) ? formAnnotation.reception () : Form.Reception.ERROR;
        switch (reception) {
        case ALWAYS:
            return true;
        case ERROR:
            return actionErrors;
        case SUCCESS:
            return !actionErrors;
        default:
            return false;
        }
    }

    private void storeForms (ActionInvocation invocation) {
        Object action = invocation.getAction ();
        Map<String, Object> forms = new HashMap<> ();
        for (Field actionField : action.getClass ().getDeclaredFields ()) {
            if (InterceptorCommonLibrary.fieldIsNotForm (actionField)) {
                continue;
            }
            try {
                actionField.setAccessible (true);
                Object form = actionField.get (action);
                if (form != null) {
                    forms.put (actionField.getName (), form);
                }
            } catch (Exception e) {
                LOG.error ("Security violation when accessing form  Struts action=" + action.getClass () + "  field=" + actionField.getName (), e);
            }
        }
        if (forms.isEmpty ()) {
            return;
        }
        boolean actionErrors = action instanceof ValidationAware && ((ValidationAware) action).hasErrors ();
        Map<String, Object> conversionErrorValues = new HashMap<> ();
        Map<String, Class<?>> conversionErrorClasses = new HashMap<> ();
        for (Map.Entry<String, ConversionData> entry : invocation.getInvocationContext ().getConversionErrors ().entrySet ()) {
            conversionErrorValues.put (entry.getKey (), entry.getValue ().getValue ());
            conversionErrorClasses.put (entry.getKey (), entry.getValue ().getToClass ());
        }
        String owningURL = ServletActionContext.getRequest ().getRequestURL ().toString ();
        invocation.getInvocationContext ().getSession ().put (SESSION_STORED_FORM, new StoredForm (owningURL, action.getClass (), forms, actionErrors,
                conversionErrorValues, conversionErrorClasses, false));
    }
}
