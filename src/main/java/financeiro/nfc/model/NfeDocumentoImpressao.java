/*
 * Immutable holder for a note id, its key, its sent XML and an ordered list of event entries. The
 * events can be read in two ways: as the entry objects themselves or as a newly built list of
 * their XML strings only.
 */
package financeiro.nfc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NfeDocumentoImpressao {
	private final int idNfe;
	private final String chave;
	private final String xmlEnvio;
	private final List<NfeEventoImpressao> eventos;

	public NfeDocumentoImpressao(int idNfe, String chave, String xmlEnvio, List<NfeEventoImpressao> eventos) {
		this.idNfe = idNfe;
		this.chave = texto(chave);
		this.xmlEnvio = texto(xmlEnvio);
		// The constructor copies the list and wraps the copy as unmodifiable, so later changes to
		// the caller's list are not seen. The argument must not be null, because the ArrayList
		// copy constructor throws on null.
		this.eventos = Collections.unmodifiableList(new ArrayList<>(eventos));
	}

	public int getIdNfe() {
		return idNfe;
	}

	public String getChave() {
		return chave;
	}

	public String getXmlEnvio() {
		return xmlEnvio;
	}

	/**
	 * Builds a fresh, modifiable list on each call, holding each entry's XML in stored order;
	 * changing it does not affect this object.
	 */
	public List<String> getEventos() {
		List<String> eventosXml = new ArrayList<>();
		for (NfeEventoImpressao evento : eventos) {
			eventosXml.add(evento.getXml());
		}
		return eventosXml;
	}

	public List<NfeEventoImpressao> getEventosImpressao() {
		return eventos;
	}

	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}
}
