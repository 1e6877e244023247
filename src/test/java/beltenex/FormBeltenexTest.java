/*
 * Drives a real FormBeltenex on the Swing event thread: private components are reached by
 * reflection under their field names, set() changes them, and elabora() clicks the button and
 * returns the text of the message dialog after closing it. The tests check the order of the form's
 * field checks, the files written with the chosen options, the help window, and that values
 * entered in one form come back in a new one. Each test gets a fresh form and folder, and every
 * window is disposed afterwards.
 */
package beltenex;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a real FormBeltenex: fields set, buttons pressed, the message dialog read and closed.
 */
public class FormBeltenexTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Deleted before and after each test so that no test starts from values saved by another;
	 * elaboraChecksFieldsInOrder also asserts that failed checks leave it absent.
	 */
	private final File settings = new File("C:\\Beltenex.txt");
	private FormBeltenex form;
	private String out;

	@Before
	@After
	public void deleteSettings() {
		settings.delete();
	}

	@Before
	public void createForm() throws Exception {
		// Swing components are built on the event thread; invokeAndWait returns once the form
		// exists.
		SwingUtilities.invokeAndWait(() -> form = new FormBeltenex());
		out = new File(dir.getRoot(), "Dati").getPath();
	}

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	private static Object get(FormBeltenex aForm, String aName) throws Exception {
		Field f = FormBeltenex.class.getDeclaredField(aName);
		f.setAccessible(true);
		return f.get(aForm);
	}

	/** Integer selects a combo item, Boolean sets a radio button, String types into a text field. */
	private void set(Object... aNamesAndValues) throws Exception {
		for (int i = 0; i < aNamesAndValues.length; i += 2) {
			Object c = get(form, (String) aNamesAndValues[i]);
			Object v = aNamesAndValues[i + 1];
			// Each change runs on the event thread and ends before the next pair is applied, so
			// all values are in place before elabora() clicks.
			SwingUtilities.invokeAndWait(() -> {
				if (v instanceof Integer) ((JComboBox<?>) c).setSelectedIndex((Integer) v);
				else if (v instanceof Boolean) ((AbstractButton) c).setSelected((Boolean) v);
				else ((JTextField) c).setText((String) v);
			});
		}
	}

	private String text(FormBeltenex aForm, String aName) throws Exception {
		return ((JTextField) get(aForm, aName)).getText();
	}

	/** Presses Elabora and returns the lines of the dialog it shows, after closing it. */
	private String elabora() throws Exception {
		AbstractButton b = (AbstractButton) get(form, "btElabora");
		// invokeLater, not invokeAndWait: the click shows a modal dialog that keeps the
		// event-thread call from returning until the dialog closes, and only this thread closes
		// it.
		SwingUtilities.invokeLater(b::doClick);
		// Polls up to 200 times at 50 ms, about ten seconds, for a showing JDialog.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The dialog's first component is its JOptionPane, whose message is an array
					// of lines joined here with \n.
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					String msg = String.join("\n", (String[]) p.getMessage());
					SwingUtilities.invokeAndWait(w::dispose);
					// An empty task returns only after the events queued before it, so the test
					// goes on once the rest of the click has run.
					SwingUtilities.invokeAndWait(() -> { });
					return msg;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nessun messaggio");
	}

	private File csv(String... aLines) throws Exception {
		File f = new File(dir.getRoot(), "dati.csv");
		List<String> lines = Arrays.asList(aLines);
		Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
		return f;
	}

	private String read(String aSuffix) throws Exception {
		return new String(Files.readAllBytes(new File(out + aSuffix).toPath()), StandardCharsets.ISO_8859_1);
	}

	private void aggregata(String aAmount) throws Exception {
		// One E invoice with the given imponibile and zero imposta; index 1 of flagTipoGest is
		// aggregata, as the C records in elaboraWritesTheFourFiles show.
		File in = csv("CF;Tipo;Controparte;Data;Numero;Imponibile;Imposta",
				"RSSMRA80A01H501U;E;01234567890;15/01/2024;1;" + aAmount + ";0");
		set("flagTipoGest", 1, "txPercorso", in.getPath(), "txFileOut", out);
	}

	@Test
	public void helpButtonOpensHelpWindow() throws Exception {
		AbstractButton b = (AbstractButton) get(form, "bHelp1");
		SwingUtilities.invokeAndWait(b::doClick);
		Help help = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof Help && w.isShowing()) help = (Help) w;
		}
		assertNotNull(help);
		Field f = Help.class.getDeclaredField("txHelp");
		f.setAccessible(true);
		String text = ((JTextArea) f.get(help)).getText();
		assertEquals(Help.TESTO_HELP, text);
		assertTrue(text.contains("Elaborazioni") && text.contains("_Quadri.csv"));
	}

	@Test
	public void elaboraWritesTheFourFiles() throws Exception {
		// Mixes decimal comma and point plus a blank line, which is skipped; the E totals are
		// 1000,40+234,16+100.00 = 1334,56 and 220,09+51,51+22.00 = 293,60.
		File in = csv("CF;Tipo;Controparte;Data;Numero;Imponibile;Imposta",
				"RSSMRA80A01H501U;E;01234567890;15/01/2024;1;1000,40;220,09",
				"RSSMRA80A01H501U;R;09876543210;20/01/2024;A12;500,50;110,11",
				"RSSMRA80A01H501U;E;01234567890;03/02/2024;2;234,16;51,51",
				"",
				"RSSMRA80A01H501U;E;09876543210;10/02/2024;3;100.00;22.00");
		set("flagTipoGest", 1, "flagImporti", 1, "txPercorso", in.getPath(), "txFileOut", out);
		assertEquals("Operazione Terminata.", elabora());

		assertEquals("Tipo;Documenti;Imponibile;Imposta\r\nE;3;1334,56;293,60\r\nR;1;500,50;110,11\r\n", read("_Tot_In.txt"));
		// Output totals are rounded per controparte first: 1234,56 gives 1235, plus 100 makes
		// 1335, and imposta 271,60 gives 272, plus 22 makes 294.
		assertEquals("Quadro;Tipo;Operazioni;Imponibile;Imposta\r\nFA;E;3;1335;294\r\nFA;R;1;501;110\r\n", read("_Tot_Out.txt"));
		assertTrue(read("_Quadri.csv").endsWith(";Imposta passive\r\n"
				+ "FA;1;01234567890;2;0;1235;272;0;0\r\nFA;2;09876543210;1;1;100;22;501;110\r\n"));
		// The -1 limit keeps the empty piece after the last CR LF, so five records give six
		// pieces, each record 1797 characters plus the closing A.
		String[] rec = read(".txt").split("\r\n", -1);
		assertEquals(6, rec.length);
		for (int i = 0; i < 5; i++) {
			assertEquals(1798, rec[i].length());
			assertEquals('A', rec[i].charAt(1797));
		}
		assertTrue(rec[0].startsWith("A              NSP0001RSSMRA80A01H501U"));
		assertEquals("B", rec[1].substring(0, 1));
		// Controparte 09876543210 has one operation each way, so columns 002 and 003 are 1 and 1,
		// then 100 and 22 for E and 501 and 110 for R.
		assertEquals("CRSSMRA80A01H501U00000002FA00100109876543210     FA0010020000000000000001"
				+ "FA0010030000000000000001FA0010040000000000000100FA0010050000000000000022"
				+ "FA0010060000000000000501FA0010070000000000000110 ", rec[3].substring(0, 194));
		assertEquals("Z              000000001000000002000000000 ", rec[4].substring(0, 43));
	}

	@Test
	public void elaboraChecksFieldsInOrder() throws Exception {
		assertEquals("Attenzione\nSelezionare un Tipo Gestione!", elabora());
		set("flagTipoGest", 1, "txPercorso", dir.getRoot() + "/manca.csv", "txFileOut", out);
		assertEquals("Attenzione\nIl File di Input è inesistente!", elabora());
		set("txPercorso", dir.newFile("dati.txt").getPath());
		assertEquals("Attenzione\nIl File di Input deve essere di tipo 'csv'!", elabora());
		set("txPercorso", csv("CF").getPath());
		assertEquals("Attenzione\nSelezionare il tipo di elaborazione per gli Importi!", elabora());
		set("flagImporti", 1, "txProtCom", "12a");
		assertEquals("Attenzione\nIl campo deve essere di tipo numerico!", elabora());
		set("txProtCom", "", "txProtDoc", "12", "txCodFiscInterm", "12345678901", "txCAFInterm", "123",
				"txDataImpegno", "01/01/2024", "txCodFiscSogg", "ABC", "txCodCarica", "1", "txDenominazSogg", "ACME");
		assertEquals("Attenzione!\nErrato numero di caratteri nel campo Codice Fiscale del Soggetto.", elabora());
		// By the time this error appears the form has emptied the intermediary code, the C.A.F.
		// number and the document protocol.
		assertEquals("", text(form, "txCodFiscInterm") + text(form, "txCAFInterm") + text(form, "txProtDoc"));
		set("txCodFiscSogg", "", "txFileOut", dir.getRoot() + "/manca/Dati");
		assertEquals("Attenzione\nIl Percorso del File di Output è Inesistente!", elabora());
		set("txFileOut", out, "rbFileOut", false, "rbFileTot_csv", false, "rbFileTot_txt", false);
		assertEquals("Attenzione\nSelezionare almeno un tipo di Creazione File!", elabora());
		// Failed checks write neither settings nor output: the folder holds only dati.txt and
		// dati.csv.
		assertFalse(settings.exists());
		assertEquals(2, dir.getRoot().list().length);
	}

	@Test
	public void settingsComeBackInANewForm() throws Exception {
		aggregata("1");
		set("flagTipoElab", 1, "flagTipoForn", 1, "flagImporti", 2, "txCodFiscInterm", "BNCGNN70B02F205X",
				"txCAFInterm", "12345", "txDataImpegno", "10/03/2024", "flagTipoCom", 1, "txProtCom", "12345678901234567",
				"txProtDoc", "123456", "txCodFiscSogg", "VRDLGU60C03L219Y", "txCodCarica", "1", "txDataIniProc", "01/01/2024",
				"txDataFineProc", "31/12/2024", "txCognSogg", "VERDI", "txNomeSogg", "LUIGI", "flagSessoSogg", 1,
				"txDataNascSogg", "03/03/1960", "txComuneSogg", "TORINO", "txProvSogg", "TO");
		assertEquals("Operazione Terminata.", elabora());
		FormBeltenex[] again = new FormBeltenex[1];
		SwingUtilities.invokeAndWait(() -> again[0] = new FormBeltenex());
		for (String name : new String[] {"flagTipoElab", "flagTipoGest", "flagTipoForn", "flagImporti", "txPercorso",
				"txFileOut", "txCodFiscInterm", "txCAFInterm", "txDataImpegno", "flagTipoCom", "txProtCom", "txProtDoc",
				"txCodFiscSogg", "txCodCarica", "txDataIniProc", "txDataFineProc", "txCognSogg", "txNomeSogg",
				"flagSessoSogg", "txDataNascSogg", "txComuneSogg", "txProvSogg", "txDenominazSogg"}) {
			Object c = get(form, name);
			if (c instanceof JComboBox) {
				assertEquals(name, ((JComboBox<?>) c).getSelectedIndex(), ((JComboBox<?>) get(again[0], name)).getSelectedIndex());
			}
			else {
				assertEquals(name, ((JTextField) c).getText(), text(again[0], name));
			}
		}
		// Also checked by value, since two equal texts could both be empty.
		assertEquals("VERDI", text(again[0], "txCognSogg"));
	}

	@Test
	public void arrotondatiAfterTroncatiRounds() throws Exception {
		// 100,60 is truncated to 100 with Importi index 2 and rounded to 101 with index 1, in
		// column 004, the imponibile of the attive.
		aggregata("100,60");
		set("flagImporti", 2);
		assertEquals("Operazione Terminata.", elabora());
		assertTrue(read(".txt").contains("FA0010040000000000000100"));
		set("flagImporti", 1);
		assertEquals("Operazione Terminata.", elabora());
		assertTrue(read(".txt").contains("FA0010040000000000000101"));
	}

	@Test
	public void annullamentoWritesOnlyTheMinisterialFile() throws Exception {
		aggregata("1");
		set("flagImporti", 1, "flagTipoCom", 2, "txProtCom", "123", "txProtDoc", "45", "rbQuadri", true);
		assertEquals("Operazione Terminata.", elabora());
		assertTrue(new File(out + ".txt").exists());
		assertFalse(new File(out + "_Quadri.csv").exists());
		assertFalse(new File(out + "_Tot_In.txt").exists());
	}
}
