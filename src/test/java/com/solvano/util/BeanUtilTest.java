/*
 * Tests BeanUtil's reflective helpers: text dumps of beans, maps, byte arrays, streams and DOM
 * nodes, equality and hashing by property values, property access by name, an escaped external
 * form written to an object stream, deep traversal, and conversion of maps to SDO data objects.
 * The nested Bean, Broken and Ext classes are fixtures whose getters and serialization shape the
 * expected output.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import commonj.sdo.DataObject;

public class BeanUtilTest {

	/**
	 * Fixture whose getName counts its calls in reads, so tests can see how often a property is
	 * read; reads has a setter but no getter, so it is reachable only through setValue.
	 */
	public static class Bean {
		String name;
		Bean child;
		List<Object> tags = new ArrayList<Object>();
		int reads;

		public Bean(String name) { this.name = name; }
		public String getName() { reads++; return name; }
		public void setName(String name) { this.name = name; }
		public Boolean isActive() { return Boolean.TRUE; }
		public Bean getChild() { return child; }
		public List<Object> getTags() { return tags; }
		public void setTags(List<Object> tags) { this.tags = tags; }
		public void setReads(int reads) { this.reads = reads; }
	}

	/**
	 * Its getter always throws, to check that the dump records the failure in place of the value
	 * instead of aborting.
	 */
	public static class Broken {
		public Date getWhen() { throw new IllegalStateException(); }
	}

	/**
	 * writeExternal emits the single byte 'e', which the external form embeds after the class
	 * name.
	 */
	public static class Ext implements Externalizable {
		public void writeExternal(ObjectOutput out) throws IOException { out.write('e'); }
		public void readExternal(ObjectInput in) { }
	}

	@Test
	public void dumpsWithDefaultsWithoutSettings() throws Exception {
		// Saved so the finally block can restore it for the tests that run after this one.
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// A loader holding only the BeanUtil and SDO code locations, parented by the platform
		// loader, gives BeanUtil a fresh copy of its static state without the test resources on
		// its path.
		URL[] urls = { BeanUtil.class.getProtectionDomain().getCodeSource().getLocation(),
			DataObject.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			// Also set as the context loader, so lookups through the thread's context loader see
			// only the fresh path.
			Thread.currentThread().setContextClassLoader(fresh);
			// Reflection is needed because BeanUtil.class here is the test loader's copy; the
			// method must come from the fresh loader's copy.
			Method dump = fresh.loadClass(BeanUtil.class.getName()).getMethod("dumpBean", Object.class);
			// Expected default form for a byte array: type, length, then the bytes in quotes with
			// non-printable ones escaped as \xNN.
			assertEquals("(byte[]) (len:2) \"\\x01\\x02\"", dump.invoke(null, new byte[] { 1, 2 }));
			Calendar cal = new GregorianCalendar(2020, 0, 2, 3, 4, 5);
			// The default date pattern puts the time with milliseconds before day, month and year.
			assertEquals("(date) [03:04:05.000 02/01/2020]", dump.invoke(null, cal.getTime()));
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void dumpsABeanGraph() throws Exception {
		// root and kid point at each other, so the dump must detect the cycle and print the
		// RECURSIVE marker instead of descending again.
		Bean root = new Bean("root");
		root.child = new Bean("kid");
		root.child.child = root;
		Calendar cal = new GregorianCalendar(2020, 0, 2);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream("<a>\n<b/>\n</a>".getBytes()));
		// Nine entries, matching the size:9 header expected below.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("z", Collections.singleton(5));
		m.put("date", cal.getTime());
		m.put("cal", cal);
		// The Object array holds a Long, expected under [[1]] as (long), so element positions
		// count from 1.
		m.put("arr", new Object[] { 7L });
		ByteArrayInputStream in = new ByteArrayInputStream("hello".getBytes());
		m.put("in", in);
		m.put("doc", doc);
		// The first child of a is the newline text node, so its next sibling is the b element.
		m.put("node", doc.getDocumentElement().getFirstChild().getNextSibling());
		// Expected with nothing after the colon, unlike the other collections.
		m.put("secret", Arrays.asList("hidden"));
		m.put("thread", Thread.currentThread());
		root.tags.add(m);
		String dump = BeanUtil.dumpBean(root);
		// Each part is a fragment of the output, with indentation growing by three spaces per
		// level: root properties at 3, the child's at 6, map entries at 9, array items at 12; the
		// calendar line is built from the calendar's own time zone name, and fragments start past
		// the DOM implementation class names.
		String[] parts = {
			"(com.solvano.util.BeanUtilTest$Bean) {\n",
			"\n   [name] (string) : [root]\n",
			"\n   [active] (java.lang.Boolean) : [true]\n",
			"\n      [child] (com.solvano.util.BeanUtilTest$Bean) : --RECURSIVE-- ()\n",
			"\n      [[1]] (java.util.HashMap) : (size:9) {\n"
					+ "         [arr] (java.lang.Object[]) : ([Ljava.lang.Object;) (size:1) {\n            [[1]] (long) : [7]\n         }\n"
					+ "         [cal] (java.util.GregorianCalendar) : [2020-01-02 - " + cal.getTimeZone().getDisplayName() + "]\n"
					+ "         date (date) : [2020-01-02]\n",
			" : <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><a>\n         <b/>\n         </a>\n"
					+ "         [in] (java.io.ByteArrayInputStream) : (len:5) \"hello\"{available: 5}\n",
			"DeferredElementImpl) : <b/>\n         [secret] (java.util.Arrays$ArrayList) : \n"
					+ "         [z] (java.util.Collections$SingletonSet) : (size:1) {\n            [[1]] (integer) : [5]\n         }\n      }\n   }\n" };
		for (String part : parts) {
			// The full dump is the failure message, showing what was produced when a fragment is
			// missing.
			assertTrue(dump, dump.contains(part));
		}
		// The dump showed the stream's five bytes, yet all five are still available, so reading it
		// for the dump does not leave the stream advanced.
		assertEquals(5, in.available());
		dump = BeanUtil.dumpBean(new Broken());
		// The throwing getter is shown under its declared Date type as error text;
		// IllegalStateException has a null message, hence "error - null" with length 12.
		assertTrue(dump, dump.contains("   [when] (date) : (len:12) \"error - null\"\n"));
		// With a second string argument a plain string dumps as type, length and quoted text.
		assertEquals("(string) (len:4) \"root\"", BeanUtil.dumpBean("root", "  "));
		// Null dumps as [null] with no type prefix.
		assertEquals("[null]", BeanUtil.dumpBean(null));
	}

	@Test
	public void dumpsBytes() {
		// Ten letters followed by one high byte and three control characters, so slices of it can
		// fall on either rendering.
		byte[] text = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', (byte)0xE9, '\r', '\t', '\n' };
		// The whole array comes out as quoted text, with each non-letter escaped.
		assertEquals("(len:14) \"abcdefghij\\xE9\\r\\t\\n\"", BeanUtil.dumpBean(text, 0, 14));
		// Here the expected form is hex in brackets, space separated.
		assertEquals("(len:3) [00 01 AB]", BeanUtil.dumpBean(new byte[] { 0, 1, (byte)0xAB }, 0, 3));
		// Offset 8 with length 2 selects i and j; len reports the slice length, not the array's.
		assertEquals("(len:2) \"ij\"", BeanUtil.dumpBean(text, 8, 2));
		// Length 10 from offset 10 runs past the 14-byte array, so only the four remaining bytes
		// are shown and len reports 4; all four come out as hex.
		assertEquals("(len:4) [E9 0D 09 0A]", BeanUtil.dumpBean(text, 10, 10));
	}

	@Test
	public void comparesAndHashesByGetters() {
		Bean a = new Bean("a"), b = new Bean("a");
		// Two distinct beans with equal property values compare equal and hash alike.
		assertTrue(BeanUtil.equals(a, b));
		assertEquals(BeanUtil.hashCode(a), BeanUtil.hashCode(b));
		// Changing only the tags list breaks equality, so list contents take part in the
		// comparison.
		b.tags.add("x");
		assertFalse(BeanUtil.equals(a, b));
		assertFalse(BeanUtil.equals(a, null));
		// An object of another class is not equal, even a String matching the name.
		assertFalse(BeanUtil.equals(a, "a"));
		assertEquals(0, BeanUtil.hashCode(null));
	}

	@Test
	public void getsAndSetsValues() throws Exception {
		Bean a = new Bean("a");
		BeanUtil.setValue(a, "name", "b");
		assertEquals("b", BeanUtil.getValue(a, "name"));
		ArrayList<Object> tags = new ArrayList<Object>();
		// assertSame shows setValue hands the list itself to setTags, not a copy.
		BeanUtil.setValue(a, "tags", tags);
		assertSame(tags, a.tags);
		// An Integer argument reaches the int setter, so setValue unboxes to a primitive
		// parameter.
		BeanUtil.setValue(a, "reads", 3);
		assertEquals(3, a.reads);
		assertEquals(Boolean.TRUE, BeanUtil.isValue(a, "active"));
		// nvl returns the second argument only when the first is null.
		assertEquals("x", BeanUtil.nvl(null, "x"));
		assertEquals("y", BeanUtil.nvl("y", "x"));
	}

	@Test
	public void writesExternalForm() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Keys and string values are escaped: in the key the equals sign becomes \x3D; in the
		// value the quote becomes \x22, the backslash is doubled and the non-ASCII character
		// becomes \xNN.
		BeanUtil.writeExternal(out, "a=b", "q\"\\\u00e9");
		// A number is written as quoted text.
		BeanUtil.writeExternal(out, "n", 42);
		// An Externalizable value is written as S(class name:bytes from its writeExternal).
		BeanUtil.writeExternal(out, "e", new Ext());
		// Other objects are marked Z( and written as serialized objects, so readObject gives the
		// Long back before the closing bracket.
		BeanUtil.writeExternal(out, "z", 7L);
		// The single-argument call with null is expected to produce the trailing {} pair.
		BeanUtil.writeExternal(out, null);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The exact bytes before the Long's object data, read back as ISO-8859-1 so each byte maps
		// to one char.
		String head = "a\\x3Db=\"q\\x22\\\\\\xE9\"n=\"42\"e=S(com.solvano.util.BeanUtilTest$Ext:e)z=Z(";
		byte[] read = new byte[head.length()];
		in.readFully(read);
		assertEquals(head, new String(read, "ISO-8859-1"));
		assertEquals(7L, in.readObject());
		assertEquals(')', in.read());
		assertEquals('{', in.read());
		assertEquals('}', in.read());
	}

	@Test
	public void traversesEachGetterOnce() {
		Bean a = new Bean("a");
		a.child = new Bean("b");
		// deepTraversal returns its argument; reads being 1 on both beans shows each getter was
		// called exactly once.
		assertSame(a, BeanUtil.deepTraversal(a));
		assertEquals(1, a.reads);
		assertEquals(1, a.child.reads);
		try {
			// The same bean twice in one list is reported as recursive, with the list's path in
			// the message, so a repeated object counts even without a true cycle.
			BeanUtil.deepTraversal(Arrays.asList(a, a));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Recursive object '/{LIST}/'", e.getMessage());
		}
	}

	@Test
	public void createsConvertsAndDumpsDataObjects() throws Exception {
		// Building from the created object's type again gives the same Type object.
		DataObject member = BeanUtil.createDataObject("http://solvano.com/test", "Member");
		assertEquals("Member", member.getType().getName());
		assertSame(member.getType(), BeanUtil.createDataObject(member.getType()).getType());
		// The default session factory is built before any conversion.
		HibernateUtil.buildSessionFactory("hibernate.cfg.xml");
		Map<String, Object> sponsor = new HashMap<String, Object>();
		sponsor.put("$type$", "Member");
		sponsor.put("name", "Sam");
		// LinkedHashMap keeps insertion order, which the generic conversion below keeps too:
		// $type$, name, age, sponsor, friends become items 0 to 4.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("$type$", "Member");
		m.put("name", "Ann");
		m.put("age", 3);
		m.put("sponsor", sponsor);
		// The same sponsor map appears twice; both entries are kept, and friends[2] is the second,
		// since SDO paths count from 1.
		m.put("friends", Arrays.asList(sponsor, sponsor));
		DataObject d = BeanUtil.convert(m);
		assertEquals("Ann", d.getString("name"));
		assertEquals("Sam", d.getString("sponsor/name"));
		assertEquals(2, d.getList("friends").size());
		assertEquals("Sam", d.getString("friends[2]/name"));
		String dump = BeanUtil.dumpBean(d);
		assertTrue(dump, dump.matches("(?s)\\(\\S+\\) <\\?xml.*<tns:Member .*<name>Ann</name>\\s*<sponsor>\\s*<name>Sam</name>\\s*</sponsor>\\s*<friends>.*"));
		// age is expected to be absent from the XML dump of the typed object.
		assertFalse(dump.contains("age"));

		// For this type name convert falls back to a NameValueArray with one name/value item per
		// map entry, in map order.
		m.put("$type$", "Person");
		DataObject g = BeanUtil.convert(m);
		assertEquals("NameValueArray", g.getType().getName());
		List<?> items = g.getList("items");
		assertEquals(5, items.size());
		assertEquals("$type$", ((DataObject)items.get(0)).getString("name"));
		assertEquals("Person", ((DataObject)items.get(0)).get("value"));
		assertEquals(3, ((DataObject)items.get(2)).get("value"));
		// Inside the generic items a nested map becomes a data object and a list stays a list.
		assertEquals("Sam", ((DataObject)((DataObject)items.get(3)).get("value")).getString("name"));
		assertEquals(2, ((List<?>)((DataObject)items.get(4)).get("value")).size());
	}
}
