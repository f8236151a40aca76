/*
 * Parses an OFX bank statement, in header-plus-tag or XML form, into the Ofx model by finding tags
 * with regular expressions rather than a parser, so tags with no closing tag still work. The bytes
 * are decoded with a charset picked from the file's own declarations. Account and period fields
 * come from the first matching tag anywhere in the text, and each STMTTRN block becomes one
 * Stmttrn once its required fields pass checks. A missing required field, a bad date or amount, or
 * no transactions at all ends the read with an IOException.
 */
package financeiro.conciliacao.model;

import financeiro.conciliacao.dao.OfxDAO;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfxReader {

	/**
	 * Case-insensitive and spanning lines, it captures a transaction body up to, but not
	 * consuming, its closing tag, the next opening tag, the end of the list or the end of input,
	 * so <STMTTRN>a<STMTTRN>b yields two bodies.
	 */
	private static final Pattern BLOCO_TRANSACAO = Pattern.compile(
			"(?is)<\\s*STMTTRN\\s*>(.*?)(?=<\\s*/\\s*STMTTRN\\s*>|<\\s*STMTTRN\\s*>|<\\s*/\\s*BANKTRANLIST\\s*>|\\z)");

	/**
	 * Multiline mode lets ^ anchor at each line start, and the first match anywhere in the decoded
	 * text wins.
	 */
	private static final Pattern CABECALHO_CHARSET = Pattern.compile("(?im)^\\s*CHARSET\\s*:\\s*([^\\r\\n]+)");

	private static final Pattern CABECALHO_ENCODING = Pattern.compile("(?im)^\\s*ENCODING\\s*:\\s*([^\\r\\n]+)");

	private static final Pattern XML_ENCODING = Pattern.compile("(?is)<\\?xml[^>]*encoding\\s*=\\s*['\"]([^'\"]+)['\"]");

	private static final DateTimeFormatter DATA_OFX = DateTimeFormatter.BASIC_ISO_DATE;

	/**
	 * Building the object reads the file and passes the result to OfxDAO.salvar at once, so any
	 * parse or storage failure becomes the constructor's exception.
	 */
	public OfxReader(String filePath) throws Exception {
		new OfxDAO().salvar(lerArquivo(filePath));
	}

	public static Ofx lerArquivo(String filePath) throws IOException {
		return lerArquivo(Path.of(filePath));
	}

	public static Ofx lerArquivo(Path arquivo) throws IOException {
		byte[] bytes = Files.readAllBytes(arquivo);
		String conteudo = new String(bytes, detectarCharset(bytes));
		return interpretar(conteudo);
	}

	static Ofx interpretar(String conteudo) throws IOException {
		if (conteudo == null || conteudo.isBlank()) {
			throw new IOException("O arquivo OFX está vazio.");
		}

		BankAcctFrom conta = new BankAcctFrom();
		conta.setBankId(valorTag(conteudo, "BANKID"));
		conta.setBranchId(valorTag(conteudo, "BRANCHID"));
		// ACCTID is the only required account field; ACCTTYPE falls back to CHECKING and the
		// others may stay null.
		conta.setAcctId(obrigatorio(valorTag(conteudo, "ACCTID"), "ACCTID"));
		conta.setAcctType(valorPadrao(valorTag(conteudo, "ACCTTYPE"), "CHECKING"));

		BankTranList lista = new BankTranList();
		// The period dates are optional, but a value that is present must still pass date
		// validation.
		lista.setDtStart(normalizarDataOpcional(valorTag(conteudo, "DTSTART"), "DTSTART"));
		lista.setDtEnd(normalizarDataOpcional(valorTag(conteudo, "DTEND"), "DTEND"));

		ArrayList<Stmttrn> transacoes = new ArrayList<>();
		Matcher matcher = BLOCO_TRANSACAO.matcher(conteudo);
		int numero = 0;

		while (matcher.find()) {
			numero++;
			String bloco = matcher.group(1);

			Stmttrn transacao = new Stmttrn();
			transacao.setTrnType(valorPadrao(valorTag(bloco, "TRNTYPE"), "OTHER"));
			transacao.setDtPosted(normalizarData(
					obrigatorio(valorTag(bloco, "DTPOSTED"), "DTPOSTED da transação " + numero),
					"DTPOSTED da transação " + numero));
			transacao.setTrNamt(validarValor(
					obrigatorio(valorTag(bloco, "TRNAMT"), "TRNAMT da transação " + numero), numero));
			transacao.setFitId(obrigatorio(valorTag(bloco, "FITID"), "FITID da transação " + numero));
			transacao.setCheckNum(valorTag(bloco, "CHECKNUM"));
			transacao.setRefNum(valorTag(bloco, "REFNUM"));
			transacao.setPayeeid(valorTag(bloco, "PAYEEID"));
			// MEMO falls back to NAME, and stays null when both are absent.
			transacao.setMemo(valorPadrao(valorTag(bloco, "MEMO"), valorTag(bloco, "NAME")));
			transacoes.add(transacao);
		}

		if (transacoes.isEmpty()) {
			throw new IOException("Nenhuma transação STMTTRN válida foi encontrada no OFX.");
		}

		lista.setListStmttrn(transacoes);

		BankMsgRsV1 banco = new BankMsgRsV1();
		banco.setBankAcctFrom(conta);
		banco.setBankTranList(lista);

		SignonMsgsRsV1 identificacao = new SignonMsgsRsV1();
		identificacao.setOrg(valorTag(conteudo, "ORG"));

		Ofx ofx = new Ofx();
		ofx.setBankMsgRsV1(banco);
		ofx.setSignonMsgsRsV1(identificacao);
		return ofx;
	}

	/**
	 * ISO-8859-1 maps every byte to one character, so the ASCII header can be searched before the
	 * real encoding is known. The order is CHARSET, then ENCODING only if it mentions UTF, then
	 * the XML declaration; CHARSET:NONE with ENCODING:UTF-8 gives UTF-8.
	 */
	private static Charset detectarCharset(byte[] bytes) {
		String cabecalho = new String(bytes, StandardCharsets.ISO_8859_1);
		String nome = encontrar(CABECALHO_CHARSET, cabecalho);

		if (nome == null || "NONE".equalsIgnoreCase(nome)) {
			String codificacao = encontrar(CABECALHO_ENCODING, cabecalho);
			if (codificacao != null && codificacao.toUpperCase(Locale.ROOT).contains("UTF")) {
				nome = codificacao;
			}
		}

		if (nome == null) {
			nome = encontrar(XML_ENCODING, cabecalho);
		}

		if (nome == null) {
			return StandardCharsets.ISO_8859_1;
		}

		// Only UTF-8 and windows-1252 are recognised, by substring; any other name, such as
		// UTF-16, falls back to ISO-8859-1.
		String normalizado = nome.trim().toUpperCase(Locale.ROOT);

		if (normalizado.contains("UTF-8") || normalizado.contains("UTF8")) {
			return StandardCharsets.UTF_8;
		}

		if (normalizado.contains("1252") || normalizado.contains("WINDOWS")) {
			return Charset.forName("windows-1252");
		}

		return StandardCharsets.ISO_8859_1;
	}

	private static String encontrar(Pattern pattern, String texto) {
		Matcher matcher = pattern.matcher(texto);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	private static String valorTag(String bloco, String tag) {
		// The value runs from the opening tag to the next '<' or line break, which serves both
		// unclosed tags and <TAG>value</TAG>. Because '>' must follow the name, a tag never
		// matches a longer name sharing its prefix.
		Pattern pattern = Pattern.compile("(?is)<\\s*" + Pattern.quote(tag) + "\\s*>\\s*([^<\\r\\n]*)");
		Matcher matcher = pattern.matcher(bloco);

		if (!matcher.find()) {
			return null;
		}

		String valor = matcher.group(1).trim();
		return valor.isEmpty() ? null : desescapar(valor);
	}

	private static String desescapar(String valor) {
		return valor.replace("&amp;", "&")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&apos;", "'");
	}

	private static String obrigatorio(String valor, String campo) throws IOException {
		if (valor == null || valor.isBlank()) {
			throw new IOException("Campo obrigatório ausente no OFX: " + campo + ".");
		}

		return valor.trim();
	}

	private static String valorPadrao(String valor, String padrao) {
		return valor == null || valor.isBlank() ? padrao : valor.trim();
	}

	private static String normalizarDataOpcional(String valor, String campo) throws IOException {
		return valor == null ? null : normalizarData(valor, campo);
	}

	private static String normalizarData(String valor, String campo) throws IOException {
		// Keeping only digits and the first eight of them turns a stamp like
		// yyyyMMddHHmmss.XXX[-3:BRT] into yyyyMMdd. The strict ISO basic parse then rejects
		// impossible months and days, and the compact string is returned, not a LocalDate.
		String digitos = valor.replaceAll("[^0-9]", "");

		if (digitos.length() < 8) {
			throw new IOException("Data inválida no campo " + campo + ": " + valor + ".");
		}

		String data = digitos.substring(0, 8);

		try {
			LocalDate.parse(data, DATA_OFX);
			return data;
		} catch (DateTimeParseException e) {
			throw new IOException("Data inválida no campo " + campo + ": " + valor + ".", e);
		}
	}

	private static String validarValor(String valor, int numero) throws IOException {
		// A decimal comma becomes a point, so -12,50 is stored as -12.50, while a grouped 1.234,56
		// becomes 1.234.56 and fails the BigDecimal check.
		String normalizado = valor.trim().replace(",", ".");

		try {
			new BigDecimal(normalizado);
			return normalizado;
		} catch (NumberFormatException e) {
			throw new IOException("Valor inválido na transação " + numero + ": " + valor + ".", e);
		}
	}
}
