/*
 * Parses a forecast XML stream into 44 strings: eleven kinds of value, named after the child tags
 * they come from, each kept for four slots (tendenza, giorno1, giorno2 and giorno3). getXmlData
 * drives a pull parser down the tree. readData walks the previsione root, and readPrevisione takes
 * each previsioni element's first attribute as the slot. It then hands every known child tag to a
 * reader that stores its text in the field for that kind and slot, while skip throws away unknown
 * subtrees. The getters look values up by the same slot names; fields start null and only parsing
 * writes them, so getters are meant for after getXmlData.
 */
package com.gardanor.meteobellaria;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ForecastData {

	// Valore prettamente dei dati nel formato stringa
	String data_tendenza,data_giorno1,data_giorno2,data_giorno3;
	/**
	 * Each row holds one kind of value across the four slots, and the suffix names the previsioni
	 * id the value was read under.
	 */
	String testo_mattina_tendenza, testo_mattina_giorno1, testo_mattina_giorno2, testo_mattina_giorno3;
	String testo_pomeriggio_tendenza, testo_pomeriggio_giorno1, testo_pomeriggio_giorno2, testo_pomeriggio_giorno3;
	String testo_sera_tendenza, testo_sera_giorno1, testo_sera_giorno2, testo_sera_giorno3;
	String testo_mare_tendenza, testo_mare_giorno1, testo_mare_giorno2, testo_mare_giorno3;
	String testo_vento_tendenza, testo_vento_giorno1, testo_vento_giorno2, testo_vento_giorno3;
	String t_min_tendenza, t_min_giorno1, t_min_giorno2, t_min_giorno3;
	String t_max_tendenza, t_max_giorno1, t_max_giorno2, t_max_giorno3;
	String tend_min_tendenza, tend_min_giorno1, tend_min_giorno2, tend_min_giorno3;
	String tend_max_tendenza, tend_max_giorno1, tend_max_giorno2, tend_max_giorno3;
	String icona_tendenza, icona_giorno1, icona_giorno2, icona_giorno3;

	/**
	 * Entry point: it sets up a pull parser without namespace processing, with a null encoding so
	 * the parser detects it, then parses the whole document into the fields. The stream is closed
	 * in the finally block whether parsing succeeds or throws, so callers must not reuse it. Parse
	 * exceptions still reach the caller, and fields written before the failure keep their new
	 * values.
	 */
	public void getXmlData(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// nextTag skips the XML declaration and any whitespace so readData starts on the root
			// START_TAG; it throws if the first content is not a tag.
			parser.nextTag();
			readData(parser);
		}
		finally {
	         in.close();
	     }    
		
	}

	private void readData(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		// The root must be named previsione (singular); otherwise require throws before any field
		// is touched.
		parser.require(XmlPullParser.START_TAG, null, "previsione");
		// Loops over the root's direct children. Each child handler consumes its element up to its
		// own END_TAG, so the next END_TAG seen here belongs to the root and ends the loop; text
		// and other non-start events are passed over.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("previsioni")) {
				// The slot id is the first attribute by position, not by name, so attribute order
				// in the XML matters; for example <previsioni id="giorno1"> sends every child
				// value into the *_giorno1 fields.
				String id_previsione = parser.getAttributeValue(0);
				readPrevisione(parser, id_previsione);
			} else {
				// Any other root child is discarded together with its whole subtree.
				skip(parser);
			}
		}  
	}
	
	private void readPrevisione(XmlPullParser parser, String id) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "previsioni");
	    
	  // Same loop shape as readData, one level down: children may come in any order, and a
	  // repeated tag overwrites the value stored earlier for that slot.
	  while (parser.next() != XmlPullParser.END_TAG) {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	      continue;
	    }
	    String name = parser.getName();
	    if (name.equals("data")) {
	    	readDay(parser,id);
	    } else if (name.equals("testo_mattina")) {
	    	readMattina(parser,id);
	    } else if (name.equals("testo_pomeriggio")) {
	      readPomeriggio(parser,id);
	    } else if (name.equals("testo_sera")) {
	    	readSera(parser,id);
	    } else if (name.equals("icona")) {
	    	readIcona(parser,id);
	    } else if (name.equals("mare")) {
	    	readMare(parser,id);
	    } else if (name.equals("vento")) {
	    	readVento(parser,id);
	    } else if (name.equals("tmin")) {
	    	readTMin(parser,id);
	    } else if (name.equals("tmax")) {
	    	readTMax(parser,id);
	    } else if (name.equals("tendmin")) {
	    	readTendMin(parser,id);
	    } else if (name.equals("tendmax")) {
	    	readTendMax(parser,id);
	    } else {
	      // Unknown child tags are consumed whole so the loop stays aligned and its next END_TAG
	      // is this element's own.
	      skip(parser);
	    }
	  }  
	}
	
	/**
	 * Each per-tag reader expects to be on its tag's START_TAG and leaves the parser on the
	 * matching END_TAG, which the final require checks; readText does the advancing.
	 */
	private void readDay(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "data");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			data_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			data_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			data_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			data_giorno3 = readText(parser);
		}
		parser.require(XmlPullParser.END_TAG, null, "data");
	}
	
