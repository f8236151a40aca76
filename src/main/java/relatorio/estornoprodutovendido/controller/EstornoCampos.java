/*
 * Holds the single list of report fields for sold product reversals and, for each field, its
 * label, how its value is read from a query item and how that value becomes display text. The
 * exporter and the chart both call these helpers, so every output shares the same order and
 * wording. Field selections are validated, then saved to and restored from Java Preferences as a
 * comma-separated list of enum names, falling back to a default set.
 */
package relatorio.estornoprodutovendido.controller;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultasEstornosVendidosLocal;

/** Contrato único de campos: ordem, rótulos, formatação e exportação. */
final class EstornoCampos {
    /**
     * Declaration order is the order of campos(). rotulo and valor switch over every constant with
     * no default, so a new constant will not compile until both handle it.
     */
    enum Campo {
        DATA, DEVOLUCAO, PEDIDO, PRODUTO, QUANTIDADE, VALOR, RESSARCIMENTO, SITUACAO,
        CODIGO_BARRAS, CODIGO_PRODUTO, CARACTERISTICA, FUNCIONARIO, JUSTIFICATIVA,
        CANCELADA_EM, MOTIVO_CANCELAMENTO
    }

    private EstornoCampos() { }

    static List<Campo> campos() { return List.of(Campo.values()); }

    /**
     * The default selection is the first eight constants. It is used whenever stored preferences
     * are missing, unreadable or give no known name.
     */
    static List<Campo> padrao() {
        return List.of(Campo.DATA, Campo.DEVOLUCAO, Campo.PEDIDO, Campo.PRODUTO,
                Campo.QUANTIDADE, Campo.VALOR, Campo.RESSARCIMENTO, Campo.SITUACAO);
    }

    /**
     * Matches on the enum's name, so it works for any filter or ordering enum. Names not listed
     * fall through to the situation labels, so CONCLUIDA gives "Concluída", and unknown names come
     * back unchanged.
     */
    static String filtro(Enum<?> valor) {
        if (valor == null) return "";
        return switch (valor.name()) {
            case "TODAS" -> "Todas";
            case "TODOS" -> "Todos";
            case "DATA_CRESCENTE" -> "Mais antigos";
            case "DATA_DECRESCENTE" -> "Mais recentes";
            case "PRODUTO" -> "Produto";
            case "PEDIDO" -> "Pedido";
            case "VALOR_CRESCENTE" -> "Menor valor";
            case "VALOR_DECRESCENTE" -> "Maior valor";
            default -> formatar(Campo.SITUACAO, valor.name());
        };
    }

    static String rotulo(Campo campo) {
        return switch (campo) {
            case DATA -> "Data / hora";
            case DEVOLUCAO -> "Devolução";
            case PEDIDO -> "Pedido";
            case PRODUTO -> "Produto";
            case QUANTIDADE -> "Quantidade";
            case VALOR -> "Valor";
            case RESSARCIMENTO -> "Ressarcimento";
            case SITUACAO -> "Situação";
            case CODIGO_BARRAS -> "Código de barras";
            case CODIGO_PRODUTO -> "Código do produto";
            case CARACTERISTICA -> "Característica";
            case FUNCIONARIO -> "Funcionário";
            case JUSTIFICATIVA -> "Justificativa";
            case CANCELADA_EM -> "Cancelada em";
            case MOTIVO_CANCELAMENTO -> "Motivo do cancelamento";
        };
    }

    static Object valor(Campo campo, ConsultasEstornosVendidosLocal.Item item) {
        return switch (campo) {
            case DATA -> item.dataHora();
            case DEVOLUCAO -> item.idDevolucao();
            case PEDIDO -> item.idPedido();
            case PRODUTO -> item.produto();
            case QUANTIDADE -> item.quantidade();
            case VALOR -> item.valorEstorno();
            case RESSARCIMENTO -> item.ressarcimento();
            case SITUACAO -> item.situacao();
            case CODIGO_BARRAS -> item.codigoBarras();
            case CODIGO_PRODUTO -> item.codigoProduto();
            case CARACTERISTICA -> item.caracteristica();
            case FUNCIONARIO -> item.funcionario();
            case JUSTIFICATIVA -> item.justificativa();
            case CANCELADA_EM -> item.canceladaEm();
            case MOTIVO_CANCELAMENTO -> item.motivoCancelamento();
        };
    }

    static String formatar(Campo campo, Object valor) {
        if (valor == null) return "";
        if (valor instanceof LocalDateTime data) {
            return data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        }
        if (valor instanceof BigDecimal numero) {
            // Only VALOR is shown as pt-BR currency. Other decimals use plain pt-BR numbers with
            // no thousands separator and up to three decimals, so 1234.5 becomes "1234,5".
            NumberFormat formato = campo == Campo.VALOR
                    ? NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
                    : NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR"));
            if (campo != Campo.VALOR) {
                formato.setGroupingUsed(false);
                formato.setMaximumFractionDigits(3);
            }
            return formato.format(numero);
        }
        // Only RESSARCIMENTO and SITUACAO map stored constant names to Portuguese labels; every
        // other value that is neither a date nor a decimal is printed with toString.
        if (campo != Campo.RESSARCIMENTO && campo != Campo.SITUACAO) return valor.toString();
        return switch (valor.toString()) {
            case "CONCLUIDA" -> "Concluída";
            case "CANCELADA" -> "Cancelada";
            case "INICIADA" -> "Iniciada";
            case "DINHEIRO" -> "Dinheiro";
            case "CREDITO" -> "Crédito";
            case "TROCA" -> "Troca";
            default -> valor.toString();
        };
    }

    /**
     * Rejects null, empty, null entries and repeats. Repeats are found by comparing sizes: [DATA,
     * DATA] gives a set of 1 against a list of 2.
     */
    static void validar(List<Campo> selecao) {
        if (selecao == null || selecao.isEmpty() || selecao.stream().anyMatch(Objects::isNull)
                || new HashSet<>(selecao).size() != selecao.size()) {
            throw new IllegalArgumentException("Selecione ao menos um campo, sem repetições.");
        }
    }

    /**
     * Gives the SHA-256 digest of the UTF-8 base as 64 lowercase hex characters, followed by
     * "/usuario-" and the user number. SHA-256 is required on every Java platform, so the catch
     * only wraps a checked exception.
     */
    static String chave(String base, int usuario) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(base.getBytes(StandardCharsets.UTF_8))) + "/usuario-" + usuario;
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IllegalStateException(impossivel);
        }
    }

    static List<Campo> ler(Preferences preferencias) {
        if (preferencias == null) return padrao();
        try {
            LinkedHashSet<Campo> selecao = new LinkedHashSet<>();
            for (String nome : preferencias.get("campos", "").split(",")) {
                // Unknown names are skipped, and the linked set drops repeats while keeping the
                // first order, so "DATA,XYZ,DATA,VALOR" reads as [DATA, VALOR]. An empty stored
                // value splits into one empty name and ends in the default.
                try { selecao.add(Campo.valueOf(nome)); } catch (IllegalArgumentException ignorado) { }
            }
            return selecao.isEmpty() ? padrao() : List.copyOf(selecao);
        } catch (SecurityException indisponivel) {
            return padrao();
        }
    }

    static void salvar(Preferences preferencias, List<Campo> selecao) {
        validar(selecao);
        // Validation runs first, so a bad selection is reported even without preferences. A null
        // node raises the same exception type that ler treats as unavailable.
        if (preferencias == null) throw new SecurityException("Preferências indisponíveis.");
        preferencias.put("campos", selecao.stream().map(Enum::name).collect(Collectors.joining(",")));
    }
}
