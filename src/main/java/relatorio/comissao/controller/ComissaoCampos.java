/*
 * Defines which fields each commission report section can show, the label of each field, how each
 * field's value is read from a row and turned into text, and how a user's field selection is
 * checked and kept in Preferences. campos gives the allowed fields and their default order for
 * each section, and validar, ler and salvar all measure a selection against it. valor picks a
 * getter by row type, and formatar renders the result by its Java type, with TAXA and QUANTIDADE
 * given their own number formats.
 */
package relatorio.comissao.controller;

import static relatorio.consulta.ConsultasComissoes.Campo.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultasComissoes.Campo;
import relatorio.consulta.ConsultasComissoes.Secao;
import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

final class ComissaoCampos {
    private ComissaoCampos() {}

    /**
     * The list order is the default column order, and it is also the set of fields a selection may
     * contain for that section.
     */
    static List<Campo> campos(Secao secao) {
        return switch (secao) {
            case RESUMO -> List.of(VENDEDOR, BRUTO, DINHEIRO, CARTAO, BANCO, POSPAGO, ACRESCIMO, DESCONTO, LIQUIDO);
            case PEDIDOS -> List.of(PEDIDO, DATA, LIQUIDO, COMISSAO, CLIENTE, CPF);
            case ITENS -> List.of(PEDIDO, LIQUIDO, TAXA, COMISSAO, QUANTIDADE, CODIGO_BARRAS, CODIGO_PRODUTO, PRODUTO, CARACTERISTICA);
        };
    }

    /**
     * LIQUIDO is the only field whose label depends on the section.
     */
    static String rotulo(Campo campo, Secao secao) {
        return switch (campo) {
            case VENDEDOR -> "Vendedor";
            case BRUTO -> "Faturado Bruto";
            case DINHEIRO -> "Dinheiro";
            case CARTAO -> "Cartão";
            case BANCO -> "Banco";
            case POSPAGO -> "PosPago";
            case ACRESCIMO -> "Acréscimos";
            case DESCONTO -> "Desconto";
            case LIQUIDO -> secao == Secao.RESUMO ? "Faturado Líquido"
                    : secao == Secao.PEDIDOS ? "Valor Pedido" : "Valor Líquido";
            case PEDIDO -> "Pedido";
            case DATA -> "Data";
            case COMISSAO -> "Comissão";
            case CLIENTE -> "Cliente";
            case CPF -> "CPF/CNPJ";
            case TAXA -> "Taxa";
            case QUANTIDADE -> "Quantidade Vendida";
            case CODIGO_BARRAS -> "Cód Barras";
            case CODIGO_PRODUTO -> "Cód Produto";
            case PRODUTO -> "Produto";
            case CARACTERISTICA -> "Característica";
        };
    }

    /**
     * Rows of the order type answer the summary and order fields, and any other row is cast to the
     * stock type and answers the item fields. A field the row type lacks yields null, which
     * formatar shows as empty text. A row of a third type throws ClassCastException.
     */
    static Object valor(Campo campo, Object linha) {
        if (linha instanceof RelatorioComissaoPedidoObjeto p) {
            return switch (campo) {
                case VENDEDOR -> p.getNome();
                case BRUTO -> p.getValorBruto();
                case DINHEIRO -> p.getDinheiro();
                case CARTAO -> p.getCartao();
                case BANCO -> p.getCheque();
                case POSPAGO -> p.getPospago();
                case ACRESCIMO -> p.getAcresc();
                case DESCONTO -> p.getDesc();
                case LIQUIDO -> p.getValor();
                case PEDIDO -> p.getIdPedido();
                case DATA -> p.getDataHora();
                case COMISSAO -> p.getComissao();
                case CLIENTE -> p.getCliente();
                case CPF -> p.getCpf();
                default -> null;
            };
        }
        RelatorioComissaoEstoqueObjeto e = (RelatorioComissaoEstoqueObjeto) linha;
        return switch (campo) {
            case LIQUIDO -> e.getPrecoLiq();
            case PEDIDO -> e.getIdPedido();
            case COMISSAO -> e.getComissao();
            case TAXA -> e.getTaxa();
            case QUANTIDADE -> e.getQuantidade();
            case CODIGO_BARRAS -> e.getCodigoBarra();
            case CODIGO_PRODUTO -> e.getCodigoFabricante();
            case PRODUTO -> e.getProduto();
            case CARACTERISTICA -> e.getCaracteristicaProduto();
            default -> null;
        };
    }

