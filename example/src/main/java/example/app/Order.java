/*
 * Holds one order's id, customer id, item and amount, all fixed at construction. Shop links an
 * order to its customer by comparing customerId with the customer's id.
 */
package example.app;

import java.io.Serializable;

/**
 * An order of a customer.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final int customerId;
	private final String item;
	private final int amount;

	public Order(int id, int customerId, String item, int amount) {
		this.id = id;
		this.customerId = customerId;
		this.item = item;
		this.amount = amount;
	}

	public int getId() {
		return id;
	}

	public int getCustomerId() {
		return customerId;
	}

	public String getItem() {
		return item;
	}

	public int getAmount() {
		return amount;
	}
}
