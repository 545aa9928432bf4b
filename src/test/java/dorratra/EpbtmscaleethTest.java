/*
 * Tests Epbtmscaleeth against a fresh in-memory H2 database for each test. Rows go into the scale,
 * category, item and weighing-line tables, and updatePlu runs on the scales and lines read back
 * through LocalPersistence. The assertions check the returned TaskStatus/XmlContext map and the
 * files written: TransScale.ini and ScaleAddress.ini under RUN_PATH, and the GBK-encoded,
 * CRLF-separated m1.txt and ET_text.txt under INPUT.
 */
package dorratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.epb.persistence.LocalPersistence;
import com.epb.pst.entity.Weighingline;
import com.epb.pst.entity.Weighingscalemas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.Test;

/** Runs in target/test-run, with the stand-in transfer library on jna.library.path. */
class EpbtmscaleethTest {

	/**
	 * createRunPath makes this directory once before all tests so the two ini files can be written
	 * there.
	 */
	static final String RUN_PATH = "D:\\EPBrowser\\Tools\\jre6\\bin";
	static final Path INPUT = Path.of("Temp", "Data", "EthInput");

	Connection db;

	@BeforeAll
	static void createRunPath() {
		new File(RUN_PATH).mkdirs();
	}

	@BeforeEach
	void openDatabase(TestInfo test) throws Exception {
		// Naming the database after the test method gives each test an empty schema.
		// DB_CLOSE_DELAY=-1 keeps it alive across the connections LocalPersistence opens and
		// closes for each query, and URL_PROPERTY points those queries at this database.
		String url = "jdbc:h2:mem:" + test.getTestMethod().get().getName()
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		System.setProperty(LocalPersistence.URL_PROPERTY, url);
		db = DriverManager.getConnection(url);
	}

