/*
 * Describes the fields a pedido report can show and export, both for the per-order section and for
 * the summary by situação. It covers which fields each section allows and shows by default, their
 * labels, how a value is taken from a query item and turned into text, and how a selection is
 * validated, saved to preferences and read back.
 */
package relatorio.pedidorell.controller;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultasPedidosLocal;

/** Catálogo compartilhado de campos exibidos e exportados. */
final class PedidoCampos {
	enum Secao {
		PEDIDOS, RESUMO
	}

	enum Campo {
		PEDIDO, COMANDA, SITUACAO, DATA, VALOR_LIQUIDO, FUNCIONARIO, RESPONSAVEL, DINHEIRO, DEBITO, CREDITO, VR_VA,
		BANCO, CREDIARIO, VENDEDOR, DESCONTO, ACRESCIMO, VALOR_BRUTO, CLIENTE, CPF_CNPJ, PLACA, OBSERVACAO, QUANTIDADE,
		VALOR
	}

	/**
	 * PEDIDOS allows every field in declaration order except QUANTIDADE and VALOR, and allows
	 * COMANDA only when comanda is true, giving 21 or 20 fields; RESUMO allows just SITUACAO,
	 * QUANTIDADE and VALOR.
	 */
	static List<Campo> campos(final Secao secao, final boolean comanda) {
		return secao == Secao.RESUMO ? List.of(Campo.SITUACAO, Campo.QUANTIDADE, Campo.VALOR)
				: Arrays.stream(Campo.values())
						.filter(c -> c != Campo.QUANTIDADE && c != Campo.VALOR && (comanda || c != Campo.COMANDA))
						.toList();
	}

	/**
	 * The PEDIDOS default is seven fields, with COMANDA inserted right after PEDIDO when allowed,
	 * making eight; RESUMO defaults to all three of its fields.
	 */
	static List<Campo> padrao(final Secao secao, final boolean comanda) {
		if (secao == Secao.RESUMO)
			return campos(secao, comanda);
		final var lista = new ArrayList<>(List.of(Campo.PEDIDO, Campo.DATA, Campo.CLIENTE, Campo.FUNCIONARIO,
				Campo.VENDEDOR, Campo.SITUACAO, Campo.VALOR_LIQUIDO));
		if (comanda)
			lista.add(1, Campo.COMANDA);
		return List.copyOf(lista);
	}

	static String rotulo(final Campo campo) {
		return switch (campo) {
		case PEDIDO -> "Pedido";
		case COMANDA -> "Comanda";
		case SITUACAO -> "Situação";
		case DATA -> "Data / hora";
		case VALOR_LIQUIDO -> "Valor líquido";
		case FUNCIONARIO -> "Funcionário";
		case RESPONSAVEL -> "Responsável";
		case DINHEIRO -> "Dinheiro";
		case DEBITO -> "Débito";
		case CREDITO -> "Crédito";
		case VR_VA -> "VR / VA";
		case BANCO -> "Banco";
		case CREDIARIO -> "Crediário";
		case VENDEDOR -> "Vendedor";
		case DESCONTO -> "Desconto";
		case ACRESCIMO -> "Acréscimo";
		case VALOR_BRUTO -> "Valor bruto";
		case CLIENTE -> "Cliente";
		case CPF_CNPJ -> "CPF / CNPJ";
		case PLACA -> "Placa";
		case OBSERVACAO -> "Observação do cancelamento";
		case QUANTIDADE -> "Quantidade";
		case VALOR -> "Valor";
		};
	}

	/**
	 * Accepts a status either as its numeric code or as its constant name, so "3" and "FATURADO"
	 * both give "Pedido faturado"; unknown text is returned unchanged and null becomes empty.
	 */
	static String situacao(final String valor) {
		if (valor == null)
			return "";
		return switch (valor) {
		case "1", "ORCAMENTO" -> "Orçamento";
		case "2", "ABERTO", "PEDIDO_ABERTO" -> "Pedido aberto";
		case "3", "FATURADO" -> "Pedido faturado";
		case "4", "FATURADO_CANCELADO" -> "Pedido faturado cancelado";
		case "5", "ORCAMENTO_CANCELADO" -> "Orçamento cancelado";
		case "6", "ESTORNO" -> "Estorno de produto";
		case "7", "ABERTO_CANCELADO", "PEDIDO_ABERTO_CANCELADO" -> "Pedido aberto cancelado";
		case "TODAS", "TODOS" -> "Todas";
		default -> valor;
		};
	}

	/**
	 * Labels a filter or sort constant by its name; names not listed fall through to situacao, so
	 * a status constant such as TODAS still gets a label.
	 */
	static String filtro(final Enum<?> item) {
		if (item == null)
			return "";
		return switch (item.name()) {
		case "PEDIDO" -> "Número do pedido";
		case "DATA" -> "Data / hora";
		case "VALOR" -> "Valor líquido";
		case "VA_VR" -> "VR / VA";
		case "DINHEIRO" -> "Dinheiro";
		case "DEBITO" -> "Débito";
		case "CREDITO" -> "Crédito";
		case "BANCO" -> "Banco";
		case "CREDIARIO" -> "Crediário";
		case "VENDEDOR" -> "Vendedor";
		case "CLIENTE" -> "Cliente";
		default -> situacao(item.name());
		};
	}

