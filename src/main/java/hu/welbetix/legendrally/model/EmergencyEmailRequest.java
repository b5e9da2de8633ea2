package hu.welbetix.legendrally.model;

/**
 * The text of an emergency e-mail; the server knows the sender from the device id.
 */
public class EmergencyEmailRequest {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

}