    /**
     * Chooses the format by the value's type first and by the field second. For a BigDecimal, TAXA
     * gives a pt-BR percent with two decimals (0.05 becomes 5,00%). QUANTIDADE gives up to three
     * decimals with no grouping (1234.5 becomes 1234,5). Every other field gives Brazilian
     * currency (1234.5 becomes 1.234,50 after the R$ sign). Values of any other type use toString.
     */
    static String formatar(Campo campo, Object valor) {
        if (valor == null) return "";
        if (valor instanceof Timestamp data) {
            return data.toLocalDateTime().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        }
        if (valor instanceof BigDecimal numero) {
            Locale local = Locale.forLanguageTag("pt-BR");
            if (campo == Campo.TAXA) {
                NumberFormat formato = NumberFormat.getPercentInstance(local);
                formato.setMinimumFractionDigits(2);
                formato.setMaximumFractionDigits(2);
                return formato.format(numero);
            }
            if (campo == Campo.QUANTIDADE) {
                NumberFormat formato = NumberFormat.getNumberInstance(local);
                formato.setGroupingUsed(false);
                formato.setMaximumFractionDigits(3);
                return formato.format(numero);
            }
            return NumberFormat.getCurrencyInstance(local).format(numero);
        }
        return valor.toString();
    }

    static void validar(Secao secao, List<Campo> selecao) {
        // Rejects an empty selection, any field outside the section's list and any repeat. For
        // example, PEDIDO listed twice gives a set of one against a list of two.
        if (selecao == null || selecao.isEmpty()
                || !campos(secao).containsAll(selecao)
                || new HashSet<>(selecao).size() != selecao.size()) {
            throw new IllegalArgumentException("Selecione pelo menos um campo válido, sem repetições.");
        }
    }

    /**
     * The SHA-256 hex digest always has 64 characters, whatever the length of base, and is
     * followed by the user number, such as "/usuario-7".
     */
    static String chave(String base, int usuario) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(base.getBytes(StandardCharsets.UTF_8))) + "/usuario-" + usuario;
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this checked exception is wrapped as
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    static List<Campo> ler(Preferences preferencias, Secao secao) {
        if (preferencias == null) return campos(secao);
        try {
            LinkedHashSet<Campo> lidos = new LinkedHashSet<>();
            // The stored value is a comma-separated list of field names. Unknown names and fields
            // not allowed in the section are skipped, and the LinkedHashSet drops repeats while
            // keeping the first order; for example, "PEDIDO,TAXA,PEDIDO" in PEDIDOS reads as
            // [PEDIDO]. A missing key gives an empty string, whose single empty name fails
            // valueOf, so the defaults are returned.
            for (String nome : preferencias.get(secao.name(), "").split(",")) {
                try {
                    Campo campo = Campo.valueOf(nome);
                    if (campos(secao).contains(campo)) lidos.add(campo);
                } catch (IllegalArgumentException ignored) {
                }
            }
            return lidos.isEmpty() ? campos(secao) : List.copyOf(lidos);
        } catch (SecurityException e) {
            return campos(secao);
        }
    }

    static void salvar(Preferences preferencias, Secao secao, List<Campo> selecao) {
        // Validation runs first, so an invalid selection is never stored. The joined names, such
        // as "DATA,PEDIDO", are the format that ler reads back.
        validar(secao, selecao);
        if (preferencias == null) throw new SecurityException("Preferências indisponíveis.");
        preferencias.put(secao.name(), selecao.stream().map(Enum::name).collect(Collectors.joining(",")));
    }
}
