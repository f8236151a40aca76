/*
 * Classifies a free-text or loosely structured transmission reply into an EstadoTransmissao and
 * extracts a hash from it. interpretar first normalizes the text: it unquotes a JSON string and
 * turns <br> into newlines. It then reads JSON flags when the reply starts with a brace, and
 * otherwise classifies the text by keyword patterns after removing accents and lower-casing. The
 * patterns are written without accents so they match that folded text.
 */
package lorlanex.transmissao;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResultadoTransmissaoParser {

	/**
	 * One capture group shared by the three hash patterns, so group(1) always holds the hex
	 * digits.
	 */
	private static final String HASH = "([a-fA-F0-9]{16,128})";
	private static final Pattern HASH_INTEGRAL = Pattern.compile("^" + HASH + "$");
	/**
	 * Matches hash: x, hash=x or "hash":"x" in any letter case, so a JSON field such as "Hash" is
	 * found inside the message.
	 */
	private static final Pattern HASH_EXPLICITO = Pattern.compile(
					"(?i)(?:\\\"?hash\\\"?)\\s*[:=]\\s*\\\"?" + HASH + "\\\"?");
	/**
	 * Takes the hash only at the very end, after the success phrase and an optional dash or colon.
	 */
	private static final Pattern HASH_RECIBO_LEGADO = Pattern.compile(
					"(?is)arquivo\\s+recebido\\s+com\\s+sucesso(?:\\s*[-:]?\\s*)"
									+ HASH + "\\s*$");
	private static final Pattern QUEBRA_HTML = Pattern.compile("(?i)<br\\s*/?>");
	// "sem inconsistências", "não foram encontradas inconsistências"...: a mesma negação que
	// SEM_INCONSISTENCIA procura não nega o aceite nem o recebimento.
	private static final String INCONSISTENCIA_NEGADA =
					"(?:sem|nenhuma|nao ha|nao foram encontrad\\w*)\\b.{0,40}\\binconsisten";
	private static final String NAO_NEGA_INCONSISTENCIA = "(?!" + INCONSISTENCIA_NEGADA + ")";
	// A negação só vale na mesma frase: o trecho entre ela e o aceite/recebimento não passa de
	// ponto, ponto e vírgula, exclamação, interrogação ou quebra de linha.
	private static final Pattern NEGACAO_ACEITE = Pattern.compile(
					"(?s)\\b" + NAO_NEGA_INCONSISTENCIA + "(?:nao|sem)\\b[^.;!?\\n]{0,40}\\baceit\\w*|"
					+ "\\baceit\\w*\\b[^.;!?\\n]{0,40}\\b" + NAO_NEGA_INCONSISTENCIA
					+ "(?:nao|false|negad\\w*|recusad\\w*|rejeitad\\w*)\\b");
	private static final Pattern NEGACAO_RECEBIMENTO = Pattern.compile(
					"(?s)\\b" + NAO_NEGA_INCONSISTENCIA + "(?:nao|sem)\\b[^.;!?\\n]{0,40}\\brecebid\\w*|"
					+ "\\brecebid\\w*\\b[^.;!?\\n]{0,40}\\b" + NAO_NEGA_INCONSISTENCIA
					+ "(?:nao|false|falh\\w*|negad\\w*)\\b");
	/**
	 * Cancels the bare inconsisten keyword when the text denies that any inconsistency exists.
	 */
	private static final Pattern SEM_INCONSISTENCIA = Pattern.compile(
					"(?s)\\b" + INCONSISTENCIA_NEGADA + "\\w*");
	/**
	 * Matches folded text such as "nao e permitido enviar 2 arquivos no mesmo dia".
	 */
	private static final Pattern BLOQUEIO_TRANSMISSAO_DIARIA = Pattern.compile(
					"(?s)\\b(?:2|dois)\\b.{0,80}\\barquiv\\w*\\b.{0,80}"
									+ "\\bmesmo dia\\b|"
									+ "\\bapenas uma transmissao por dia\\b");
	private static final Pattern CREDENCIAL_INVALIDA = Pattern.compile(
					"(?s)\\b(?:usuario|cpf|login|e-?mail)\\b.{0,40}\\bsenha\\b.{0,40}"
									+ "\\binvalid\\w*|"
									+ "\\b(?:senha|credencia(?:l|is))\\b.{0,40}"
									+ "\\b(?:invalid\\w*|incorret\\w*)");
	/**
	 * Matches folded text such as "o hash informado nao existe na base de dados".
	 */
	private static final Pattern HASH_NAO_LOCALIZADO = Pattern.compile(
					"(?s)\\bhash\\b.{0,160}\\bnao\\s+existe\\b"
									+ ".{0,80}\\bbase\\s+de\\s+dados\\b");

	private ResultadoTransmissaoParser() {
	}

	/**
	 * Message and hash come from the normalized text. The state comes from the JSON flags when
	 * interpretarJson gives one, and otherwise from the text. The raw reply is stored untouched.
	 */
	public static ResultadoTransmissao interpretar(String respostaBruta) {
		String mensagem = normalizarResposta(respostaBruta);
		EstadoTransmissao estadoJson = interpretarJson(respostaBruta);
		if (estadoJson != null) {
			return new ResultadoTransmissao(estadoJson, mensagem,
							extrairHash(mensagem), respostaBruta == null ? "" : respostaBruta);
		}
		EstadoTransmissao estado = classificarTexto(mensagem);
		return new ResultadoTransmissao(estado, mensagem, extrairHash(mensagem),
						respostaBruta == null ? "" : respostaBruta);
	}

	/**
	 * Returns null only for text not led by a brace. A false aceito or recebido wins: it gives
	 * RECUSADO if the text agrees and INDETERMINADO otherwise. After that, rejecting text beats
	 * true flags, and a true aceito beats a true recebido. For example, recebido true with status
	 * pendente gives RECEBIDO, not PROCESSANDO.
	 */
	private static EstadoTransmissao interpretarJson(String resposta) {
		String json = resposta == null ? "" : resposta.trim();
		if (!json.startsWith("{")) {
			return null;
		}
		try {
			Boolean aceito = JsonLorlanex.campoBoolean(json, "aceito");
			Boolean recebido = JsonLorlanex.campoBoolean(json, "recebido");
			String status = JsonLorlanex.campoString(json, "status");
			String mensagem = JsonLorlanex.campoString(json, "mensagem");
			EstadoTransmissao porTexto = classificarTexto(status + " " + mensagem);
			if (Boolean.FALSE.equals(aceito) || Boolean.FALSE.equals(recebido)) {
				return porTexto == EstadoTransmissao.RECUSADO
								? EstadoTransmissao.RECUSADO
								: EstadoTransmissao.INDETERMINADO;
			}
			if (porTexto == EstadoTransmissao.RECUSADO) {
				return porTexto;
			}
			if (Boolean.TRUE.equals(aceito)) {
				return EstadoTransmissao.ACEITO;
			}
			if (Boolean.TRUE.equals(recebido)) {
				return EstadoTransmissao.RECEBIDO;
			}
			return porTexto;
		} catch (IllegalArgumentException ex) {
			return EstadoTransmissao.INDETERMINADO;
		}
	}

	/**
	 * Checks in order of priority: hash not found, then any sign of rejection, then aceito, then
	 * pending words, then the success phrase for receipt. For example, "Arquivo recebido com
	 * sucesso, sem inconsistências" folds so that SEM_INCONSISTENCIA clears the inconsistency
	 * flag, and the result is RECEBIDO.
	 */
	private static EstadoTransmissao classificarTexto(String mensagem) {
		String comparavel = semAcentos(mensagem).toLowerCase(Locale.ROOT);
		boolean aceiteNegado = NEGACAO_ACEITE.matcher(comparavel).find();
		boolean recebimentoNegado = NEGACAO_RECEBIMENTO.matcher(comparavel).find();
		boolean inconsistencia = comparavel.contains("inconsisten")
						&& !SEM_INCONSISTENCIA.matcher(comparavel).find();
		boolean bloqueioTransmissaoDiaria =
						BLOQUEIO_TRANSMISSAO_DIARIA.matcher(comparavel).find();
		boolean credencialInvalida = CREDENCIAL_INVALIDA.matcher(comparavel).find();
		if (hashNaoLocalizado(mensagem)) {
			return EstadoTransmissao.INDETERMINADO;
		}
		if (aceiteNegado || comparavel.contains("recusad")
						|| comparavel.contains("rejeitad")
						|| credencialInvalida
						|| bloqueioTransmissaoDiaria
						|| inconsistencia) {
			return EstadoTransmissao.RECUSADO;
		}
		// Reached only when no negation, rejection word or inconsistency was found; "nao aceito"
		// was already caught by NEGACAO_ACEITE.
		if (comparavel.contains("aceito")) {
			return EstadoTransmissao.ACEITO;
		}
		if (comparavel.contains("processando")
						|| comparavel.contains("aguardando validacao")
						|| comparavel.contains("pendente")) {
			return EstadoTransmissao.PROCESSANDO;
		}
		if (!recebimentoNegado
						&& comparavel.contains("arquivo recebido com sucesso")) {
			return EstadoTransmissao.RECEBIDO;
		}
		return EstadoTransmissao.INDETERMINADO;
	}

	static boolean hashNaoLocalizado(String mensagem) {
		String comparavel = semAcentos(mensagem == null ? "" : mensagem)
						.toLowerCase(Locale.ROOT);
		return HASH_NAO_LOCALIZADO.matcher(comparavel).find();
	}

	/**
	 * Tries three forms in turn: the whole text is a hash, an explicit hash field, or the legacy
	 * receipt phrase ending in a hash. If none matches, the result is an empty string.
	 */
	static String extrairHash(String mensagem) {
		String texto = mensagem == null ? "" : mensagem.trim();
		Matcher integral = HASH_INTEGRAL.matcher(texto);
		if (integral.matches()) {
			return integral.group(1);
		}
		Matcher explicito = HASH_EXPLICITO.matcher(texto);
		if (explicito.find()) {
			return explicito.group(1);
		}
		Matcher legado = HASH_RECIBO_LEGADO.matcher(texto);
		return legado.find() ? legado.group(1) : "";
	}

	/**
	 * A reply that is a quoted JSON string is unescaped first; if JsonLorlanex rejects it, the
	 * quoted text is kept as it is.
	 */
	private static String normalizarResposta(String respostaBruta) {
		String texto = respostaBruta == null ? "" : respostaBruta.trim();
		if (texto.length() >= 2 && texto.charAt(0) == '"'
						&& texto.charAt(texto.length() - 1) == '"') {
			try {
				texto = JsonLorlanex.decodificarString(texto);
			} catch (IllegalArgumentException ignorada) {
				// Mantém o texto original quando a decodificação falha.
			}
		}
		return QUEBRA_HTML.matcher(texto).replaceAll("\n").trim();
	}

	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, and removing \p{M}
	 * turns "inconsistências" into "inconsistencias".
	 */
	private static String semAcentos(String texto) {
		return Normalizer.normalize(texto, Normalizer.Form.NFD)
						.replaceAll("\\p{M}", "");
	}
}
