/*
 * Holds the shared rules for the sales-profile report: the two sections (weekdays and hours), the
 * selectable columns and sort orders, and their labels. It also defines how each column's value is
 * computed and formatted for pt-BR, and how a column selection is validated and kept in Java
 * Preferences. Callers compute a cell with valor and then pass the result to formatar. salvar
 * writes comma-separated enum names, which ler parses back.
 */
package main.relatorio.perfil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultaPerfilVendas;

final class PerfilCampos {

    enum Secao {
        DIAS,
        HORAS
    }

    enum Campo {
        FAIXA, FATURAMENTO, PARTICIPACAO
    }

    enum Ordem {
        NATURAL, MAIOR_FATURAMENTO, MENOR_FATURAMENTO
    }

    private static final Locale BR = Locale.forLanguageTag("pt-BR");
    /**
     * Indexed by diaSemana() - 1, so day 1 gives "Segunda-feira" and day 7 gives "Domingo".
     */
    private static final List<String> DIAS = List.of("Segunda-feira", "Terça-feira",
            "Quarta-feira", "Quinta-feira", "Sexta-feira", "Sábado", "Domingo");

    static List<Campo> campos() {
        return List.of(Campo.values());
    }

    static List<Campo> padrao() {
        return campos();
    }

    static String rotulo(Secao secao) {
        return secao == Secao.DIAS ? "Dias da semana" : "Horas do dia";
    }

    static String rotulo(Ordem ordem) {
        return switch (ordem) {
            case NATURAL -> "Ordem natural";
            case MAIOR_FATURAMENTO -> "Maior faturamento";
            case MENOR_FATURAMENTO -> "Menor faturamento";
        };
    }

    static String rotulo(Campo campo) {
        return switch (campo) {
            case FAIXA -> "Faixa";
            case FATURAMENTO -> "Faturamento";
            case PARTICIPACAO -> "Participação";
        };
    }

    static String rotulo(Secao secao, Campo campo) {
        if (campo == Campo.FAIXA) {
            return secao == Secao.DIAS ? "Dia da semana" : "Horário";
        }
        return rotulo(campo);
    }

    static String faixa(Secao secao, ConsultaPerfilVendas.Faixa faixa) {
        // Hours are zero-padded using the root locale: hora 9 gives 09:00.
        return secao == Secao.DIAS
                ? DIAS.get(faixa.diaSemana() - 1)
                : String.format(Locale.ROOT, "%02d:00", faixa.hora());
    }

    static Object valor(Campo campo, ConsultaPerfilVendas.Faixa faixa, BigDecimal total) {
        return switch (campo) {
            // The section is inferred from the row itself: any diaSemana above zero is read as a
            // weekday; otherwise the row is treated as an hour.
            case FAIXA -> faixa(faixa.diaSemana() > 0 ? Secao.DIAS : Secao.HORAS, faixa);
            case FATURAMENTO -> faixa.faturamento();
            // Share is expressed in percentage points to eight decimals, rounded half up: 250 of a
            // 1000 total gives 25.00000000. A missing, zero or negative total, or a missing
            // revenue, yields null.
            case PARTICIPACAO -> total == null || total.signum() <= 0
                    || faixa.faturamento() == null
                    ? null
                    : faixa.faturamento().multiply(BigDecimal.valueOf(100))
                            .divide(total, 8, RoundingMode.HALF_UP);
        };
    }

    static String formatar(Campo campo, Object valor) {
        // Null values show as an em dash, which covers the unavailable cases returned by valor.
        if (valor == null) {
            return "—";
        }
        if (valor instanceof BigDecimal numero) {
            // Shares print with exactly two pt-BR decimals and a percent sign, so 25.5 becomes
            // 25,50%; any other BigDecimal is formatted as pt-BR currency.
            if (campo == Campo.PARTICIPACAO) {
                NumberFormat formato = NumberFormat.getNumberInstance(BR);
                formato.setMinimumFractionDigits(2);
                formato.setMaximumFractionDigits(2);
                formato.setRoundingMode(RoundingMode.HALF_UP);
                return formato.format(numero) + "%";
            }
            return NumberFormat.getCurrencyInstance(BR).format(numero);
        }
        // Text such as the range label is returned unchanged.
        return valor.toString();
    }

    static List<ConsultaPerfilVendas.Faixa> ordenar(Secao secao,
            List<ConsultaPerfilVendas.Faixa> faixas, Ordem ordem) {
        // Natural order is by weekday number or by hour. Both revenue orders fall back to it on
        // ties, so equal revenues keep their day or hour order.
        Comparator<ConsultaPerfilVendas.Faixa> natural = Comparator.comparingInt(
                f -> secao == Secao.DIAS ? f.diaSemana() : f.hora());
        Comparator<ConsultaPerfilVendas.Faixa> comparador = switch (ordem) {
            case NATURAL -> natural;
            case MAIOR_FATURAMENTO -> Comparator
                    .comparing(ConsultaPerfilVendas.Faixa::faturamento, Comparator.reverseOrder())
                    .thenComparing(natural);
            case MENOR_FATURAMENTO -> Comparator
                    .comparing(ConsultaPerfilVendas.Faixa::faturamento)
                    .thenComparing(natural);
        };
        // Returns a new unmodifiable list and leaves the input in its given order.
        return faixas.stream().sorted(comparador).toList();
    }

    static void validar(List<Campo> campos) {
        // Rejects null, empty, null entries and duplicates alike, all with the same message.
        if (campos == null || campos.isEmpty()
                || campos.stream().anyMatch(Objects::isNull)
                || new HashSet<>(campos).size() != campos.size()) {
            throw new IllegalArgumentException("Selecione ao menos um campo, sem repetições.");
        }
    }

    // Chave de preferências: hash SHA-256 da base seguido do código do usuário.
    static String chave(String base, int usuario) {
        try {
            // A null base is hashed as if empty. SHA-256 is required on every Java platform, so
            // the catch only wraps a checked exception that is not expected to occur.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Objects.requireNonNullElse(base, "")
                            .getBytes(StandardCharsets.UTF_8)))
                    + "/usuario-" + usuario;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Campo> ler(Preferences preferencias, Secao secao) {
        if (preferencias == null) {
            return padrao();
        }
        try {
            LinkedHashSet<Campo> campos = new LinkedHashSet<>();
            // A missing key yields an empty piece that fails valueOf like any unknown name.
            // Unknown names are skipped and repeats collapse in first-seen order, so
            // "PARTICIPACAO,X,FAIXA,FAIXA" gives [PARTICIPACAO, FAIXA].
            for (String nome : preferencias.get(secao.name(), "").split(",")) {
                try {
                    campos.add(Campo.valueOf(nome));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // When nothing usable remains, the result falls back to all fields, as it also does on
            // a SecurityException from the store.
            return campos.isEmpty() ? padrao() : List.copyOf(campos);
        } catch (SecurityException e) {
            return padrao();
        }
    }

    static void salvar(Preferences preferencias, Secao secao, List<Campo> campos) {
        // Validation comes first, so a bad selection fails with IllegalArgumentException before
        // the store is checked. A missing store is reported as a SecurityException, the same kind
        // ler absorbs.
        validar(campos);
        if (preferencias == null) {
            throw new SecurityException("Preferências indisponíveis.");
        }
        // Names are joined without spaces because ler passes each piece straight to valueOf.
        preferencias.put(secao.name(), campos.stream().map(Enum::name)
                .collect(Collectors.joining(",")));
    }
}
