/*
 * Mutable container for the values needed to save a note. It holds loosely typed scalar fields,
 * looked up case-insensitively, next to an emitter address object, a product list and several
 * tables of string rows. Scalar values go in through put and come out through readers that fall
 * back to "", 0, false or BigDecimal.ZERO when a value is missing or malformed. Each list setter
 * stores its own copy, with null replaced by an empty list, while each getter returns the stored
 * list itself.
 */
package financeiro.nfc.model;

import fiscal.nfe.ListDadosEmitente;
import fiscal.nfe.ProdutoList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NfeSalvarDados {
	/**
	 * Keys are stored in lowercase; put and valor both apply Locale.ROOT so lookups match no
	 * matter how the caller cases the key.
	 */
	private final Map<String, Object> valores = new HashMap<>();
	private ListDadosEmitente listEndereco;
	private List<ProdutoList> produtos = new ArrayList<>();
	private List<List<String>> notasReferenciadas = new ArrayList<>();
	private List<List<String>> pagamentos = new ArrayList<>();
	private List<List<String>> duplicatas = new ArrayList<>();
	private List<List<String>> reboques = new ArrayList<>();
	private List<List<String>> volumes = new ArrayList<>();
	private List<List<String>> lacresVolumes = new ArrayList<>();

	public void put(String chave, Object valor) {
		if (chave != null) {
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
		// Keeps only digits and minus signs, so "1.234" reads as 1234, while "12-3", or a value
		// past the int range, fails to parse and gives 0.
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
			// Converts any other Number through double, so exact digits of large longs can be
			// lost.
			return BigDecimal.valueOf(numero.doubleValue());
		}
		String texto = texto(chave)
				.replace("R$", "")
				.replace(" ", "")
				.trim();
		// With a comma present, the text is read as Brazilian format: "1.234,56" becomes
		// "1234.56".
		if (texto.contains(",")) {
			texto = texto.replace(".", "").replace(",", ".");
		} else if (texto.matches("-?\\d{1,3}(\\.\\d{3})+")) {
			texto = texto.replace(".", "");
		}
		if (texto.isBlank()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(texto);
		} catch (NumberFormatException ignored) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Has no default and no null replacement, so this returns null until setListEndereco is
	 * called.
	 */
	public ListDadosEmitente getListEndereco() {
		return listEndereco;
	}

	public void setListEndereco(ListDadosEmitente listEndereco) {
		this.listEndereco = listEndereco;
	}

	/**
	 * Returns the stored list itself, so a caller that adds to it changes this object's contents.
	 */
	public List<ProdutoList> getProdutos() {
		return produtos;
	}

	public void setProdutos(List<ProdutoList> produtos) {
		// Stores a shallow copy, or a new empty list for null, so the caller's list can change
		// later without affecting this object.
		this.produtos = listaOuVazia(produtos);
	}

	public List<List<String>> getNotasReferenciadas() {
		return notasReferenciadas;
	}

	public void setNotasReferenciadas(List<List<String>> notasReferenciadas) {
		this.notasReferenciadas = linhasOuVazio(notasReferenciadas);
	}

	public List<List<String>> getPagamentos() {
		return pagamentos;
	}

	public void setPagamentos(List<List<String>> pagamentos) {
		this.pagamentos = linhasOuVazio(pagamentos);
	}

	public List<List<String>> getDuplicatas() {
		return duplicatas;
	}

	public void setDuplicatas(List<List<String>> duplicatas) {
		this.duplicatas = linhasOuVazio(duplicatas);
	}

	public List<List<String>> getReboques() {
		return reboques;
	}

	public void setReboques(List<List<String>> reboques) {
		this.reboques = linhasOuVazio(reboques);
	}

	public List<List<String>> getVolumes() {
		return volumes;
	}

	public void setVolumes(List<List<String>> volumes) {
		this.volumes = linhasOuVazio(volumes);
	}

	public List<List<String>> getLacresVolumes() {
		return lacresVolumes;
	}

	public void setLacresVolumes(List<List<String>> lacresVolumes) {
		this.lacresVolumes = linhasOuVazio(lacresVolumes);
	}

	private Object valor(String chave) {
		return chave == null ? null : valores.get(chave.toLowerCase(Locale.ROOT));
	}

	private static List<ProdutoList> listaOuVazia(List<ProdutoList> lista) {
		return lista == null ? new ArrayList<>() : new ArrayList<>(lista);
	}

	/**
	 * Copies the outer list and each row, so neither level is shared with the caller; a null row
	 * becomes an empty row, and a null argument gives an empty table.
	 */
	private static List<List<String>> linhasOuVazio(List<List<String>> linhas) {
		List<List<String>> copia = new ArrayList<>();
		if (linhas == null) {
			return copia;
		}
		for (List<String> linha : linhas) {
			copia.add(linha == null ? new ArrayList<>() : new ArrayList<>(linha));
		}
		return copia;
	}
}
