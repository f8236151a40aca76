/*
 * Turns the reply to a LORLANEX hash query, received over REST as JSON or over SOAP as XML, into a
 * ResultadoTransmissao. Each entry point first checks the shape of the raw text. Anything not
 * shaped like a JSON object or an XML document goes to the free-text classifier in
 * ResultadoTransmissaoParser through resultadoTexto. Structured replies yield a hash, a validation
 * date, a validation message and an optional reference period, and resultadoEstruturado maps these
 * to a state. Malformed or contradictory structure is raised as FalhaTecnicaLorlanex of category
 * RESPOSTA_INVALIDA.
 */
package lorlanex.transmissao;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import lorlanex.xml.XmlSeguro;

final class ResultadoConsultaLorlanexParser {

	/**
	 * Same 16 to 128 hex-digit rule as the HASH group in ResultadoTransmissaoParser; matches()
	 * needs the whole value to fit, so a 15-digit value or one with other characters is rejected.
	 */
	private static final Pattern HASH_VALIDO = Pattern.compile("[a-fA-F0-9]{16,128}");
	/**
	 * STRICT resolving with uuuu rejects impossible dates such as day 31 of February instead of
	 * clamping them to the last day of the month.
	 */
	private static final DateTimeFormatter DATA_BR = DateTimeFormatter.ofPattern("dd/MM/uuuu")
						.withResolverStyle(ResolverStyle.STRICT);
	/**
	 * Both bounds null means there is no period; periodoReferencia only builds one with both set
	 * or both null.
	 */
	private record PeriodoReferencia(LocalDate inicio, LocalDate fim) {
	}

	private ResultadoConsultaLorlanexParser() {
	}

	/**
	 * Each field is looked up first under its mixed-case name and then under its upper-case name,
	 * and the first non-blank value wins. Because the reference period is parsed before the
	 * emptiness check, a bad date throws even when the other fields are absent.
	 */
	static ResultadoTransmissao interpretarRest(String resposta, String hashConsultado) throws FalhaTecnicaLorlanex {
		// A null reply becomes empty text, which fails the brace test and is classified as text.
		String bruto = resposta == null ? "" : resposta;
		String json = bruto.trim();
		if (!json.startsWith("{") || !json.endsWith("}")) {
			return resultadoTexto(bruto, hashConsultado);
		}
		try {
			String hashApi = JsonLorlanex.campoString(json, "Hash");
			String hashInterno = JsonLorlanex.campoString(json, "CODIGOHASH");
			// Two spellings carrying different hashes are a contradiction, not a choice; values
			// that differ only in letter case are accepted.
			if (!hashApi.isBlank() && !hashInterno.isBlank() && !hashApi.equalsIgnoreCase(hashInterno)) {
				throw respostaInvalida("A consulta REST do LORLANEX retornou hashes conflitantes.", null);
			}
			String hash = primeiroNaoVazio(hashApi, hashInterno);
			String data = primeiroNaoVazio(
					JsonLorlanex.campoString(json, "DataValidacao"),
					JsonLorlanex.campoString(json, "DATAVALIDACAO"));
			String mensagem = primeiroNaoVazio(
					JsonLorlanex.campoString(json, "MensagemValidacao"),
					JsonLorlanex.campoString(json, "MENSAGEMVALIDACAO"));
			PeriodoReferencia referencia = periodoReferencia(
					primeiroNaoVazio(
							JsonLorlanex.campoString(json, "InicioReferencia"),
							JsonLorlanex.campoString(json, "INICIOREFERENCIA")),
					primeiroNaoVazio(
							JsonLorlanex.campoString(json, "FimReferencia"),
							JsonLorlanex.campoString(json, "FIMREFERENCIA")));
			// A JSON object without any of the three fields, such as one holding only an error
			// code, is INDETERMINADO rather than a failure; a period alone does not count.
			if (hash.isBlank() && data.isBlank() && mensagem.isBlank()) {
				return new ResultadoTransmissao(EstadoTransmissao.INDETERMINADO,
								"A resposta estruturada da consulta LORLANEX não foi reconhecida.",
								hashConsultado, bruto);
			}
			return resultadoEstruturado(hash, data, mensagem, hashConsultado, bruto, referencia);
		} catch (IllegalArgumentException ex) {
			throw respostaInvalida("A consulta REST do LORLANEX retornou JSON inválido.", ex);
		}
	}

