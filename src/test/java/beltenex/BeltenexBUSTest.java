/*
 * Runs BeltenexBUS.elabora on small CSV files in a temporary folder and checks the returned
 * message and the written files: the quadri CSV, the output totals and fixed positions of the
 * ministerial records. run() writes the lines, asks for all four files and fills the arguments the
 * tests do not vary; read() loads a written file by its suffix in ISO-8859-1, the charset elabora
 * writes.
 */
package beltenex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of BeltenexBUS.elabora, called as the form calls it.
 */
public class BeltenexBUSTest {
	/**
	 * A new empty folder for each test, so counts of its entries see only files from that test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String HEAD = "CF;Tipo;Controparte;Data;Numero;Imponibile;Imposta";
	/**
	 * 10,30 and 2,25 round half up to 10 and 2; R1's 5,50 and 1,21 give 6 and 1, and its number a7
	 * shows that text columns are upper-cased only in the ministerial file.
	 */
	private static final String E1 = "RSSMRA80A01H501U;E;01234567890;15/01/2023;1;10,30;2,25";
	private static final String R1 = "RSSMRA80A01H501U;R;09876543210;20/01/2023;a7;5,50;1,21";

	private String out() {
		return new File(dir.getRoot(), "Dati").getPath();
	}

	private String run(String aTipoElab, String aTipoGest, String aTipoCom, boolean aIsArrotonda, String... aLines) throws Exception {
		File in = new File(dir.getRoot(), "dati.csv");
		Files.write(in.toPath(), Arrays.asList(aLines), StandardCharsets.ISO_8859_1);
		return new BeltenexBUS().elabora(aTipoElab, "00000000", aTipoGest, in.getPath(), "", aTipoCom, "", "", "01", "", "",
				"", "", "", "", "", "", "", "", "", "", "", out(), true, true, true, true, aIsArrotonda);
	}

