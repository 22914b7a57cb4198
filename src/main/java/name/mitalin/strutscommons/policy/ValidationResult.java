package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Outcome of one validation: a success flag, an optional failure message and whether the failure
 * stops the validators after it. Callers overwrite shortCircuit with the validator's own setting.
 */
public class ValidationResult {
    private boolean success;
    private String message;
    private String messageKey;
    private Required.MessageType messageType;
    private boolean shortCircuit;

    /**
     * Success with no message, key or type, and shortCircuit false.
     */
    public static ValidationResult makeSuccessResult() {
        return new ValidationResult(true, null, null);
    }

    /**
     * Failure carrying literal message text. messageKey stays null.
     */
    public static ValidationResult makeFailureWithMessageResult(String message, Required.MessageType messageType) {
        return new ValidationResult(false, message, messageType);
    }

    private ValidationResult(boolean success, String message, Required.MessageType messageType) {
        this.success = success;
        this.message = message;
        this.messageKey = null;
        this.messageType = messageType;
        this.shortCircuit = false;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Required.MessageType getMessageType() {
        return messageType;
    }

    public boolean getShortCircuit() {
        return shortCircuit;
    }

    public void setShortCircuit(boolean shortCircuit) {
        this.shortCircuit = shortCircuit;
    }
}
