/*
 * Carries the outcome of turning one form string into a typed value: a success flag, then either a
 * single parsed value or a parsed collection, and for failures either a literal message or a
 * message key with a Required.MessageType. Each static factory starts from the no-argument
 * constructor's all-null failure state and sets only the fields its case needs, so any field it
 * does not mention stays null. The message fields are public and also have accessors, and nothing
 * checks that the fields agree with each other.
 */
package name.mitalin.strutscommons.policy;

import java.util.Collection;

import name.mitalin.strutscommons.annotation.Required;

public class ConversionResult<T> {
    /**
     * Stays false unless a factory or setter sets it; skipped results also report true.
     */
    private boolean success;
    private T parsedValue;
    private Collection<T> parsedCollectionValue;

    public String message;
    public String messageKey;
    public Required.MessageType messageType;

    /**
     * Sets the same fields as makeSuccessCollectionResult; the caller supplies the empty
     * collection, which is stored as given.
     */
    public static <T> ConversionResult<T> makeSkippedCollectionResult(Collection<T> emptyCollection) {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(true);
        result.setParsedCollectionValue(emptyCollection);
        return result;
    }

    /**
     * Success with both payloads null, so it cannot be told apart from makeSuccessResult(null).
     */
    public static <T> ConversionResult<T> makeSkippedResult() {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(true);
        return result;
    }

    public static <T> ConversionResult<T> makeSuccessCollectionResult(Collection<T> parsedValue) {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(true);
        result.setParsedCollectionValue(parsedValue);
        return result;
    }

    public static <T> ConversionResult<T> makeSuccessResult(T parsedValue) {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(true);
        result.setParsedValue(parsedValue);
        return result;
    }

    /**
     * Failure with no message, key or message type; all three stay null.
     */
    public static <T> ConversionResult<T> makeFailureResult() {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(false);
        return result;
    }

    public static <T> ConversionResult<T> makeFailureWithMessageResult(String message, Required.MessageType messageType) {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(false);
        result.setMessage(message);
        result.setMessageType(messageType);
        return result;
    }

    /**
     * Sets messageKey and leaves message null; makeFailureWithMessageResult does the reverse.
     */
    public static <T> ConversionResult<T> makeFailureWithMessageKeyResult(String messageKey, Required.MessageType messageType) {
        ConversionResult<T> result = new ConversionResult<T>();
        result.setSuccess(false);
        result.setMessageKey(messageKey);
        result.setMessageType(messageType);
        return result;
    }

    /**
     * The all-null, unsuccessful state that every factory begins from.
     */
    public ConversionResult() {
        this.success = false;
        this.parsedValue = null;
        this.parsedCollectionValue = null;
        this.message = null;
        this.messageKey = null;
        this.messageType = null;
    }

    /**
     * Takes every field as given, with no check that success matches which payload or message is
     * set.
     */
    public ConversionResult(boolean success, T parsedValue, Collection<T> parsedCollectionValue, String message, String messageKey, Required.MessageType messageType) {
        this.success = success;
        this.parsedValue = parsedValue;
        this.parsedCollectionValue = parsedCollectionValue;
        this.message = message;
        this.messageKey = messageKey;
        this.messageType = messageType;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getParsedValue() {
        return parsedValue;
    }

    public void setParsedValue(T parsedValue) {
        this.parsedValue = parsedValue;
    }

    public Collection<T> getParsedCollectionValue() {
        return parsedCollectionValue;
    }

    public void setParsedCollectionValue(Collection<T> parsedCollectionValue) {
        this.parsedCollectionValue = parsedCollectionValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }


    public Required.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(Required.MessageType messageType) {
        this.messageType = messageType;
    }
}
