/*
 * Holds an account id and a secret, both fixed at construction; the two pairs of getters return
 * the same two fields for callers that use either naming.
 */
package jp.co.dalvozo.newsstand.model;

/**
 * A digital-ID account as stored in the subscriptionAccount table: the account id and its password
 * (or, for the "niconico" account, the refresh token). getId/getAccessCode are the same two values.
 */
public class DigitalIdAccount {
	private final String accountId;
	private final String password;

	/**
	 * Neither value is checked here, so either may be null.
	 */
	public DigitalIdAccount(String accountId, String password) {
		this.accountId = accountId;
		this.password = password;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getPassword() {
		return password;
	}

	public String getId() {
		return accountId;
	}

	public String getAccessCode() {
		return password;
	}
}