	/**
	 * A leading byte order mark and leading whitespace are removed only for the shape test and
	 * parsing; bruto is stored as received. Unlike REST, the SOAP reply must contain exactly one
	 * cabecalho element and a non-blank CODIGOHASH inside it.
	 */
	static ResultadoTransmissao interpretarSoap(String resposta, String hashConsultado) throws FalhaTecnicaLorlanex {
		String bruto = resposta == null ? "" : resposta;
		String xml = removerBom(bruto).stripLeading();
		if (!xml.startsWith("<")) {
			return resultadoTexto(bruto, hashConsultado);
		}
		try {
			Document documento = XmlSeguro.ler(xml);
			// elementoUnico returns null both when cabecalho is absent and when it appears twice,
			// so one message covers both cases.
			Element cabecalho = elementoUnico(documento, "cabecalho");
			if (cabecalho == null) {
				throw respostaInvalida("A consulta SOAP do LORLANEX não contém um cabeçalho único.", null);
			}
			// Only direct children of cabecalho count: a missing child gives an empty string and a
			// repeated one throws.
			String hash = textoFilhoUnico(cabecalho, "CODIGOHASH");
			String data = textoFilhoUnico(cabecalho, "DATAVALIDACAO");
			String mensagem = textoFilhoUnico(cabecalho, "MENSAGEMVALIDACAO");
			PeriodoReferencia referencia = periodoReferencia(
					textoFilhoUnico(cabecalho, "INICIOREFERENCIA"),
					textoFilhoUnico(cabecalho, "FIMREFERENCIA"));
			if (hash.isBlank()) {
				throw respostaInvalida("A consulta SOAP do LORLANEX não retornou o código hash.", null);
			}
			return resultadoEstruturado(hash, data, mensagem, hashConsultado, bruto, referencia);
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			throw respostaInvalida("A consulta SOAP do LORLANEX retornou XML inválido.", ex);
		}
	}

	/**
	 * Decides in a fixed order. An invalid hash format throws. A hash that differs from the
	 * queried one gives INDETERMINADO, and so does a not-found message. No validation date gives
	 * PROCESSANDO, a date without a message gives ACEITO, and a date with a message gives
	 * RECUSADO. A blank reply hash falls back to hashConsultado.
	 */
	private static ResultadoTransmissao resultadoEstruturado(
					String hashResposta,
					String dataValidacao,
					String mensagemValidacao,
					String hashConsultado,
					String bruto,
					PeriodoReferencia referencia) throws FalhaTecnicaLorlanex {
		if (!hashResposta.isBlank() && !HASH_VALIDO.matcher(hashResposta).matches()) {
			throw respostaInvalida("A consulta LORLANEX retornou um código hash inválido.", null);
		}
		String hash = hashResposta.isBlank() ? hashConsultado : hashResposta;
		// The mismatch result keeps the queried hash, not the returned one, and drops the
		// reference period.
		if (!hashResposta.isBlank() && !hashConsultado.isBlank()
						&& !hashResposta.equalsIgnoreCase(hashConsultado)) {
			return new ResultadoTransmissao(EstadoTransmissao.INDETERMINADO,
							"O hash retornado pela Anvisa difere do hash consultado.", hashConsultado, bruto);
		}
		// Checked before the date, so a not-found message is not read as a rejection even when
		// DATAVALIDACAO is filled.
		if (ResultadoTransmissaoParser.hashNaoLocalizado(mensagemValidacao)) {
			return new ResultadoTransmissao(EstadoTransmissao.INDETERMINADO,
							normalizarMensagem(mensagemValidacao), hash, bruto,
							referencia.inicio(), referencia.fim());
		}
		// For example, no date and the message x[NOVA_LINHA]y give PROCESSANDO with x and y on
		// separate lines.
		if (dataValidacao.isBlank()) {
			String mensagem = mensagemValidacao.isBlank()
							? "Arquivo aguardando validação pela Anvisa."
							: normalizarMensagem(mensagemValidacao);
			return new ResultadoTransmissao(EstadoTransmissao.PROCESSANDO, mensagem,
							hash, bruto, referencia.inicio(), referencia.fim());
		}
		if (mensagemValidacao.isBlank()) {
			return new ResultadoTransmissao(EstadoTransmissao.ACEITO,
							"Arquivo validado e aceito pela Anvisa.", hash, bruto,
							referencia.inicio(), referencia.fim());
		}
		return new ResultadoTransmissao(EstadoTransmissao.RECUSADO,
						normalizarMensagem(mensagemValidacao), hash, bruto,
						referencia.inicio(), referencia.fim());
	}

	private static PeriodoReferencia periodoReferencia(String inicioBruto, String fimBruto)
					throws FalhaTecnicaLorlanex {
		// Each bound is parsed on its own, so an unparsable bound throws and names its field
		// before the pairing is checked.
		LocalDate inicio = dataReferencia(inicioBruto, "INICIOREFERENCIA");
		LocalDate fim = dataReferencia(fimBruto, "FIMREFERENCIA");
		// The period must be both-or-neither, with fim not before inicio. ResultadoTransmissao
		// enforces the same rules with IllegalArgumentException, so checking here reports them as
		// FalhaTecnicaLorlanex instead.
		if ((inicio == null) != (fim == null)) {
			throw respostaInvalida("A consulta LORLANEX retornou um período de referência incompleto.", null);
		}
		if (inicio != null && fim.isBefore(inicio)) {
			throw respostaInvalida("A consulta LORLANEX retornou um período de referência invertido.", null);
		}
		return new PeriodoReferencia(inicio, fim);
	}

