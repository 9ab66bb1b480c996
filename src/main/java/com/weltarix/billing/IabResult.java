package com.weltarix.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get the message by calling
 * {@link #getMessage()}. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int responseCode;
    String message;

    /**
     * A null or blank message is replaced by the code's description; otherwise the description is
     * appended, so the code text always appears in the message.
     */
    public IabResult(int response, String message) {
        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + ResponseCodes.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return message; }
    /**
     * Only response code 0 counts as success; every other code, negative ones included, is a
     * failure.
     */
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
