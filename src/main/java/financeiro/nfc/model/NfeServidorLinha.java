/*
 * One row of a note listing, built for a JavaFX table. Every field except the selection flag is
 * final, and null strings become empty strings. The selection flag is a BooleanProperty so a
 * checkbox column can bind to it. textoFiltro joins all displayed values into a single uppercase
 * string, so a text filter can match a row with one contains test against any column.
 */
package financeiro.nfc.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class NfeServidorLinha {
	/**
	 * The same dd/MM/yyyy HH:mm pattern is used for both timestamps in the filter text, so a
	 * search typed as a displayed date matches.
	 */
	private static final DateTimeFormatter FORMATO_DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

	/**
	 * The only mutable state; it starts unselected and is changed through the property or
	 * setSelecionado.
	 */
	private final BooleanProperty selecionado = new SimpleBooleanProperty(false);
	private final String serie;
	private final String numero;
	private final LocalDateTime salvo;
	private final LocalDateTime datahoraAutorizado;
	private final String tipo;
	private final String situacao;
	private final boolean danfeImpresso;
	private final boolean emailEnviado;
	private final String destinatario;
	private final String cnpj;
	private final int idNfe;
	private final BigDecimal valorNota;
	private final String natureza;

	public NfeServidorLinha(String serie, String numero, LocalDateTime salvo, LocalDateTime datahoraAutorizado,
			String tipo, String situacao, boolean danfeImpresso, boolean emailEnviado, String destinatario,
			String cnpj, int idNfe, BigDecimal valorNota, String natureza) {
		this.serie = texto(serie);
		this.numero = texto(numero);
		// Both timestamps may be null and are kept as given; dataHora turns null into an empty
		// string for filtering.
		this.salvo = salvo;
		this.datahoraAutorizado = datahoraAutorizado;
		this.tipo = texto(tipo);
		this.situacao = texto(situacao);
		this.danfeImpresso = danfeImpresso;
		this.emailEnviado = emailEnviado;
		this.destinatario = texto(destinatario);
		this.cnpj = texto(cnpj);
		this.idNfe = idNfe;
		// May be null; the getter returns it unchanged, and textoFiltro puts an empty string in
		// its place.
		this.valorNota = valorNota;
		this.natureza = texto(natureza);
	}

	public BooleanProperty selecionadoProperty() {
		return selecionado;
	}

	public boolean isSelecionado() {
		return selecionado.get();
	}

	public void setSelecionado(boolean selecionado) {
		this.selecionado.set(selecionado);
	}

	public String getSerie() {
		return serie;
	}

	public String getNumero() {
		return numero;
	}

	public LocalDateTime getSalvo() {
		return salvo;
	}

	public LocalDateTime getDatahoraAutorizado() {
		return datahoraAutorizado;
	}

	public String getTipo() {
		return tipo;
	}

	public String getSituacao() {
		return situacao;
	}

	public boolean isDanfeImpresso() {
		return danfeImpresso;
	}

	public boolean isEmailEnviado() {
		return emailEnviado;
	}

	public String getDestinatario() {
		return destinatario;
	}

	public String getCnpj() {
		return cnpj;
	}

	public int getIdNfe() {
		return idNfe;
	}

	public BigDecimal getValorNota() {
		return valorNota;
	}

	public String getNatureza() {
		return natureza;
	}

	/**
	 * Joins the values with spaces and uppercases them, with flags written as SIM or NAO and the
	 * amount in plain notation. For example, series "1", number "25", no timestamps and amount
	 * 10.50 start as "1 25   " followed by the other values and later "10.50"; null timestamps
	 * leave empty slots, so the separators still appear.
	 */
	public String textoFiltro() {
		return String.join(" ",
				serie,
				numero,
				dataHora(salvo),
				dataHora(datahoraAutorizado),
				tipo,
				situacao,
				danfeImpresso ? "SIM" : "NAO",
				emailEnviado ? "SIM" : "NAO",
				destinatario,
				cnpj,
				String.valueOf(idNfe),
				valorNota == null ? "" : valorNota.toPlainString(),
				natureza).toUpperCase(Locale.ROOT);
	}

	private static String dataHora(LocalDateTime dataHora) {
		return dataHora == null ? "" : FORMATO_DATA_HORA.format(dataHora);
	}

	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}
}