	/**
	 * Tries the ISO yyyy-MM-dd form first and then dd/MM/yyyy, both after trimming; a null or
	 * blank input gives null, meaning the bound is absent.
	 */
	private static LocalDate dataReferencia(String bruto, String campo) throws FalhaTecnicaLorlanex {
		if (bruto == null || bruto.isBlank()) {
			return null;
		}
		String valor = bruto.trim();
		try {
			return LocalDate.parse(valor, DateTimeFormatter.ISO_LOCAL_DATE);
		} catch (DateTimeParseException ignorada) {
		}
		try {
			return LocalDate.parse(valor, DATA_BR);
		} catch (DateTimeParseException ex) {
			throw respostaInvalida("A consulta LORLANEX retornou " + campo + " inválido.", ex);
		}
	}

	private static String normalizarMensagem(String mensagem) {
		// [NOVA_LINHA] markers in the reply become real line breaks before trimming.
		return mensagem.replace("[NOVA_LINHA]", "\n").trim();
	}

	/**
	 * Reuses the free-text classifier and then applies the same hash rules as
	 * resultadoEstruturado. A hash in the text that differs from the queried one gives
	 * INDETERMINADO, and text without a hash takes hashConsultado. The rebuilt result carries no
	 * reference period.
	 */
	private static ResultadoTransmissao resultadoTexto(String bruto, String hashConsultado) {
		ResultadoTransmissao resultado = ResultadoTransmissaoParser.interpretar(bruto);
		if (!resultado.hash().isBlank()
						&& !resultado.hash().equalsIgnoreCase(hashConsultado)) {
			return new ResultadoTransmissao(EstadoTransmissao.INDETERMINADO,
							"O hash retornado pela Anvisa difere do hash consultado.", hashConsultado, bruto);
		}
		String hash = resultado.hash().isBlank() ? hashConsultado : resultado.hash();
		return new ResultadoTransmissao(resultado.estado(), resultado.mensagem(), hash, bruto);
	}

	private static Element elementoUnico(Document documento, String nome) {
		// getElementsByTagName("*") lists every element in document order, so a cabecalho nested
		// at any depth and under any prefix is found.
		NodeList nos = documento.getElementsByTagName("*");
		Element encontrado = null;
		for (int indice = 0; indice < nos.getLength(); indice++) {
			Node no = nos.item(indice);
			if (no instanceof Element elemento && nomeElemento(elemento).equalsIgnoreCase(nome)) {
				if (encontrado != null) {
					// A second match means the element is not unique, so the search stops at once.
					return null;
				}
				encontrado = elemento;
			}
		}
		return encontrado;
	}

	private static String textoFilhoUnico(Element pai, String nome) throws FalhaTecnicaLorlanex {
		String valor = "";
		boolean encontrado = false;
		for (Node filho = pai.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
			if (filho instanceof Element elemento && nomeElemento(elemento).equalsIgnoreCase(nome)) {
				if (encontrado) {
					throw respostaInvalida("A consulta SOAP do LORLANEX retornou o campo "
									+ nome + " duplicado.", null);
				}
				encontrado = true;
				String atual = elemento.getTextContent();
				// getTextContent also joins the text of nested descendants, and the result is
				// trimmed.
				valor = atual == null ? "" : atual.trim();
			}
		}
		return valor;
	}

	/**
	 * Prefers the namespace-aware local name; when there is none, the tag name is used with any
	 * prefix cut off, so soap:CODIGOHASH and CODIGOHASH compare equal.
	 */
	private static String nomeElemento(Element elemento) {
		String local = elemento.getLocalName();
		String nome = local == null || local.isBlank() ? elemento.getTagName() : local;
		int separador = nome.indexOf(':');
		return separador < 0 ? nome : nome.substring(separador + 1);
	}

	private static String primeiroNaoVazio(String primeira, String segunda) {
		// A null or blank first value yields the second value as it is, which may itself be blank.
		return primeira == null || primeira.isBlank() ? segunda : primeira;
	}

	private static String removerBom(String valor) {
		return valor.startsWith("\uFEFF") ? valor.substring(1) : valor;
	}

	private static FalhaTecnicaLorlanex respostaInvalida(String mensagem, Throwable causa) {
		// Returned rather than thrown, so callers write throw respostaInvalida(...) and the
		// compiler sees the branch end.
		return new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.RESPOSTA_INVALIDA, mensagem, false, causa);
	}
}
