package beltenex;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the input CSV of invoices and writes the ministerial fixed-record file, the totals from
 * input and from output and the CSV of the quadri created. Every file is built in memory after
 * the whole CSV is read, so an error in the input writes nothing.
 */
public class BeltenexBUS {

	private static final int LUNG_RECORD=1797;//caratteri dei campi prima di 'A' CR LF

	/**
	 * Returns "" on success, otherwise the error message for the user.
	 */
	public String elabora(String aTipoElab, String aDataImpegno, String aTipoGest, String aPercorso, String aNomeDirectory,
			String aTipoCom, String aProtCom, String aProtDoc, String aTipoForn, String aCodFiscInterm, String aCafInterm,
			String aCodFiscSogg, String aCodCarica, String aDataIniProc, String aDataFineProc, String aCognSogg,
			String aNomeSogg, String aSesso, String aDataNascSogg, String aComuneSogg, String aProvSogg,
			String aDenominazSogg, String aFileOut,
			boolean aIsCreaFileOut, boolean aIsCreaTot_csv, boolean aIsCreaTot_txt, boolean aIsQuadro, boolean aIsArrotonda) {
		//lettura di tutte le righe del file di input: {contribuente, tipo, controparte, data, numero, imponibile, imposta}
		List<String[]> aOperazioni=new ArrayList<String[]>();
		SimpleDateFormat aFormatoData=new SimpleDateFormat("dd/MM/yyyy");
		aFormatoData.setLenient(false);
		int aNumRiga=0;
		try {
			BufferedReader aText=new BufferedReader(new FileReader(aPercorso));
			try {
				String aLinea;
				while ((aLinea=aText.readLine())!=null) {
					aNumRiga++;
					//la prima riga contiene le intestazioni
					if (aNumRiga==1 || aLinea.trim().equals("")) {
						continue;
					}
					String[] aColonne=aLinea.split(";", -1);
					for (int i=0; i<aColonne.length; i++) {
						aColonne[i]=aColonne[i].trim();
					}
					if (!isRigaValida(aColonne, aFormatoData)) {
						return "Riga "+aNumRiga+" del File di Input errata!";
					}
					aOperazioni.add(aColonne);
				}
			}
			finally {
				aText.close();
			}
		}
		catch (IOException e) {
			return "Errore nella lettura del File di Input: "+e.getMessage();
		}
		if (aOperazioni.isEmpty()) {
			return "Il File di Input non contiene operazioni!";
		}
		String aContribuente=aOperazioni.get(0)[0];
		String aAnno=aOperazioni.get(0)[3].substring(6);
		boolean aIsBlackList=aTipoElab.startsWith("Black");
		boolean aIsAggregata=aTipoGest.equals("Aggregata");

		//righi dei quadri: {quadro, tipo, colonna 001, colonna 002, ...}
		List<String[]> aRighi=new ArrayList<String[]>();
		if (!aTipoCom.startsWith("Ann")) {
			if (aIsAggregata) {
				//per controparte: operazioni attive, passive, imponibile e imposta attive, passive
				Map<String, BigDecimal[]> aControparti=new LinkedHashMap<String, BigDecimal[]>();
				for (String[] aOp : aOperazioni) {
					BigDecimal[] aTot=aControparti.get(aOp[2]);
					if (aTot==null) {
						aTot=new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
						aControparti.put(aOp[2], aTot);
					}
					int aPos=aOp[1].equals("E") ? 0 : 1;
					aTot[aPos]=aTot[aPos].add(BigDecimal.ONE);
					aTot[2+aPos*2]=aTot[2+aPos*2].add(importo(aOp[5]));
					aTot[3+aPos*2]=aTot[3+aPos*2].add(importo(aOp[6]));
				}
				for (Map.Entry<String, BigDecimal[]> aCp : aControparti.entrySet()) {
					BigDecimal[] aTot=aCp.getValue();
					aRighi.add(new String[] {aIsBlackList ? "BL" : "FA", "", aCp.getKey(), aTot[0].toPlainString(), aTot[1].toPlainString(),
							euro(aTot[2], aIsArrotonda), euro(aTot[3], aIsArrotonda), euro(aTot[4], aIsArrotonda), euro(aTot[5], aIsArrotonda)});
				}
			}
			else {
				for (String[] aOp : aOperazioni) {
					String aQuadro=aIsBlackList ? "SE" : "F"+aOp[1];
					aRighi.add(new String[] {aQuadro, aOp[1], aOp[2], aOp[3].replace("/", ""), aOp[4],
							euro(importo(aOp[5]), aIsArrotonda), euro(importo(aOp[6]), aIsArrotonda)});
				}
			}
		}

		//file da scrivere: nome, contenuto
		Map<String, String> aFiles=new LinkedHashMap<String, String>();
		if (aIsCreaFileOut) {
			StringBuilder aOut=new StringBuilder();
			StringBuilder aRec=record('A');
			campo(aRec, 16, 5, "NSP00");
			campo(aRec, 21, 2, aTipoForn);
			campoAN(aRec, 23, 16, aTipoForn.equals("10") ? aCodFiscInterm : aContribuente);
			aOut.append(aRec).append("A\r\n");

			aRec=record('B');
			campoAN(aRec, 2, 16, aContribuente);
			campoN(aRec, 18, 8, "1");
			campo(aRec, 26, 1, aTipoCom.equals("Ordinaria") ? "1" : "0");
			campo(aRec, 27, 1, aTipoCom.startsWith("Sost") ? "1" : "0");
			campo(aRec, 28, 1, aTipoCom.startsWith("Ann") ? "1" : "0");
			campoN(aRec, 29, 17, aProtCom);
			campoN(aRec, 46, 6, aProtDoc);
			campo(aRec, 52, 1, aIsAggregata ? "1" : "0");
			campo(aRec, 53, 1, aIsAggregata ? "0" : "1");
			campoN(aRec, 54, 4, aAnno);
			campoAN(aRec, 58, 16, aCodFiscSogg);
			campoN(aRec, 74, 2, aCodCarica);
			campoN(aRec, 76, 8, aDataIniProc.replace("/", ""));
			campoN(aRec, 84, 8, aDataFineProc.replace("/", ""));
			campoAN(aRec, 92, 24, aCognSogg);
			campoAN(aRec, 116, 20, aNomeSogg);
			campoAN(aRec, 136, 1, aSesso);
			campoN(aRec, 137, 8, aDataNascSogg.replace("/", ""));
			campoAN(aRec, 145, 40, aComuneSogg);
			campoAN(aRec, 185, 2, aProvSogg);
			campoAN(aRec, 187, 60, aDenominazSogg);
			campoAN(aRec, 247, 16, aCodFiscInterm);
			campoN(aRec, 263, 5, aCafInterm);
			campoN(aRec, 268, 8, aDataImpegno.replace("/", ""));
			aOut.append(aRec).append("A\r\n");

			//un record C (aggregata) o D (dettagliata) per rigo, un modulo per rigo
			for (int r=0; r<aRighi.size(); r++) {
				String[] aRigo=aRighi.get(r);
				aRec=record(aIsAggregata ? 'C' : 'D');
				campoAN(aRec, 2, 16, aContribuente);
				campoN(aRec, 18, 8, ""+(r+1));
				for (int c=2; c<aRigo.length; c++) {
					int aPos=26+(c-2)*24;
					String aColonna=String.format("%03d", c-1);
					campo(aRec, aPos, 8, aRigo[0]+"001"+aColonna);
					//numerici: i contatori e gli importi
					if (aIsAggregata ? c>2 : c>4) {
						campoN(aRec, aPos+8, 16, aRigo[c]);
					}
					else {
						campoAN(aRec, aPos+8, 16, aRigo[c]);
					}
				}
				aOut.append(aRec).append("A\r\n");
			}

			aRec=record('Z');
			campoN(aRec, 16, 9, "1");
			campoN(aRec, 25, 9, aIsAggregata ? ""+aRighi.size() : "0");
			campoN(aRec, 34, 9, aIsAggregata ? "0" : ""+aRighi.size());
			aOut.append(aRec).append("A\r\n");
			aFiles.put(aFileOut+".txt", aOut.toString());
		}
		if (aIsCreaTot_csv) {
			//totali del file di input: documenti, imponibile, imposta per E ed R, senza arrotondamenti
			StringBuilder aOut=new StringBuilder("Tipo;Documenti;Imponibile;Imposta\r\n");
			for (String aTipo : new String[] {"E", "R"}) {
				int aDocumenti=0;
				BigDecimal aImponibile=BigDecimal.ZERO;
				BigDecimal aImposta=BigDecimal.ZERO;
				for (String[] aOp : aOperazioni) {
					if (aOp[1].equals(aTipo)) {
						aDocumenti++;
						aImponibile=aImponibile.add(importo(aOp[5]));
						aImposta=aImposta.add(importo(aOp[6]));
					}
				}
				aOut.append(aTipo+";"+aDocumenti+";"+decimale(aImponibile)+";"+decimale(aImposta)+"\r\n");
			}
			aFiles.put(aFileOut+"_Tot_In.txt", aOut.toString());
		}
		if (aIsCreaTot_txt) {
			//totali dei righi scritti per quadro e tipo: operazioni, imponibile, imposta
			Map<String, long[]> aTotali=new LinkedHashMap<String, long[]>();
			for (String[] aRigo : aRighi) {
				if (aIsAggregata) {
					totale(aTotali, aRigo[0]+";E", aRigo[3], aRigo[5], aRigo[6]);
					totale(aTotali, aRigo[0]+";R", aRigo[4], aRigo[7], aRigo[8]);
				}
				else {
					totale(aTotali, aRigo[0]+";"+aRigo[1], "1", aRigo[5], aRigo[6]);
				}
			}
			StringBuilder aOut=new StringBuilder("Quadro;Tipo;Operazioni;Imponibile;Imposta\r\n");
			for (Map.Entry<String, long[]> aTot : aTotali.entrySet()) {
				aOut.append(aTot.getKey()+";"+aTot.getValue()[0]+";"+aTot.getValue()[1]+";"+aTot.getValue()[2]+"\r\n");
			}
			aFiles.put(aFileOut+"_Tot_Out.txt", aOut.toString());
		}
		if (aIsQuadro) {
			StringBuilder aOut=new StringBuilder(aIsAggregata
					? "Quadro;Modulo;Controparte;Operazioni attive;Operazioni passive;Imponibile attive;Imposta attive;Imponibile passive;Imposta passive\r\n"
					: "Quadro;Modulo;Controparte;Data;Numero;Imponibile;Imposta\r\n");
			for (int r=0; r<aRighi.size(); r++) {
				String[] aRigo=aRighi.get(r);
				aOut.append(aRigo[0]+";"+(r+1));
				for (int c=2; c<aRigo.length; c++) {
					aOut.append(";"+aRigo[c]);
				}
				aOut.append("\r\n");
			}
			aFiles.put(aFileOut+"_Quadri.csv", aOut.toString());
		}

		//scrittura dei file
		try {
			for (Map.Entry<String, String> aFile : aFiles.entrySet()) {
				Writer aWriter=new OutputStreamWriter(new FileOutputStream(aFile.getKey()), "ISO-8859-1");
				try {
					aWriter.write(aFile.getValue());
				}
				finally {
					aWriter.close();
				}
			}
		}
		catch (IOException e) {
			return "Errore nella scrittura del File di Output: "+e.getMessage();
		}
		return "";
	}

