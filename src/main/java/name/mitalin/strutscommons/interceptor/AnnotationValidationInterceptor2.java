/*
 * Struts method-filter interceptor that, unless disabled, builds a new annotation validator for
 * each request and runs it before the action chain continues. The validator's settings come from
 * this interceptor's properties: default message type, whether to ignore non-annotated fields, and
 * the maximum parameter-name length. Subclasses can override the two protected factory methods to
 * swap the validator or policy lookup. The chain always proceeds after validation, so this class
 * does not act on what the validator reports.
 */
package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.MethodFilterInterceptor;

import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.util.AnnotationValidatior;
import name.mitalin.strutscommons.util.DefaultAnnotationValidator;
import name.mitalin.strutscommons.util.DefaultPolicyLookup;
import name.mitalin.strutscommons.util.PolicyLookup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class AnnotationValidationInterceptor2 extends MethodFilterInterceptor {

    private static final long serialVersionUID = 2689404505465349761L;

    // Default limit handed to the validator through paramNameMaxLength unless a different value is
    // configured.
    public static final int PARAM_NAME_MAX_LENGTH = 100;

    private Logger LOG = LogManager.getLogger (AnnotationValidationInterceptor2.class);

    private boolean disabled;
    private boolean ignoreNonAnnotatedFields = false;
    private int paramNameMaxLength = PARAM_NAME_MAX_LENGTH;

    // invoke() runs whether or not validation found problems; only an exception thrown by
    // validate() stops the chain here.
    protected String doIntercept (ActionInvocation invocation) throws Exception {
        if (!disabled) {
            AnnotationValidatior annotationValidationLibrary = this.makeAnnotationValidationLibrary ();
            annotationValidationLibrary.validate ();
        }
        return invocation.invoke ();
    }

    // A new validator is built per call, so settings changed on this interceptor apply to the next
    // request and no validator state is shared between requests.
    protected AnnotationValidatior makeAnnotationValidationLibrary () {
        PolicyLookup policyLookup = this.makePolicyLookup ();
        DefaultAnnotationValidator result = new DefaultAnnotationValidator ();
        result.setDefaultMessageType (this.getDefaultMessageType ());
        result.setIgnoreNonAnnotatedFields (this.getIgnoreNonAnnotatedFields ());
        result.setParamNameMaxLength (this.getParamNameMaxLength ());
        result.setPolicyLookup (policyLookup);
        return result;
    }

    protected PolicyLookup makePolicyLookup () {
        return DefaultPolicyLookup.getInstance ();
    }

    // Getter/Setter
    // Required Message Type
    private Required.MessageType defaultMessageType = Required.MessageType.ERROR;
    // Never null and never DEFAULT, because the setter rejects both and the field starts as ERROR.
    public Required.MessageType getDefaultMessageType () {
        return this.defaultMessageType;
    }
    // Null and DEFAULT are ignored and the previous value is kept, so passing DEFAULT cannot clear
    // the type configured earlier.
    public void setDefaultMessageType (Required.MessageType defaultMessageType) {
        if (defaultMessageType != null && defaultMessageType != Required.MessageType.DEFAULT) {
            this.defaultMessageType = defaultMessageType;
        }
    }
    // end Required Message Type

    // Disabled
    public boolean getDisabled () {
        return disabled;
    }
    public void setDisabled (boolean disabled) {
        this.disabled = disabled;
    }
    // end Disabled

    // Ignore Non Annotated Fields
    public boolean getIgnoreNonAnnotatedFields () {
        return ignoreNonAnnotatedFields;
    }
    public void setIgnoreNonAnnotatedFields (boolean ignoreNonAnnotatedFields) {
        this.ignoreNonAnnotatedFields = ignoreNonAnnotatedFields;
    }
    // end Ignore Non Annotated Fields

    // Maxlength Parameter Names
    public int getParamNameMaxLength () {
        return paramNameMaxLength;
    }
    public void setParamNameMaxLength (int paramNameMaxLength) {
        this.paramNameMaxLength = paramNameMaxLength;
    }
    // end Maxlength Parameter names

}
