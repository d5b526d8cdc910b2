/*
 * Immutable record of one store purchase: every field is fixed in the constructor and read through
 * a getter. The static checks compare a type string with the two known constants, and
 * hasNotificationId applies the subscription check to this purchase's own type.
 */
package jp.co.dalvozo.common.billing;

/**
 * One purchase as it is registered with the store server: the Play purchase fields plus its type
 * ("inapp" or "subs").
 */
public class PurchaseInfo {
	private static final String TYPE_INAPP = "inapp";
	private static final String TYPE_SUBS = "subs";

	private final String purchaseType;
	private final String orderId;
	private final String packageName;
	private final String productId;
	private final long purchaseTime;
	/**
	 * Kept as the raw int the purchase carried; no value is checked here.
	 */
	private final int purchaseState;
	private final String developerPayload;
	private final String purchaseToken;

	public PurchaseInfo(String purchaseType, String orderId, String packageName, String productId,
			long purchaseTime, int purchaseState, String developerPayload, String purchaseToken) {
		this.purchaseType = purchaseType;
		this.orderId = orderId;
		this.packageName = packageName;
		this.productId = productId;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
		this.purchaseToken = purchaseToken;
	}

	/**
	 * The constant is the receiver of equals, so a null or unknown type gives false instead of
	 * throwing. No type passes both checks.
	 */
	public static boolean isInAppType(String purchaseType) {
		return TYPE_INAPP.equals(purchaseType);
	}

	public static boolean isSubsType(String purchaseType) {
		return TYPE_SUBS.equals(purchaseType);
	}

	/**
	 * Subscription products are the catalog's notices, which carry the notification id.
	 */
	public boolean hasNotificationId() {
		// Any type other than the subscription constant, null included, gives false.
		return isSubsType(purchaseType);
	}

	public String getPurchaseType() {
		return purchaseType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getProductId() {
		return productId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
