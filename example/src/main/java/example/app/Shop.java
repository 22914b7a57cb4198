package example.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The example's in-memory data: ten customers with one to five orders each, and the queries the
 * finders of the list caches run.
 */
public final class Shop {
	private static final String[] NAMES = { "Alice Archer", "Bob Baker", "Carol Cooper", "Dan Dyer", "Eve Evans",
			"Frank Fisher", "Grace Green", "Hal Hunter", "Ivy Irwin", "Jack Joiner" };
	private static final String[] CITIES = { "Leeds", "York", "Bath", "Hull", "Ely" };
	private static final String[] ITEMS = { "Anvil", "Bolt", "Chain", "Drill", "Easel" };
	private static final List<Customer> CUSTOMERS = new ArrayList<>();
	private static final List<Order> ORDERS = new ArrayList<>();

	static {
		for (int id = 1; id <= NAMES.length; id++) {
			GregorianCalendar since = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			since.clear();
			since.set(2015 + id, id - 1, id);
			CUSTOMERS.add(new Customer(id, NAMES[id - 1], CITIES[id % CITIES.length], since.getTime(), null));
			// customer id has (id - 1) % 5 + 1 orders, numbered 100 * id + 1, 100 * id + 2, ...
			for (int k = 1; k <= (id - 1) % 5 + 1; k++) {
				ORDERS.add(new Order(100 * id + k, id, ITEMS[(id + 2 * k) % ITEMS.length], (7 * id + 13 * k) % 50 + 5));
			}
		}
	}

	private Shop() {
	}

	/**
	 * Full records of the customers whose name contains the given text, ignoring case.
	 */
	public static List<Customer> findCustomers(String name) {
		List<Customer> result = findLightCustomers(name);
		addOrderIds(result);
		return result;
	}

	/**
	 * Light records, without order ids, of the customers whose name contains the given text.
	 */
	public static List<Customer> findLightCustomers(String name) {
		String part = name == null ? "" : name.toLowerCase();
		List<Customer> result = new ArrayList<>();
		for (Customer customer : CUSTOMERS) {
			if (customer.getName().toLowerCase().contains(part)) {
				result.add(new Customer(customer.getId(), customer.getName(), customer.getCity(), customer.getSince(), null));
			}
		}
		return result;
	}

	public static List<Integer> findCustomerIds(String name) {
		List<Integer> result = new ArrayList<>();
		for (Customer customer : findLightCustomers(name)) {
			result.add(customer.getId());
		}
		return result;
	}

	public static int countCustomers(String name) {
		return findLightCustomers(name).size();
	}

	/**
	 * The matching customers from startIndex to endIndex, both inclusive.
	 */
	public static List<Customer> findCustomerRange(String name, int startIndex, int endIndex) {
		List<Customer> matches = findCustomers(name);
		return new ArrayList<>(matches.subList(startIndex, Math.min(endIndex + 1, matches.size())));
	}

	public static List<Customer> customersByIds(Collection<Integer> ids) {
		List<Customer> result = new ArrayList<>();
		for (Customer customer : findCustomers(null)) {
			if (ids.contains(customer.getId())) {
				result.add(customer);
			}
		}
		return result;
	}

	/**
	 * The page extension of light records: fills in their order ids.
	 */
	public static void addOrderIds(Collection<Customer> customers) {
		for (Customer customer : customers) {
			ArrayList<Integer> orderIds = new ArrayList<>();
			for (Order order : ordersOf(customer)) {
				orderIds.add(order.getId());
			}
			customer.setOrderIds(orderIds);
		}
	}

	public static List<Order> ordersOf(Customer customer) {
		List<Order> result = new ArrayList<>();
		for (Order order : ORDERS) {
			if (customer != null && order.getCustomerId() == customer.getId()) {
				result.add(order);
			}
		}
		return result;
	}
}
