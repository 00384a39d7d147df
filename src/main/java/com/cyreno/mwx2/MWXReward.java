package com.cyreno.mwx2;

/**
 * The reward a rewardable ad grants: its currency type and amount, both as the server sent them.
 */
public class MWXReward {
	private final String type;
	/**
	 * Kept as a String; callers parse it, so non-numeric text passes through.
	 */
	private final String amount;

	public MWXReward(String type, String amount) {
		this.type = type;
		this.amount = amount;
	}

	public String getType() {
		return type;
	}

	public String getAmount() {
		return amount;
	}
}