private void readMattina(XmlPullParser parser, String id) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "testo_mattina");
			//Lettura del tag interno
			if (id.equals("tendenza")) {
				testo_mattina_tendenza = readText(parser);
			} else if (id.equals("giorno1")) {
				testo_mattina_giorno1 = readText(parser);
			} else if (id.equals("giorno2")) {
				testo_mattina_giorno2 = readText(parser);
			} else if (id.equals("giorno3")) {
				testo_mattina_giorno3 = readText(parser);
			}
		parser.require(XmlPullParser.END_TAG, null, "testo_mattina");
	}
	
private void readPomeriggio(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "testo_pomeriggio");
			//Lettura del tag interno
			if (id.equals("tendenza")) {
					testo_pomeriggio_tendenza = readText(parser);
			} else if (id.equals("giorno1")) {
				testo_pomeriggio_giorno1 = readText(parser);
			} else if (id.equals("giorno2")) {
				testo_pomeriggio_giorno2 = readText(parser);
			} else if (id.equals("giorno3")) {
				testo_pomeriggio_giorno3 = readText(parser);
			}
		parser.require(XmlPullParser.END_TAG, null, "testo_pomeriggio");
	}
	
private void readSera(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "testo_sera");
			//Lettura del tag interno
			if (id.equals("tendenza")) {
				testo_sera_tendenza = readText(parser);
			} else if (id.equals("giorno1")) {
				testo_sera_giorno1 = readText(parser);
			} else if (id.equals("giorno2")) {
				testo_sera_giorno2 = readText(parser);
			} else if (id.equals("giorno3")) {
				testo_sera_giorno3 = readText(parser);
			}
		parser.require(XmlPullParser.END_TAG, null, "testo_sera");
	}

private void readMare(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "mare");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			testo_mare_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			testo_mare_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			testo_mare_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			testo_mare_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "mare");
}

private void readVento(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "vento");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			testo_vento_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			testo_vento_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			testo_vento_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			testo_vento_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "vento");
}

private void readTMin(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "tmin");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			t_min_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			t_min_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			t_min_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			t_min_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "tmin");
}

private void readTMax(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "tmax");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			t_max_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			t_max_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			t_max_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			t_max_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "tmax");
}

private void readTendMin(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "tendmin");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			tend_min_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			tend_min_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			tend_min_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			tend_min_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "tendmin");
}

private void readTendMax(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "tendmax");
		//Lettura del tag interno
		if (id.equals("tendenza")) {
			tend_max_tendenza = readText(parser);
		} else if (id.equals("giorno1")) {
			tend_max_giorno1 = readText(parser);
		} else if (id.equals("giorno2")) {
			tend_max_giorno2 = readText(parser);
		} else if (id.equals("giorno3")) {
			tend_max_giorno3 = readText(parser);
		}
	parser.require(XmlPullParser.END_TAG, null, "tendmax");
}

