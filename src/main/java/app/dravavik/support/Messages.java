package app.dravavik.support;

/**
 * Application common messages.
 */
public final class Messages {

	/**
	 * Error occurred.
	 */
	public final String errorOccurred = "Error occurred!";

	/**
	 * Note can't be save message.
	 */
	public final String noteSaveFailed = "Note can't be save.";

	/**
	 * Nothing to save message.
	 */
	public final String nothingToSave = "Nothing to save";

	/**
	 * Password not matched.
	 */
	public final String passwordMismatch = "Password not matched.";

	/**
	 * Incorrect password.
	 */
	public final String incorrectPassword = "Incorrect password.";

	/**
	 * Password rule.
	 */
	public final String passwordRule =
            "Password must be 4 or more character long.\n"
                    + "not begin/end with a space";

	/**
	 * Negative button.
	 */
	public final String negativeButton = "Nope";

	/**
	 * Positive button.
	 */
	public final String positiveButton = "Sure";

	/**
	 * Remove password message.
	 */
	public final String removePasswordPrompt =
            "Would you like remove your Password?";
	/**
	 * Remove label.
	 */
	public final String removeLabel = "Remove";
	/**
	 * Searched text not found!
	 */
	public final String searchNotFound = "Searched text not found!";
}
