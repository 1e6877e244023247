/*
 * Shows the fixed guide text TESTO_HELP in a read-only, word-wrapped text area inside a scroll
 * pane. The constructor builds the components once, and pack() then sizes the frame from the text
 * area's 60 columns and 25 rows plus the layout gaps.
 */
package beltenex;

import javax.swing.GroupLayout;

/**
 * Help window, opened by the help button of FormBeltenex. Closing it disposes only this window.
 */
public class Help extends javax.swing.JFrame {

	/**
	 * Package-visible so that FormBeltenexTest can compare the shown text with it character for
	 * character; the \n separators become the line breaks of the text area.
	 */
	static final String TESTO_HELP=
		"MODELLO DI COMUNICAZIONE POLIVALENTE - GUIDA\n\n"
		+"Home\n"
		+"Tipo Elaborazione (Beltenex o Black List - San Marino), Tipo Gestione (Aggregata o Dettagliata), "
		+"Tipo Fornitore (01 soggetto che invia la propria comunicazione, 10 intermediario), "
		+"Importi (Arrotondati o Troncati all'euro), il percorso del File di Input (.csv) "
		+"e il percorso del File di Output, senza estensione.\n\n"
		+"Interm.\\Tipo Comun.\n"
		+"Codice fiscale, numero C.A.F. e data dell'impegno alla trasmissione dell'intermediario (solo per il fornitore 10). "
		+"Tipo di comunicazione: Ordinaria, Sostitutiva o Annullamento; per le ultime due il protocollo della "
		+"comunicazione e il protocollo del documento della ricevuta telematica.\n\n"
		+"Soggetto Comun.\n"
		+"Dati del soggetto tenuto alla comunicazione, se diverso dal contribuente: codice fiscale, codice carica, "
		+"date di inizio e fine procedura, cognome, nome, sesso, data e comune di nascita, provincia, oppure la denominazione.\n\n"
		+"Elaborazioni\n"
		+"I file da creare. Le date si scrivono gg/mm/aaaa.\n\n"
		+"FILE DI INPUT\n"
		+"File csv separato da ';' con una riga di intestazione e una riga per fattura, di 7 colonne:\n"
		+"1. codice fiscale del contribuente\n"
		+"2. tipo: E fattura emessa, R fattura ricevuta\n"
		+"3. partita IVA o codice fiscale della controparte\n"
		+"4. data del documento (gg/mm/aaaa)\n"
		+"5. numero del documento\n"
		+"6. imponibile (es. 1234,56)\n"
		+"7. imposta\n\n"
		+"FILE CREATI DA ELABORA\n"
		+"<output>.txt: il file ministeriale (Crea File Ministeriale)\n"
		+"<output>_Tot_In.txt: i totali del file di input (Crea File Totali da Input)\n"
		+"<output>_Tot_Out.txt: i totali dei quadri creati (Crea File Totali da Output)\n"
		+"<output>_Quadri.csv: i quadri creati, da aprire con Excel (Excel Quadri Creati)\n"
		+"Con l'Annullamento viene creato solo il file ministeriale.";

	public Help() {
		initComponents();
	}

	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		txHelp = new javax.swing.JTextArea();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Help");

		txHelp.setEditable(false);
		// Columns and rows set the preferred size of the text area, which the scroll pane passes
		// on to pack() for the first size of the window.
		txHelp.setColumns(60);
		txHelp.setRows(25);
		// Lines wrap at word boundaries, so the long paragraphs need no breaks of their own and
		// the text never scrolls sideways.
		txHelp.setLineWrap(true);
		txHelp.setWrapStyleWord(true);
		txHelp.setText(TESTO_HELP);
		// Keeps the view at the start of the guide: after setText the caret can sit at the end of
		// the text, and the scroll pane follows the caret.
		txHelp.setCaretPosition(0);
		jScrollPane1.setViewportView(txHelp);

		// Both groups put the scroll pane between default container gaps, so it fills the frame
		// and grows with it.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jScrollPane1)
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jScrollPane1)
					.addContainerGap())
		);

		pack();
	}

	// Variables declaration
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea txHelp;
	// End of variables declaration
}
