/*
 * Holds the outcome of a transmission or query: its state, message, hash, raw reply and an
 * optional reference period. The compact constructor requires a state and turns null text into
 * empty strings. It trims the message and hash but not the raw reply. It rejects a half-filled or
 * inverted period with IllegalArgumentException, and the predicates group the states for callers.
 */
package lorlanex.transmissao;

import java.time.LocalDate;
import java.util.Objects;

public record ResultadoTransmissao(
				EstadoTransmissao estado,
				String mensagem,
				String hash,
				String respostaBruta,
				LocalDate inicioReferencia,
				LocalDate fimReferencia) {

	public ResultadoTransmissao {
		estado = Objects.requireNonNull(estado, "estado");
		mensagem = Objects.requireNonNullElse(mensagem, "").trim();
		hash = Objects.requireNonNullElse(hash, "").trim();
		respostaBruta = Objects.requireNonNullElse(respostaBruta, "");
		if ((inicioReferencia == null) != (fimReferencia == null)) {
			throw new IllegalArgumentException(
							"O período de referência deve estar completo.");
		}
		if (inicioReferencia != null && fimReferencia.isBefore(inicioReferencia)) {
			throw new IllegalArgumentException(
							"O fim da referência não pode anteceder o início.");
		}
	}

	public ResultadoTransmissao(EstadoTransmissao estado, String mensagem, String hash,
					String respostaBruta) {
		this(estado, mensagem, hash, respostaBruta, null, null);
	}

	/**
	 * The untrimmed message also serves as the raw reply.
	 */
	public ResultadoTransmissao(EstadoTransmissao estado, String mensagem, String hash) {
		this(estado, mensagem, hash, mensagem);
	}

	public boolean possuiPeriodoReferencia() {
		return inicioReferencia != null;
	}

	/**
	 * RECEBIDO, PROCESSANDO and ACEITO count as received; RECUSADO and INDETERMINADO do not.
	 */
	public boolean recebidoPelaAnvisa() {
		return estado == EstadoTransmissao.RECEBIDO
						|| estado == EstadoTransmissao.PROCESSANDO
						|| estado == EstadoTransmissao.ACEITO;
	}

	public boolean concluido() {
		return estado == EstadoTransmissao.ACEITO || estado == EstadoTransmissao.RECUSADO;
	}

	public boolean indeterminado() {
		return estado == EstadoTransmissao.INDETERMINADO;
	}
}