	/**
	 * Fields an order row lacks (QUANTIDADE, VALOR) yield null, which formatar turns into empty
	 * text and the spreadsheet into a blank cell.
	 */
	static Object valor(final Campo campo, final ConsultasPedidosLocal.Item item) {
		return switch (campo) {
		case PEDIDO -> item.idPedido();
		case COMANDA -> item.comanda();
		case SITUACAO -> item.status();
		case DATA -> item.dataHora();
		case VALOR_LIQUIDO -> item.valorLiquido();
		case FUNCIONARIO -> item.funcionario();
		case RESPONSAVEL -> item.responsavel();
		case DINHEIRO -> item.dinheiro();
		case DEBITO -> item.debito();
		case CREDITO -> item.credito();
		case VR_VA -> item.vrVa();
		case BANCO -> item.banco();
		case CREDIARIO -> item.crediario();
		case VENDEDOR -> item.vendedor();
		case DESCONTO -> item.desconto();
		case ACRESCIMO -> item.acrescimo();
		case VALOR_BRUTO -> item.valorBruto();
		case CLIENTE -> item.cliente();
		case CPF_CNPJ -> item.cpfCnpj();
		case PLACA -> item.placa();
		case OBSERVACAO -> item.observacao();
		default -> null;
		};
	}

	static Object valor(final Campo campo, final ConsultasPedidosLocal.ResumoStatus item) {
		return switch (campo) {
		case SITUACAO -> item.status();
		case QUANTIDADE -> item.quantidade();
		case VALOR -> item.valor();
		default -> null;
		};
	}

	/**
	 * SITUACAO is checked first so a status is translated whatever its type; dates print as
	 * dd/MM/yyyy HH:mm and BigDecimal as Brazilian currency, so 1234.5 becomes R$ 1.234,50.
	 */
	static String formatar(final Campo campo, final Object valor) {
		if (valor == null)
			return "";
		if (campo == Campo.SITUACAO)
			return situacao(valor.toString());
		if (valor instanceof LocalDateTime data)
			return data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
		if (valor instanceof BigDecimal numero)
			return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(numero);
		return valor.toString();
	}

	/**
	 * Rejects a null or empty selection, a null entry, a repeated field (the set comes out smaller
	 * than the list) or a field the section does not allow, such as PEDIDO in RESUMO or COMANDA
	 * when comanda is false.
	 */
	static void validar(final Secao secao, final List<Campo> selecao, final boolean comanda) {
		if (selecao == null || selecao.isEmpty() || selecao.stream().anyMatch(Objects::isNull)
				|| new HashSet<>(selecao).size() != selecao.size() || !campos(secao, comanda).containsAll(selecao))
			throw new IllegalArgumentException("Selecione ao menos um campo válido, sem repetições.");
	}

	/**
	 * Joins the SHA-256 hash of the company's UTF-8 text, written as 64 hex characters, with the
	 * user number, so user 7 ends in /usuario-7; the checked exception is rethrown unchecked.
	 */
	static String chave(final String empresa, final int usuario) {
		try {
			final var digest = MessageDigest.getInstance("SHA-256")
					.digest(empresa.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest) + "/usuario-" + usuario;
		} catch (final NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Reads a comma list stored under the section name, such as "PEDIDO,DATA". It skips unknown
	 * names and fields not allowed now, and keeps the first of any repeats. It falls back to
	 * padrao when nothing is left, when preferences are null or when access throws
	 * SecurityException.
	 */
	static List<Campo> ler(final Preferences preferencias, final Secao secao, final boolean comanda) {
		if (preferencias == null)
			return padrao(secao, comanda);
		try {
			final var lista = new LinkedHashSet<Campo>();
			for (final var nome : preferencias.get(secao.name(), "").split(",")) {
				try {
					final var campo = Campo.valueOf(nome);
					if (campos(secao, comanda).contains(campo))
						lista.add(campo);
				} catch (final IllegalArgumentException ignored) {
				}
			}
			return lista.isEmpty() ? padrao(secao, comanda) : List.copyOf(lista);
		} catch (final SecurityException exception) {
			return padrao(secao, comanda);
		}
	}

	/**
	 * Validation runs before anything is stored, so an invalid selection writes nothing; null
	 * preferences raise SecurityException, the same type ler treats as unavailable storage.
	 */
	static void salvar(final Preferences preferencias, final Secao secao, final List<Campo> campos,
			final boolean comanda) {
		validar(secao, campos, comanda);
		if (preferencias == null)
			throw new SecurityException("Preferências indisponíveis.");
		preferencias.put(secao.name(), campos.stream().map(Campo::name).collect(Collectors.joining(",")));
	}
}
