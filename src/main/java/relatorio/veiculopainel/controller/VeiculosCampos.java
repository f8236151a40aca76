/*
 * Describes the columns a user can pick for the vehicle product report. Campo lists them, rotulo
 * gives each a header label, valor reads the matching value from a query item, and formatar turns
 * that value into Brazilian display text. The selection is stored in Preferences under the key
 * CAMPOS as comma-separated enum names. salvar writes it only after validar accepts it, and ler
 * reads it back in order, falling back to padrao. Because rotulo and valor are exhaustive switch
 * expressions, a new Campo constant needs a case in both before the code compiles.
 */
package relatorio.veiculopainel.controller;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultasVeiculosLocal;

final class VeiculosCampos {

    /**
     * Declaration order is the order campos() returns, and so the order of a full column list.
     */
    enum Campo {
        PLACA, MARCA, MODELO, ANO, CODIGO_BARRAS, CODIGO_PRODUTO, PRODUTO,
        CARACTERISTICA, QUANTIDADE, CUSTO, FATURAMENTO, MARGEM
    }

    private static final Locale BR = Locale.forLanguageTag("pt-BR");

    static List<Campo> campos() { return List.of(Campo.values()); }

    /**
     * Default selection of seven columns, used whenever nothing valid is stored or no preferences
     * are available.
     */
    static List<Campo> padrao() {
        return List.of(
                Campo.PLACA, Campo.MODELO, Campo.PRODUTO, Campo.QUANTIDADE,
                Campo.CUSTO, Campo.FATURAMENTO, Campo.MARGEM);
    }

    static String rotulo(Campo campo) {
        return switch (campo) {
            case PLACA -> "Placa";
            case MARCA -> "Marca";
            case MODELO -> "Modelo";
            case ANO -> "Ano";
            case CODIGO_BARRAS -> "Código de barras";
            case CODIGO_PRODUTO -> "Código do produto";
            case PRODUTO -> "Produto";
            case CARACTERISTICA -> "Característica";
            case QUANTIDADE -> "Quantidade";
            case CUSTO -> "Custo total";
            case FATURAMENTO -> "Faturamento";
            case MARGEM -> "Margem (R$)";
        };
    }

    static Object valor(Campo campo, ConsultasVeiculosLocal.Item item) {
        return switch (campo) {
            case PLACA -> item.placa();
            case MARCA -> item.marca();
            case MODELO -> item.modelo();
            case ANO -> item.ano();
            case CODIGO_BARRAS -> item.codigoBarras();
            case CODIGO_PRODUTO -> item.codigoProduto();
            case PRODUTO -> item.produto();
            case CARACTERISTICA -> item.caracteristica();
            case QUANTIDADE -> item.quantidade();
            case CUSTO -> item.custo();
            case FATURAMENTO -> item.faturamento();
            case MARGEM -> item.margem();
        };
    }

    /**
     * A null value shows as a dash in every column.
     */
    static String formatar(Campo campo, Object valor) {
        if (valor == null) return "—";
        if (valor instanceof BigDecimal numero) {
            // Quantities use plain number formatting. Every other BigDecimal column is shown as
            // Brazilian currency, so 1234.5 in CUSTO prints in reais with a comma as the decimal
            // separator, as R$ 1.234,50.
            NumberFormat formato = campo == Campo.QUANTIDADE
                    ? NumberFormat.getNumberInstance(BR)
                    : NumberFormat.getCurrencyInstance(BR);
            // Quantities show up to three decimals with no trailing zeros: 2.500 prints as 2,5 and
            // 10 prints as 10.
            if (campo == Campo.QUANTIDADE) {
                formato.setMinimumFractionDigits(0);
                formato.setMaximumFractionDigits(3);
            }
            return formato.format(numero);
        }
        // Values that are not BigDecimal, such as text or a year, are shown through toString
        // regardless of the column.
        return valor.toString();
    }

    /**
     * Rejects a null or empty list, a null entry and a repeated column, so every accepted list
     * maps each column to exactly one position.
     */
    static void validar(List<Campo> campos) {
        if (campos == null || campos.isEmpty()
                || campos.stream().anyMatch(Objects::isNull)
                || new HashSet<>(campos).size() != campos.size()) {
            throw new IllegalArgumentException("Selecione ao menos um campo válido, sem repetições.");
        }
    }

    /**
     * Builds a key from the SHA-256 hex digest of base, with null hashed as empty text, followed
     * by the user number: 64 hex characters, then "/usuario-7" for user 7.
     */
    static String chave(String base, int usuario) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Objects.requireNonNullElse(base, "")
                            .getBytes(StandardCharsets.UTF_8))) + "/usuario-" + usuario;
        } catch (NoSuchAlgorithmException erro) {
            // Every conforming JVM supplies SHA-256, so a missing algorithm is reported as an
            // unchecked state error.
            throw new IllegalStateException(erro);
        }
    }

    /**
     * Never throws: a null node, an unreadable node or a stored value with no known names all give
     * the defaults.
     */
    static List<Campo> ler(Preferences preferencias) {
        if (preferencias == null) return padrao();
        try {
            LinkedHashSet<Campo> selecionados = new LinkedHashSet<>();
            // A missing key yields no valid name, so the defaults are returned.
            for (String nome : preferencias.get("CAMPOS", "").split(",")) {
                try {
                    selecionados.add(Campo.valueOf(nome));
                } catch (IllegalArgumentException invalido) {
                    // Ignora nomes de campos desconhecidos.
                }
            }
            // The set drops repeats and keeps first positions, so "MARCA,PLACA,MARCA,XYZ" reads as
            // [MARCA, PLACA].
            return selecionados.isEmpty() ? padrao() : List.copyOf(selecionados);
        } catch (SecurityException inacessivel) {
            return padrao();
        }
    }

    /**
     * The list is checked before the node, so an invalid list fails with IllegalArgumentException
     * even when preferences are null.
     */
    static void salvar(Preferences preferencias, List<Campo> campos) {
        validar(campos);
        if (preferencias == null) {
            throw new SecurityException("Preferências indisponíveis.");
        }
        // Stored in the comma-separated form that ler parses, keeping the user's column order.
        preferencias.put("CAMPOS", campos.stream().map(Enum::name).collect(Collectors.joining(",")));
    }
}
