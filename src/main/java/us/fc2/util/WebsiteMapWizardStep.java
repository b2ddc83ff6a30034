package us.fc2.util;

/**
 * One step of the website map wizard. The host's Next button calls isValidInput, then
 * onCompleteInput or onInvalidInput.
 */
public interface WebsiteMapWizardStep {

    /**
     * @return true when the step's input can be accepted.
     */
    boolean isValidInput();

    /**
     * Hands the accepted input to the host.
     */
    void onCompleteInput();

    /**
     * Shows the user what is wrong with the input.
     */
    void onInvalidInput();
}
