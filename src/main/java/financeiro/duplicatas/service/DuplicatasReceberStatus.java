/*
 * Turns a stored duplicata status code ("1" to "7") plus due date into a display label, a totals
 * bucket and the amount to add to that bucket. It also turns the code into a seven-character
 * filter flag. Both paths first promote pending codes to their overdue forms when the due date has
 * passed. permiteReceber and bloqueiaRecebimento work on the labels produced by status, not on the
 * codes.
 */
package financeiro.duplicatas.service;

import java.math.BigDecimal;
import java.util.Date;

public final class DuplicatasReceberStatus {

    public static final String PENDENTE = "PENDENTE";
    public static final String PAGO = "PAGO";
    public static final String DELETADO = "DELETADO";
    public static final String FOI_RENEGOCIADO = "FOI RENEGOCIADO (DELETADO)";
    public static final String PENDENTE_RENEGOCIADO = "PENDENTE (RENEGOCIADO)";
    public static final String VENCIDO = "VENCIDO";
    public static final String VENCIDO_RENEGOCIADO = "VENCIDO RENEGOCIADO";

    private DuplicatasReceberStatus() {
    }

    /**
     * Unrenegotiated and renegotiated pending codes share the PENDENTE bucket, and both overdue
     * forms share VENCIDO. Only paid items add the fine (null counts as 0), and any unknown code
     * yields "erro" with bucket NENHUM and zero.
     */
    public static ResultadoStatus status(String id, Date vencimento, BigDecimal valor, BigDecimal multa, Date hoje) {
        String status = normalizarStatusExibicao(id, vencimento, hoje);
        switch (status) {
            case "1":
                return new ResultadoStatus(PENDENTE, Totalizador.PENDENTE, valor);
            case "2":
                return new ResultadoStatus(PAGO, Totalizador.PAGO, valor.add(nuloZero(multa)));
            case "3":
                return new ResultadoStatus(DELETADO, Totalizador.DELETADO, valor);
            case "4":
                return new ResultadoStatus(FOI_RENEGOCIADO, Totalizador.FOI_RENEGOCIADO, valor);
            case "5":
                return new ResultadoStatus(PENDENTE_RENEGOCIADO, Totalizador.PENDENTE, valor);
            case "6":
                return new ResultadoStatus(VENCIDO, Totalizador.VENCIDO, valor);
            case "7":
                return new ResultadoStatus(VENCIDO_RENEGOCIADO, Totalizador.VENCIDO, valor);
            default:
                return new ResultadoStatus("erro", Totalizador.NENHUM, BigDecimal.ZERO);
        }
    }

    /**
     * Each code maps to a string with a single '1' in one of seven positions. Code "7" and any
     * unknown code both give "1000000".
     */
    public static String filtro(String id, Date vencimento, Date hoje) {
        String status = normalizarStatusFiltro(id, vencimento, hoje);
        switch (status) {
            case "1":
                return "0001000";
            case "2":
                return "0010000";
            case "3":
                return "0100000";
            case "4":
                return "0000001";
            case "5":
                return "0000010";
            case "6":
                return "0000100";
            case "7":
            default:
                return "1000000";
        }
    }

    /**
     * Receipt is allowed only for the four pending or overdue labels. A label such as "erro" fails
     * both this and bloqueiaRecebimento.
     */
    public static boolean permiteReceber(String status) {
        return PENDENTE.equals(status)
                || PENDENTE_RENEGOCIADO.equals(status)
                || VENCIDO.equals(status)
                || VENCIDO_RENEGOCIADO.equals(status);
    }

    public static boolean bloqueiaRecebimento(String status) {
        return PAGO.equals(status) || DELETADO.equals(status) || FOI_RENEGOCIADO.equals(status);
    }

    private static String normalizarStatusExibicao(String id, Date vencimento, Date hoje) {
        String status = id;
        // Date.compareTo returns 1 only when hoje is strictly after the due date, so a duplicata
        // due today stays pending.
        if (hoje.compareTo(vencimento) == 1 && "1".equals(status)) {
            status = "6";
        }
        if (hoje.compareTo(vencimento) == 1 && "5".equals(status)) {
            status = "7";
        }
        return status;
    }

    private static String normalizarStatusFiltro(String id, Date vencimento, Date hoje) {
        String status = id;
        // For filtering, a due date strictly before hoje turns "1" into "7" and "5" into "6", and
        // the filter flags are chosen from those codes.
        if (vencimento.compareTo(hoje) == -1 && "1".equals(status)) {
            status = "7";
        }
        if (vencimento.compareTo(hoje) == -1 && "5".equals(status)) {
            status = "6";
        }
        return status;
    }

    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public enum Totalizador {
        PENDENTE,
        PAGO,
        DELETADO,
        FOI_RENEGOCIADO,
        VENCIDO,
        NENHUM
    }

    /**
     * Immutable result of status(). The constructor turns a null amount into zero, so
     * getValorTotalizar never returns null.
     */
    public static final class ResultadoStatus {

        private final String descricao;
        private final Totalizador totalizador;
        private final BigDecimal valorTotalizar;

        private ResultadoStatus(String descricao, Totalizador totalizador, BigDecimal valorTotalizar) {
            this.descricao = descricao;
            this.totalizador = totalizador;
            this.valorTotalizar = nuloZero(valorTotalizar);
        }

        public String getDescricao() {
            return descricao;
        }

        public Totalizador getTotalizador() {
            return totalizador;
        }

        public BigDecimal getValorTotalizar() {
            return valorTotalizar;
        }
    }
}