private void readIcona(XmlPullParser parser,String id) throws IOException, XmlPullParserException {
	parser.require(XmlPullParser.START_TAG, null, "icona");
	// The default covers names outside the table below, which are stored as "unknown".
	String icona = "unknown";
	// The text is read before the slot is checked, so the parser always reaches the END_TAG; an
	// empty <icona/> yields "", which falls through to unknown.
	String icona_orig = readText(parser);
	
	// Qui rinomino l'icona
	if (icona_orig.equals("01.png")) icona="sereno";
	else if (icona_orig.equals("02.png")) icona="prevalentesoleggiato";
	else if (icona_orig.equals("03.png")) icona="parzialmentesoleggiato";
	else if (icona_orig.equals("04.png")) icona="parzialmentenuvoloso";
	else if (icona_orig.equals("05.png")) icona="velato";
	else if (icona_orig.equals("06.png")) icona="prevalentenuvoloso";
	else if (icona_orig.equals("07.png")) icona="nuvoloso";
	else if (icona_orig.equals("08.png")) icona="nuvoloso";
	else if (icona_orig.equals("11.png")) icona="nebbia";
	else if (icona_orig.equals("12.png")) icona="pioggia";
	else if (icona_orig.equals("13.png")) icona="pioggiaeschiarite";
	else if (icona_orig.equals("14.png")) icona="pioggiaeschiarite";
	else if (icona_orig.equals("15.png")) icona="temporali";
	else if (icona_orig.equals("16.png")) icona="temporaleeschiarite";
	else if (icona_orig.equals("17.png")) icona="temporaleeschiarite";
	else if (icona_orig.equals("18.png")) icona="pioggia";
	else if (icona_orig.equals("19.png")) icona="nevischio";
	else if (icona_orig.equals("20.png")) icona="nevischioeschiarite";
	else if (icona_orig.equals("21.png")) icona="nevischioeschiarite";
	else if (icona_orig.equals("22.png")) icona="neve";
	else if (icona_orig.equals("23.png")) icona="neveeschiarite";
	else if (icona_orig.equals("24.png")) icona="ghiaccio";
	else if (icona_orig.equals("25.png")) icona="mistonevischio";
	else if (icona_orig.equals("26.png")) icona="mistoneve";
	else icona = "unknown";
	
	//Assegnamento dell' oggetto icona
	if (id.equals("tendenza")) {
		// The renamed value is stored, not the file name: text 02.png under id giorno1 ends up as
		// prevalentesoleggiato in icona_giorno1.
		icona_tendenza = icona;
	} else if (id.equals("giorno1")) {
		icona_giorno1 = icona;
	} else if (id.equals("giorno2")) {
		icona_giorno2 = icona;
	} else if (id.equals("giorno3")) {
		icona_giorno3 = icona;
	}
	
	parser.require(XmlPullParser.END_TAG, null, "icona");
}


	/**
	 * Consumes the current element and everything inside it by counting nesting depth, stopping on
	 * its matching END_TAG. For <x><y/></x> the depth goes 1, then 2 at <y>, 1 at </y> and 0 at
	 * </x>. It must be called on a START_TAG, otherwise it throws IllegalStateException.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
/**
 * Returns an element's text and leaves the parser on its END_TAG. For <tmin>12</tmin>, next()
 * yields TEXT "12" and nextTag() moves to </tmin>. For <tmin/> or <tmin></tmin>, next() is already
 * the END_TAG, so it returns "" without moving further. nextTag throws if other markup follows the
 * text.
 */
private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	String result = "";
	if (parser.next() == XmlPullParser.TEXT) {
		result = parser.getText();
		parser.nextTag();
	}
	return result;
}