	/**
	 * The values must cover every column in declared order, with one placeholder each: three
	 * values give VALUES (?, ?, ?). With no values, repeat gets -1 and throws.
	 */
	void insert(String table, Object... values) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(
				"INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")")) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	Map<String, String> updatePlu() {
		List scales = LocalPersistence.getResultList(Weighingscalemas.class, "SELECT * FROM WEIGHINGSCALEMAS");
		List lines = LocalPersistence.getResultList(Weighingline.class, "SELECT * FROM WEIGHINGLINE");
		return Epbtmscaleeth.updatePlu(scales, lines);
	}

	List<String> lines(Path file, Charset charset) throws Exception {
		// The -1 limit keeps the empty string after the final CRLF, so each expected list ends
		// with "".
		return List.of(new String(Files.readAllBytes(file), charset).split("\r\n", -1));
	}

	@Test
	void mainSendsTheExampleShopToTheScales() throws Exception {
		// System.out is swapped to capture the status that main prints, and it is restored in
		// finally even if main throws.
		RunScript.execute(db, new FileReader(System.getProperty("basedir") + "/example.sql", StandardCharsets.UTF_8));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Epbtmscaleeth.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("TaskStatus=Complete"), printed.toString());
		assertTrue(printed.toString().contains("XmlContext=Complete"), printed.toString());
		// a header and the four lines whose item exists, then the final CRLF
		assertEquals(6, lines(INPUT.resolve("m1.txt"), Charset.forName("GBK")).size());
	}

	@Test
	void writesTheScaleFiles() throws Exception {
		insert("WEIGHINGSCALEMAS", "S1", "127.0.0.1", 4001);
		insert("WEIGHINGSCALEMAS", "S2", "127.0.0.2", 4002);
		// C2 lacks the first text, C3 has an empty second text, and C4 has the literal "null" and
		// a null. ET_text.txt drops the matching part for each, leaving C4 with only the prefix.
		insert("STKCAT7", "C1", "冷藏", "猪肉");
		insert("STKCAT7", "C2", null, "苹果");
		insert("STKCAT7", "C3", "阴凉处", "");
		insert("STKCAT7", "C4", "null", null);
		insert("STKMAS", "PORK", "Y", 3, "C1");
		insert("WEIGHINGLINE", "7", "PORK", "kg", "1001", 12.5, "猪肉");

		assertEquals(Map.of("TaskStatus", "Complete", "XmlContext", "Complete"), updatePlu());

		String input = new File(INPUT.toString()).getAbsolutePath() + File.separator;
		assertEquals(List.of("S1:" + input + "ET_text.txt", "S1:" + input + "m1.txt",
				"S2:" + input + "ET_text.txt", "S2:" + input + "m1.txt"),
				Files.readAllLines(Path.of(RUN_PATH + "/TransScale.ini")));
		assertEquals(List.of("[CONFIG]", "THREADNUM=2", "MEDIA=1", "", "[S1]", "NAME=S1", "IP=127.0.0.1", "PORT=4001",
				"[S2]", "NAME=S2", "IP=127.0.0.2", "PORT=4002"),
				Files.readAllLines(Path.of(RUN_PATH + "/ScaleAddress.ini")));
		// The row carries line ref 7, PLU 1001, price 12.5, category C1, label 1 and warranty 3,
		// with the name last and a trailing comma.
		assertEquals(List.of("[MT_STAND_FIRE,PLU,Write,0,0,0,0]", "7,1001,0,12.5,0,C1,1,3,0,0,0,0,0,猪肉,", ""),
				lines(INPUT.resolve("m1.txt"), Charset.forName("GBK")));
		assertEquals(List.of("[MT_STAND_FIRE,Extra Text,Write,0,0,0,0]",
				"C1,<p font=21>配料:猪肉<br>储存条件及食用方法:冷藏",
				"C2,<p font=21>配料:苹果",
				"C3,<p font=21>储存条件及食用方法:阴凉处",
				"C4,<p font=21>", ""),
				lines(INPUT.resolve("ET_text.txt"), Charset.forName("GBK")));
	}

	@Test
	void choosesTheLabelFromWeighingWarrantyAndCategory() throws Exception {
		insert("WEIGHINGSCALEMAS", "S1", "127.0.0.1", 4001);
		insert("STKCAT7", "TEXT", "冷藏", null);
		insert("STKCAT7", "EMPTY", null, null);
		// the label expected, then the weighing flag, unit, warranty and category
		Object[][] items = {
				{ "1", "Y", "KG", 3, "TEXT" }, { "2", "A", "PCS", 3, "TEXT" },
				{ "3", "Y", "KG", 0, "TEXT" }, { "4", "A", "PCS", null, "TEXT" },
				{ "5", "Y", "PCS", 3, null }, { "6", "A", "PCS", 3, "EMPTY" },
				{ "7", "N", "KG", 0, "" }, { "8", "A", "PCS", 0, "EMPTY" }, { "8", "Y", "KG", -1, "TEXT" } };
		// Item i gets line ref i, so row i+1 of m1.txt (after the header) belongs to items[i], and
		// its field 6 is the label: Y/KG/3/TEXT gives 1, A/PCS/3/TEXT gives 2, and a warranty of 0
		// gives 3.
		for (int i = 0; i < items.length; i++) {
			Object[] item = items[i];
			insert("STKMAS", "I" + i, item[1], item[3], item[4]);
			insert("WEIGHINGLINE", "" + i, "I" + i, item[2], "P" + i, 1, "N" + i);
		}

		assertEquals("Complete", updatePlu().get("TaskStatus"));

		List<String> m1 = lines(INPUT.resolve("m1.txt"), Charset.forName("GBK"));
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i][0], m1.get(i + 1).split(",")[6], "line " + i);
		}
	}

	@Test
	void givesTheTextLabelsWhenNoCategoryIsEmpty() throws Exception {
		insert("WEIGHINGSCALEMAS", "S1", "127.0.0.1", 4001);
		// The only category has a null last column, yet the weighed item still gets label 1.
		insert("STKCAT7", "C1", "冷藏", null);
		insert("STKMAS", "PORK", "Y", 3, "C1");
		insert("WEIGHINGLINE", "7", "PORK", "KG", "1001", 12.5, "猪肉");

		assertEquals("Complete", updatePlu().get("TaskStatus"));

		assertEquals("1", lines(INPUT.resolve("m1.txt"), Charset.forName("GBK")).get(1).split(",")[6]);
	}

	@Test
	void reportsAnInvalidScaleAddress() throws Exception {
		insert("WEIGHINGSCALEMAS", "S1", "300.1.1.1", 4001);
		insert("STKCAT7", "C1", "冷藏", null);

		assertEquals(Map.of("TaskStatus", "9998", "XmlContext", "Invalid IP address"), updatePlu());
	}

	@Test
	void failsWhenNoCategoryTextIsWritten() throws Exception {
		// With no STKCAT7 rows, ET_text.txt is never created. XmlContext names the failing scale
		// as its device id, then =, then a path ending in that file.
		insert("WEIGHINGSCALEMAS", "S1", "127.0.0.1", 4001);

		Map<String, String> result = updatePlu();

		assertFalse(Files.exists(INPUT.resolve("ET_text.txt")));
		assertEquals("Fail", result.get("TaskStatus"));
		assertTrue(result.get("XmlContext").matches("S1=.*ET_text\\.txt"), result.get("XmlContext"));
	}
}