	private String read(String aSuffix) throws Exception {
		return new String(Files.readAllBytes(new File(out() + aSuffix).toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void dettagliataWritesOneRigoPerLine() throws Exception {
		assertEquals("", run("Beltenex", "Dettagliata", "Ordinaria", true, HEAD, E1, R1));
		assertEquals("Quadro;Modulo;Controparte;Data;Numero;Imponibile;Imposta\r\n"
				+ "FE;1;01234567890;15012023;1;10;2\r\nFR;2;09876543210;20012023;a7;6;1\r\n", read("_Quadri.csv"));
		assertEquals("Quadro;Tipo;Operazioni;Imponibile;Imposta\r\nFE;E;1;10;2\r\nFR;R;1;6;1\r\n", read("_Tot_Out.txt"));
		String[] rec = read(".txt").split("\r\n");
		// The second D record, modulo 2: each column takes 24 characters, an 8-character code of
		// quadro, 001 and column number, then 16 characters, left-aligned text for controparte,
		// date and number and zero-padded amounts; 146 is 1+16+8+5*24 plus one trailing space.
		assertEquals("DRSSMRA80A01H501U00000002FR00100109876543210     FR00100220012023        "
				+ "FR001003A7              FR0010040000000000000006FR0010050000000000000001 ", rec[3].substring(0, 146));
		assertEquals("Z              000000001000000000000000002", rec[4].substring(0, 42));
		// Index 52 is position 53, the dettagliata flag.
		assertEquals('1', rec[1].charAt(52));
	}

	@Test
	public void blackListUsesBlAndSe() throws Exception {
		assertEquals("", run("Black List - San Marino", "Aggregata", "Ordinaria", true, HEAD, E1, R1));
		assertTrue(read("_Tot_Out.txt").endsWith("\r\nBL;E;1;10;2\r\nBL;R;1;6;1\r\n"));
		assertEquals("", run("Black List - San Marino", "Dettagliata", "Ordinaria", true, HEAD, E1, R1));
		assertTrue(read("_Quadri.csv").endsWith("\r\nSE;1;01234567890;15012023;1;10;2\r\nSE;2;09876543210;20012023;a7;6;1\r\n"));
	}

	@Test
	public void aggregataSumsThenRoundsOrTruncates() throws Exception {
		run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1, E1);
		// Two E1 lines for one controparte are summed to 20,60 and 4,50 before rounding, giving 21
		// and 5; rounding each line first would give 20 and 4, which is what truncation returns on
		// the next run.
		assertTrue(read("_Quadri.csv").endsWith("\r\nFA;1;01234567890;2;0;21;5;0;0\r\n"));
		run("Beltenex", "Aggregata", "Ordinaria", false, HEAD, E1, E1);
		assertTrue(read("_Quadri.csv").endsWith("\r\nFA;1;01234567890;2;0;20;4;0;0\r\n"));
	}

	@Test
	public void annullamentoHasNoRighi() throws Exception {
		assertEquals("", run("Beltenex", "Aggregata", "Annullamento", true, HEAD, E1, R1));
		String[] rec = read(".txt").split("\r\n");
		// Only A, B and Z: split drops the empty piece after the last CR LF, and with no righi
		// there are no C records.
		assertEquals(3, rec.length);
		assertEquals("001", rec[1].substring(25, 28));
		assertEquals("Z              000000001000000000000000000", rec[2].substring(0, 42));
		assertEquals("Quadro;Tipo;Operazioni;Imponibile;Imposta\r\n", read("_Tot_Out.txt"));
	}

	@Test
	public void supplierAndSubjectFieldsInAAndB() throws Exception {
		File in = new File(dir.getRoot(), "dati.csv");
		Files.write(in.toPath(), Arrays.asList(HEAD, R1, E1), StandardCharsets.ISO_8859_1);
		assertEquals("", new BeltenexBUS().elabora("Beltenex", "10/03/2024", "Aggregata", in.getPath(), "", "Sostitutiva",
				"123", "45", "10", "bncgnn70b02f205x", "678", "VRDLGU60C03L219Y", "1", "01/01/2024", "31/12/2024", "Verdi",
				"Luigi", "M", "03/03/1960", "Torino", "TO", "", out(), true, false, false, false, true));
		String[] rec = read(".txt").split("\r\n");
		assertEquals("A              NSP0010BNCGNN70B02F205X ", rec[0].substring(0, 39));
		// Sostitutiva gives flags 010, the protocols are zero-padded to 17 and 6 digits, and the
		// year 2023 comes from the first data line's date, not from the procedure dates.
		assertEquals("BRSSMRA80A01H501U0000000101000000000000000123000045102023VRDLGU60C03L219Y01"
				+ "0101202431122024VERDI                   LUIGI               M03031960TORINO", rec[1].substring(0, 150));
		assertEquals("TO" + String.format("%60s", "") + "BNCGNN70B02F205X0067810032024 ", rec[1].substring(184, 276));
		assertEquals(2, dir.getRoot().list().length);
	}

	@Test
	public void errorsAreReturnedAndNothingIsWritten() throws Exception {
		String bad = "Riga 3 del File di Input errata!";
		// Row 3 counts the header: a line with six columns, a tipo other than E or R, a day that
		// fits the pattern but not the calendar, and an amount with a letter in it all fail.
		assertEquals(bad, run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1, "X;E;1;15/01/2023;1;10"));
		assertEquals(bad, run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1, E1.replace(";E;", ";X;")));
		assertEquals(bad, run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1, E1.replace("15/01/2023", "32/01/2023")));
		assertEquals(bad, run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1, E1.replace("10,30", "1O,30")));
		assertEquals("Il File di Input non contiene operazioni!", run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, ""));
		// Only the input remains, so the failing runs wrote nothing.
		assertEquals(1, dir.getRoot().list().length);
		assertTrue(new BeltenexBUS().elabora("Beltenex", "", "Aggregata", dir.getRoot() + "/manca.csv", "", "Ordinaria", "",
				"", "01", "", "", "", "", "", "", "", "", "", "", "", "", "", out(), true, true, true, true, true)
				.startsWith("Errore nella lettura del File di Input: "));
		// A folder named like the ministerial file makes opening that file for writing fail.
		dir.newFolder("Dati.txt");
		assertTrue(run("Beltenex", "Aggregata", "Ordinaria", true, HEAD, E1)
				.startsWith("Errore nella scrittura del File di Output: "));
	}
}
