/*
 * Holds one customer's id, name, city, start date and order ids, all fixed at construction except
 * the order ids. Shop builds light copies with null order ids and fills them in later through
 * setOrderIds.
 */
package example.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A customer record. A light (base) record has no order ids until the page extension adds them.
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final String city;
	private final Date since;
	/**
	 * Not final, so Shop.addOrderIds can set it after construction; it stays null in a light
	 * record until then.
	 */
	private ArrayList<Integer> orderIds;

	public Customer(int id, String name, String city, Date since, ArrayList<Integer> orderIds) {
		this.id = id;
		this.name = name;
		this.city = city;
		this.since = since;
		this.orderIds = orderIds;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public Date getSince() {
		return since;
	}

	public ArrayList<Integer> getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(ArrayList<Integer> orderIds) {
		this.orderIds = orderIds;
	}
}