	/**
	 * A data line has at least 7 columns, tipo E or R, a dd/MM/yyyy date and two amounts.
	 */
	private boolean isRigaValida(String[] aColonne, SimpleDateFormat aFormatoData) {
		try {
			if (aColonne.length<7 || (!aColonne[1].equals("E") && !aColonne[1].equals("R")) || !aColonne[3].matches("\\d{2}/\\d{2}/\\d{4}")) {
				return false;
			}
			aFormatoData.parse(aColonne[3]);
			importo(aColonne[5]);
			importo(aColonne[6]);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads an amount with a decimal comma or point. Throws NumberFormatException when it is not
	 * a number.
	 */
	private BigDecimal importo(String aValore) {
		return new BigDecimal(aValore.replace(',', '.'));
	}

	/**
	 * Whole euros: rounded half up, or truncated when aIsArrotonda is false.
	 */
	private String euro(BigDecimal aValore, boolean aIsArrotonda) {
		return aValore.setScale(0, aIsArrotonda ? RoundingMode.HALF_UP : RoundingMode.DOWN).toPlainString();
	}

	/**
	 * Two decimals with a decimal comma.
	 */
	private String decimale(BigDecimal aValore) {
		return aValore.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}

	/**
	 * Adds a rigo's operations and amounts to the totals of aChiave; a tipo with no operations is
	 * left out.
	 */
	private void totale(Map<String, long[]> aTotali, String aChiave, String aOperazioni, String aImponibile, String aImposta) {
		if (Long.parseLong(aOperazioni)==0) {
			return;
		}
		long[] aTot=aTotali.get(aChiave);
		if (aTot==null) {
			aTot=new long[3];
			aTotali.put(aChiave, aTot);
		}
		aTot[0]+=Long.parseLong(aOperazioni);
		aTot[1]+=Long.parseLong(aImponibile);
		aTot[2]+=Long.parseLong(aImposta);
	}

	/**
	 * A record of spaces with its type at position 1.
	 */
	private StringBuilder record(char aTipo) {
		StringBuilder aRec=new StringBuilder();
		for (int i=0; i<LUNG_RECORD; i++) {
			aRec.append(' ');
		}
		aRec.setCharAt(0, aTipo);
		return aRec;
	}

	/**
	 * Writes aValore from position aPos (counting from 1), cut or space-padded to aLung.
	 */
	private void campo(StringBuilder aRec, int aPos, int aLung, String aValore) {
		StringBuilder aCampo=new StringBuilder(aValore);
		while (aCampo.length()<aLung) {
			aCampo.append(' ');
		}
		aRec.replace(aPos-1, aPos-1+aLung, aCampo.substring(0, aLung));
	}

	/**
	 * Text field: upper case, left-aligned, space-padded.
	 */
	private void campoAN(StringBuilder aRec, int aPos, int aLung, String aValore) {
		campo(aRec, aPos, aLung, aValore.toUpperCase());
	}

	/**
	 * Numeric field: right-aligned, zero-padded, all zeros when empty.
	 */
	private void campoN(StringBuilder aRec, int aPos, int aLung, String aValore) {
		StringBuilder aCampo=new StringBuilder(aValore);
		while (aCampo.length()<aLung) {
			aCampo.insert(0, '0');
		}
		campo(aRec, aPos, aLung, aCampo.substring(aCampo.length()-aLung));
	}
}
