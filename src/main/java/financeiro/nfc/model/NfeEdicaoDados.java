/*
 * Case-insensitive key-value store that turns loosely typed values into text, int, boolean,
 * BigDecimal or Timestamp. Values go in through put and come out through the typed readers, which
 * all look keys up through valor. No reader throws on a missing or malformed value; each falls
 * back to "", 0, false, BigDecimal.ZERO or null.
 */
package financeiro.nfc.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NfeEdicaoDados {
	private final Map<String, Object> valores = new HashMap<>();

	public void put(String chave, Object valor) {
		if (chave != null) {
			// Keys are lowercased with Locale.ROOT here and in valor, so "Numero" and "NUMERO"
			// name the same entry; a null key is silently dropped.
			valores.put(chave.toLowerCase(Locale.ROOT), valor);
		}
	}

	public String texto(String chave) {
		Object valor = valor(chave);
		return valor == null ? "" : valor.toString();
	}

	public int inteiro(String chave) {
		Object valor = valor(chave);
		if (valor instanceof Number numero) {
			return numero.intValue();
		}
		// Non-number values keep only digits and minus signs: "R$ 1.234" gives "1234". A result
		// such as "12-3", or one beyond the int range, fails to parse and yields 0.
		String texto = texto(chave).replaceAll("[^0-9-]", "");
		if (texto.isBlank() || "-".equals(texto)) {
			return 0;
		}
		try {
			return Integer.parseInt(texto);
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	public boolean bool(String chave) {
		Object valor = valor(chave);
		if (valor instanceof Boolean booleano) {
			return booleano;
		}
		if (valor instanceof Number numero) {
			return numero.intValue() != 0;
		}
		String texto = texto(chave);
		return "true".equalsIgnoreCase(texto) || "1".equals(texto);
	}

	public BigDecimal decimal(String chave) {
		Object valor = valor(chave);
		if (valor instanceof BigDecimal decimal) {
			return decimal;
		}
		if (valor instanceof Number numero) {
			// Goes through double, so a Long or Float may lose exact digits before conversion.
			return BigDecimal.valueOf(numero.doubleValue());
		}
		// Reads Brazilian money text: "R$ 1.234,56" loses the symbol, space and dots, then the
		// comma becomes a point, giving "1234.56".
		String texto = texto(chave)
				.replace("R$", "")
				.replace(" ", "")
				.replace(".", "")
				.replace(",", ".")
				.trim();
		if (texto.isBlank()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(texto);
		} catch (NumberFormatException ignored) {
			return BigDecimal.ZERO;
		}
	}

	public Timestamp timestamp(String chave) {
		Object valor = valor(chave);
		// Only an actual Timestamp is returned; a string or any other type yields null.
		return valor instanceof Timestamp timestamp ? timestamp : null;
	}

	private Object valor(String chave) {
		return chave == null ? null : valores.get(chave.toLowerCase(Locale.ROOT));
	}
}