//Metodi di ritorno dei dati per l' utilizzo
public String getDataGiorno(String t){
	// Every getter maps a slot name to its field: an unrecognised name returns "", while a
	// recognised one returns null if that value was never parsed. The name must be non-null
	// because equals is called on it.
	return (t.equals("tendenza"))? this.data_tendenza : 
		(t.equals("giorno1"))? this.data_giorno1 :  
		(t.equals("giorno2"))? this.data_giorno2 : 
		(t.equals("giorno3"))? this.data_giorno3 :"";};

public String getTestoMattina(String t){
	return (t.equals("tendenza"))? this.testo_mattina_tendenza : 
		(t.equals("giorno1"))? this.testo_mattina_giorno1 :  
		(t.equals("giorno2"))? this.testo_mattina_giorno2 : 
		(t.equals("giorno3"))? this.testo_mattina_giorno3 :"";};
		
public String getTestoPomeriggio(String t){
		return (t.equals("tendenza"))? this.testo_pomeriggio_tendenza : 
			(t.equals("giorno1"))? this.testo_pomeriggio_giorno1 :  
			(t.equals("giorno2"))? this.testo_pomeriggio_giorno2 : 
			(t.equals("giorno3"))? this.testo_pomeriggio_giorno3 :"";};
			
public String getTestoSera(String t){
			return (t.equals("tendenza"))? this.testo_sera_tendenza : 
				(t.equals("giorno1"))? this.testo_sera_giorno1 :  
				(t.equals("giorno2"))? this.testo_sera_giorno2 : 
				(t.equals("giorno3"))? this.testo_sera_giorno3 :"";};
				
public String getMare(String t){
				return (t.equals("tendenza"))? this.testo_mare_tendenza : 
					(t.equals("giorno1"))? this.testo_mare_giorno1 :  
					(t.equals("giorno2"))? this.testo_mare_giorno2 : 
					(t.equals("giorno3"))? this.testo_mare_giorno3 :"";};

public String getVento(String t){
					return (t.equals("tendenza"))? this.testo_vento_tendenza : 
						(t.equals("giorno1"))? this.testo_vento_giorno1 :  
						(t.equals("giorno2"))? this.testo_vento_giorno2 : 
						(t.equals("giorno3"))? this.testo_vento_giorno3 :"";};
						

public String getTMin(String t){
					return (t.equals("tendenza"))? this.t_min_tendenza : 
						(t.equals("giorno1"))? this.t_min_giorno1 :  
						(t.equals("giorno2"))? this.t_min_giorno2 : 
						(t.equals("giorno3"))? this.t_min_giorno3 :"";};
						
public String getTMax(String t){
					return (t.equals("tendenza"))? this.t_max_tendenza : 
						(t.equals("giorno1"))? this.t_max_giorno1 :  
						(t.equals("giorno2"))? this.t_max_giorno2 : 
						(t.equals("giorno3"))? this.t_max_giorno3 :"";};
						
public String getTendMin(String t){
					return (t.equals("tendenza"))? this.tend_min_tendenza : 
						(t.equals("giorno1"))? this.tend_min_giorno1 :  
						(t.equals("giorno2"))? this.tend_min_giorno2 : 
						(t.equals("giorno3"))? this.tend_min_giorno3 :"";};
						
public String getTendMax(String t){
					return (t.equals("tendenza"))? this.tend_max_tendenza : 
						(t.equals("giorno1"))? this.tend_max_giorno1 :  
						(t.equals("giorno2"))? this.tend_max_giorno2 : 
						(t.equals("giorno3"))? this.tend_max_giorno3 :"";};
						
/**
 * Yields the renamed icon produced by readIcona, or "unknown", never the original file name.
 */
public String getIcona(String t){
					return (t.equals("tendenza"))? this.icona_tendenza : 
						(t.equals("giorno1"))? this.icona_giorno1 :  
						(t.equals("giorno2"))? this.icona_giorno2 : 
						(t.equals("giorno3"))? this.icona_giorno3 :"";};
}
