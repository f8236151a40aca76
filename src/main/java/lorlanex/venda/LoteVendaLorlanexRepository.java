/*
 * Reserves stock lots for a sale in earliest-expiry-first order and checks the records around that
 * reservation. alocarFefo reads the product's lot and class settings and returns one uncontrolled
 * allocation when lot control is off. Otherwise it re-reads the product under a row lock, locks
 * the global balance and the active lots, requires the lot balances to sum to the global balance,
 * and lets calcularAlocacoes split the quantity. bloquearProdutosParaVenda locks products in
 * ascending id order on the sale's connection, validarBaixaEfetivada reads back a stock write
 * against its allocation, and ratearAjuste splits a money amount across allocations.
 */
package lorlanex.venda;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import lorlanex.core.DataLorlanex;

public final class LoteVendaLorlanexRepository {

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private LoteVendaLorlanexRepository() {
    }

    /**
     * Dry run on its own connection. The allocation is discarded, and the LORLANEX flag is derived
     * from the product class, so only stock, lot data and expiry are checked here.
     */
    public static void validarDisponibilidadeAntesDaVenda(int idProduto, BigDecimal quantidade) throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            ConfiguracaoProduto configuracao = consultarProduto(conexao, idProduto, false);
            // Passing classe != 0 as the reference flag makes validarReferenciaLorlanex pass for
            // every class, so this dry run cannot fail for missing LORLANEX data; the returned
            // allocations are ignored.
            alocarFefo(conexao, idProduto, quantidade, configuracao.classeLorlanex() != 0);
        }
    }

    /**
     * Locks the product rows that control lots or are LORLANEX-controlled. Sales sharing products
     * then cannot wait on each other in opposite order. Every id is validated before the first
     * lock, and a null list locks nothing.
     */
    public static void bloquearProdutosParaVenda(Connection conexao, Iterable<Integer> idsProdutos) throws SQLException {
        if (conexao == null) {
            throw new IllegalArgumentException("Conexao da venda nao informada.");
        }

        // Ordenados para bloquear sempre na mesma sequencia
        TreeSet<Integer> idsOrdenados = new TreeSet<>();

        if (idsProdutos != null) {
            for (Integer idProduto : idsProdutos) {
                // Every id is checked here while being collected, so a null or non-positive id
                // throws before the query loop takes any lock.
                if (idProduto == null || idProduto <= 0) {
                    throw new IllegalArgumentException("Produto invalido para reservar lote.");
                }

                idsOrdenados.add(idProduto);
            }
        }

        // Only products with lot control on or a nonzero class match, so other ids lock no row;
        // FOR UPDATE keeps a matched row locked until the connection's transaction ends.
        String sql = """
            SELECT id_produto
              FROM tbl_produto
             WHERE id_produto = ?
               AND (COALESCE(lote, 0) = 1
                 OR COALESCE(classesngpc, 0) <> 0)
             FOR UPDATE
            """;

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            for (Integer idProduto : idsOrdenados) {
                ps.setInt(1, idProduto);

                try (ResultSet rs = ps.executeQuery()) {
                    // The selected value is never used; the query runs only for the row lock it
                    // takes.
                    rs.next();
                }
            }
        }
    }

    public static List<AlocacaoLote> alocarFefo(
            Connection conexao,
            int idProduto,
            BigDecimal quantidade,
            boolean possuiReferenciaLorlanex
    ) throws SQLException {
        if (conexao == null) {
            throw new IllegalArgumentException("Conexao da venda nao informada.");
        }

        if (idProduto <= 0) {
            throw new IllegalArgumentException("Produto invalido para reservar lote.");
        }

        validarQuantidadeSolicitada(quantidade);

        // The first read takes no lock and decides the path, so products without lot control
        // return below without locking anything.
        ConfiguracaoProduto configuracao = consultarProduto(conexao, idProduto, false);
        validarReferenciaLorlanex(idProduto, configuracao.classeLorlanex(), possuiReferenciaLorlanex);

        if (!configuracao.controlaLote()) {
            // A controlled class with lot control off is treated as a registration error, not as a
            // common product.
            if (configuracao.classeLorlanex() != 0) {
                throw problema(
                        idProduto,
                        "Produto controlado sem controle de lote ativo. "
                      + "Corrija o cadastro antes da venda."
                );
            }

            // Common products get one allocation covering the whole quantity, with no lot fields
            // and controlado false.
            return List.of(AlocacaoLote.produtoComum(quantidade));
        }

        // The settings may have changed since the unlocked read, so they are read again under FOR
        // UPDATE and both checks are repeated on the locked values.
        configuracao = consultarProduto(conexao, idProduto, true);
        validarReferenciaLorlanex(idProduto, configuracao.classeLorlanex(), possuiReferenciaLorlanex);

        if (!configuracao.controlaLote()) {
            throw problema(
                    idProduto,
                    "O controle de lote do produto mudou durante a venda. Tente novamente."
            );
        }

        // Locks the product's global balance row; a missing row, or a null or negative balance,
        // throws.
        BigDecimal saldoGlobal = consultarSaldoGlobal(conexao, idProduto);

        List<LoteDisponivel> lotes = new ArrayList<>();
        LocalDate dataSaida = null;

        // Active lots are locked and come back in the same expiry order calcularAlocacoes applies;
        // data_saida is the database clock's current date in the São Paulo time zone, identical on
        // every row.
        String sql = """
            SELECT id_lote, lote, fabricacao, validade, quant,
                   (statement_timestamp() AT TIME ZONE 'America/Sao_Paulo')::date AS data_saida
              FROM tbl_lote
             WHERE id_produto = ?
               AND status = 1
             ORDER BY validade NULLS LAST, id_lote
             FOR UPDATE
            """;

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Date validade = rs.getDate("validade");
                    Date data = rs.getDate("data_saida");

                    // The date is taken from the first row that carries one.
                    if (dataSaida == null && data != null) {
                        dataSaida = data.toLocalDate();
                    }

                    lotes.add(new LoteDisponivel(
                            rs.getInt("id_lote"),
                            rs.getString("lote"),
                            rs.getDate("fabricacao") == null
                                    ? null
                                    : rs.getDate("fabricacao").toLocalDate(),
                            validade == null ? null : validade.toLocalDate(),
                            rs.getBigDecimal("quant")
                    ));
                }
            }
        }

        // With no active lot rows the sale date stays null, so it falls back to
        // DataLorlanex.hoje().
        if (dataSaida == null) {
            dataSaida = DataLorlanex.hoje();
        }

        // Reconciliation covers all active lots before any allocation, so a mismatch stops the
        // sale even when the first lots alone would cover the quantity.
        validarReconciliacao(idProduto, configuracao.nomeProduto(), saldoGlobal, lotes);

        return calcularAlocacoes(
                idProduto,
                configuracao.nomeProduto(),
                quantidade,
                dataSaida,
                lotes
        );
    }

    public static void validarBaixaEfetivada(
            Connection conexao,
            int idEstoque,
            AlocacaoLote alocacao
    ) throws SQLException {
        // Only allocations of lot-controlled products are checked; null and common-product
        // allocations return at once.
        if (alocacao == null || !alocacao.controlado()) {
            return;
        }

        // Reads the stock row written for the sale together with the current balance of the lot it
        // references; if either row is missing the join yields nothing and the method throws.
        String sql = """
            SELECT e.id_lote, e.quantidade, l.quant
              FROM tbl_estoque e
              JOIN tbl_lote l ON l.id_lote = e.id_lote
             WHERE e.id_estoque = ?
            """;

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idEstoque);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new java.sql.SQLException(
                            "A baixa do produto com lote nao preservou "
                          + "o lote reservado."
                    );
                }

                Integer idLoteGravado = (Integer) rs.getObject("id_lote");
                BigDecimal quantidadeGravada = rs.getBigDecimal("quantidade");
                BigDecimal saldoAtual = rs.getBigDecimal("quant");
                // The lot must have dropped by exactly the allocated amount: saldoAntes 5 and
                // quantidade 3 expect a lot balance of 2, and a balance of 1 left by another
                // change throws.
                BigDecimal saldoEsperado = alocacao.saldoAntes().subtract(alocacao.quantidade());

                // idLote is set for every controlled allocation built by calcularAlocacoes, and a
                // null stored lot id fails this equals check.
                if (!alocacao.idLote().equals(idLoteGravado)
                || diferente(alocacao.quantidade(), quantidadeGravada)
                || diferente(saldoEsperado, saldoAtual)) {
                    throw new java.sql.SQLException(
                            "O lote controlado mudou durante a baixa. "
                          + "A venda foi cancelada para evitar divergencia LORLANEX."
                    );
                }
            }
        }
    }

    /**
     * Splits a money total in proportion to quantity, each share rounded to cents; the caller
     * passes the sum of shares already returned as acumulado and marks the last call. Example:
     * total 10.00 over three parcels of 1 out of 3 gives 3.33, 3.33, then 10.00 - 6.66 = 3.34.
     */
    public static BigDecimal ratearAjuste(
            BigDecimal total,
            BigDecimal quantidadeParcial,
            BigDecimal quantidadeTotal,
            BigDecimal acumulado,
            boolean ultimaParcela
    ) {
        // A null total counts as zero, and the total is rounded to two places before any division.
        BigDecimal valorTotal = (total == null ? BigDecimal.ZERO : total)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal jaRateado = acumulado == null ? BigDecimal.ZERO : acumulado;

        validarQuantidadeSolicitada(quantidadeTotal);
        validarQuantidadeSolicitada(quantidadeParcial);

        if (quantidadeParcial.compareTo(quantidadeTotal) > 0) {
            throw new IllegalArgumentException("Parcela maior que a quantidade total da venda.");
        }

        // The last share ignores the quantities and takes whatever remains of the total, so the
        // shares add up to it exactly.
        if (ultimaParcela) {
            return valorTotal.subtract(jaRateado);
        }

        return valorTotal.multiply(quantidadeParcial)
                .divide(quantidadeTotal, 2, RoundingMode.HALF_UP);
    }

    /**
     * Overload without a product name, so error messages say informado in place of a quoted name.
     */
    static List<AlocacaoLote> calcularAlocacoes(
            int idProduto,
            BigDecimal quantidade,
            LocalDate dataSaida,
            List<LoteDisponivel> lotesDisponiveis
    ) {
        return calcularAlocacoes(idProduto, null, quantidade, dataSaida, lotesDisponiveis);
    }

    /**
     * Fills the requested quantity from lots ordered by earliest expiry, then lot id, with undated
     * lots last. Example: 7 requested from lot A (balance 4, expiring first) and lot B (balance 5)
     * gives A 4 and B 3; 12 requested from the same lots throws with Disponível 9 and Quantidade
     * solicitada 12.
     */
    static List<AlocacaoLote> calcularAlocacoes(
            int idProduto,
            String nomeProduto,
            BigDecimal quantidade,
            LocalDate dataSaida,
            List<LoteDisponivel> lotesDisponiveis
    ) {
        validarQuantidadeSolicitada(quantidade);

        if (dataSaida == null) {
            throw new IllegalArgumentException("Data efetiva da venda nao informada.");
        }

        // Sorting a copy leaves the caller's list in its order; a null list acts as empty and,
        // since the quantity is positive, ends in the insufficient-stock error.
        List<LoteDisponivel> lotes = new ArrayList<>(
                lotesDisponiveis == null ? List.of() : lotesDisponiveis
        );
        lotes.sort(Comparator
                .comparing(LoteDisponivel::validade, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingInt(LoteDisponivel::idLote));

        BigDecimal restante = quantidade;
        List<AlocacaoLote> alocacoes = new ArrayList<>();

        for (LoteDisponivel lote : lotes) {
            // The loop stops once the quantity is covered, so later lots are neither validated nor
            // allocated.
            if (restante.signum() == 0) {
                break;
            }

            // A null lot, a null balance or a negative balance always fails validarLoteFefo, so
            // this throws before the balance is dereferenced below.
            if (lote == null
            || lote.saldo() == null
            || lote.saldo().signum() < 0) {
                validarLoteFefo(
                        idProduto,
                        nomeProduto,
                        lote,
                        dataSaida
                );
            }

            // Zero-balance lots are skipped without validation, even when their dates are missing
            // or past.
            if (lote.saldo().signum() == 0) {
                continue;
            }

            // Lots that supply stock must pass every lot check; because expired lots sort first,
            // an expired lot with balance stops the sale instead of being skipped.
            validarLoteFefo(
                    idProduto,
                    nomeProduto,
                    lote,
                    dataSaida
            );

            // Takes the whole lot balance or only what is still missing, whichever is smaller.
            BigDecimal parcial = lote.saldo().min(restante);

            // saldoAntes keeps the lot's balance before this sale so validarBaixaEfetivada can
            // check the balance after the write; the label is stored trimmed.
            alocacoes.add(new AlocacaoLote(
                    lote.idLote(),
                    lote.lote().trim(),
                    lote.validade(),
                    parcial,
                    lote.saldo(),
                    true
            ));

            restante = restante.subtract(parcial);
        }

        if (restante.signum() > 0) {
            // This is the amount allocated before the lots ran out.
            BigDecimal disponivel = quantidade.subtract(restante);

            throw problema(
                    idProduto,
                    "Estoque insuficiente nos lotes do produto "
                  + identificarProduto(nomeProduto)
                  + ".\n"
                  + "Disponível: " + numero(disponivel)
                  + " | Quantidade solicitada: " + numero(quantidade)
            );
        }

        // The result cannot be modified by the caller.
        return List.copyOf(alocacoes);
    }

    private static ConfiguracaoProduto consultarProduto(
            Connection conexao,
            int idProduto,
            boolean bloquear
    ) throws SQLException {
        // bloquear selects the FOR UPDATE variant; both return the class, the lot flag and the
        // column read as produto, used as the name in messages.
        String sql = bloquear
                ? """
                SELECT classesngpc, lote, grupoproduto AS produto
                  FROM tbl_produto
                 WHERE id_produto = ?
                 FOR UPDATE
                """
                : """
                SELECT classesngpc, lote, grupoproduto AS produto
                  FROM tbl_produto
                 WHERE id_produto = ?
                """;

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new java.sql.SQLException(
                            "Produto " + idProduto + " nao encontrado para reservar lote."
                    );
                }

                Integer classe = (Integer) rs.getObject("classesngpc");

                // Class must be 0, 1 or 2 and the lot flag 0 or 1; any other value, null included,
                // throws instead of falling back to a common product.
                if (classe == null || classe < 0 || classe > 2) {
                    throw new IllegalStateException(
                            "Produto com classe LORLANEX nula ou invalida. "
                          + "Corrija o cadastro antes da venda."
                    );
                }

                Integer lote = (Integer) rs.getObject("lote");

                if (lote == null || (lote != 0 && lote != 1)) {
                    throw new IllegalStateException(
                            "Produto com configuracao de lote nula ou invalida. "
                          + "Corrija o cadastro antes da venda."
                    );
                }

                return new ConfiguracaoProduto(
                        classe,
                        lote == 1,
                        rs.getString("produto")
                );
            }
        }
    }

    private static BigDecimal consultarSaldoGlobal(
            Connection conexao,
            int idProduto
    ) throws SQLException {
        String sql = """
            SELECT quantidade
              FROM tbl_controleestoque
             WHERE id_produto = ?
             FOR UPDATE
            """;

        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new java.sql.SQLException(
                            "Saldo global nao encontrado para o produto "
                          + idProduto + "."
                    );
                }

                BigDecimal saldo = rs.getBigDecimal("quantidade");

                if (saldo == null || saldo.signum() < 0) {
                    throw new IllegalStateException(
                            "Produto " + idProduto
                          + " possui saldo global invalido."
                    );
                }

                return saldo;
            }
        }
    }

    /**
     * Compares the summed lot balances with the global balance by value, so 10 and 10.000 match; a
     * global 10 against lots of 4 and 5 throws with estoque=10, lotes=9.
     */
    private static void validarReconciliacao(
            int idProduto,
            String nomeProduto,
            BigDecimal saldoGlobal,
            List<LoteDisponivel> lotes
    ) {
        BigDecimal saldoLotes = BigDecimal.ZERO;

        for (LoteDisponivel lote : lotes) {
            // An invalid lot is passed to validarLoteFefo only so its message is thrown; the lot
            // fails before the expiry check, so today's date never matters.
            if (lote == null
            || lote.saldo() == null
            || lote.saldo().signum() < 0) {
                validarLoteFefo(
                        idProduto,
                        nomeProduto,
                        lote,
                        DataLorlanex.hoje()
                );
            }

            saldoLotes = saldoLotes.add(lote.saldo());
        }

        if (saldoGlobal.compareTo(saldoLotes) != 0) {
            throw problema(
                    idProduto,
                    "Divergencia entre estoque e lotes do produto "
                  + identificarProduto(nomeProduto)
                  + " (estoque="
                  + saldoGlobal.stripTrailingZeros().toPlainString()
                  + ", lotes="
                  + saldoLotes.stripTrailingZeros().toPlainString()
                  + "). "
                  + "Reconcilie antes da venda."
            );
        }
    }

    /**
     * Controlled products (class 1 or 2) require LORLANEX sale data, and class 0 must not carry any.
     */
    private static void validarReferenciaLorlanex(
            int idProduto,
            int classe,
            boolean possuiReferenciaLorlanex
    ) {
        if (classe == 0 && possuiReferenciaLorlanex) {
            throw new IllegalStateException(
                    "Produto comum nao pode receber referencia LORLANEX. "
                  + "Revise o cadastro e a venda."
            );
        }

        if (classe != 0 && !possuiReferenciaLorlanex) {
            throw new IllegalStateException(
                    "Informe os dados LORLANEX antes de vender o produto controlado "
                  + idProduto
                  + "."
            );
        }
    }

    private static void validarQuantidadeSolicitada(BigDecimal quantidade) {
        // Null, zero and negative quantities throw; the same check guards alocarFefo,
        // calcularAlocacoes and both quantities in ratearAjuste.
        if (quantidade == null || quantidade.signum() <= 0) {
            throw new IllegalArgumentException("Quantidade da venda deve ser positiva.");
        }
    }

    /**
     * Checks run in a fixed order and the first failure picks the message: positive lot id,
     * positive balance, non-blank label, manufacture date, expiry date, then expiry not before
     * dataSaida. A lot expiring on the sale date itself passes.
     */
    private static void validarLoteFefo(
            int idProduto,
            String nomeProduto,
            LoteDisponivel lote,
            LocalDate dataSaida
    ) {
        String produto = identificarProduto(nomeProduto);

        if (lote == null || lote.idLote() <= 0) {
            throw problema(
                    idProduto,
                    "Lote invalido para o produto " + produto + "."
            );
        }

        if (lote.saldo() == null || lote.saldo().signum() <= 0) {
            throw problema(
                    idProduto,
                    "O primeiro lote FEFO do produto " + produto + " possui saldo invalido."
            );
        }

        if (lote.lote() == null || lote.lote().isBlank()) {
            throw problema(
                    idProduto,
                    "O produto " + produto + " possui lote sem identificacao."
            );
        }

        if (lote.fabricacao() == null) {
            throw problema(
                    idProduto,
                    "O lote " + lote.lote() + " do produto " + produto +
                    " não possui data de fabricação. Revise o lote antes de finalizar."
            );
        }

        if (lote.validade() == null) {
            throw problema(
                    idProduto,
                    "O lote " + lote.lote() + " do produto " + produto + " nao possui validade."
            );
        }

        if (lote.validade().isBefore(dataSaida)) {
            throw problema(
                    idProduto,
                    "O primeiro lote FEFO do produto " + produto
                  + " esta vencido (" + lote.lote() + ")."
            );
        }
    }

    private static String identificarProduto(String nomeProduto) {
        // Null or blank names yield informado; other names are trimmed and quoted, so " Gel "
        // becomes "Gel" in quotes.
        if (nomeProduto == null || nomeProduto.isBlank()) {
            return "informado";
        }

        return "\"" + nomeProduto.trim() + "\"";
    }

    private static ProblemaLoteVendaException problema(int idProduto, String mensagem) {
        return new ProblemaLoteVendaException(idProduto, mensagem);
    }

    /**
     * Drops trailing zeros without scientific notation, so 9.500 prints as 9.5 and 1E+1 as 10.
     */
    private static String numero(BigDecimal valor) {
        return valor.stripTrailingZeros().toPlainString();
    }

    /**
     * Compares by value ignoring scale, so 2.0 equals 2.00; a null on either side counts as a
     * difference.
     */
    private static boolean diferente(BigDecimal esperado, BigDecimal obtido) {
        return esperado == null || obtido == null || esperado.compareTo(obtido) != 0;
    }

    /**
     * classeLorlanex holds the validated class 0 to 2, and controlaLote is true only when the lot
     * flag is 1.
     */
    private record ConfiguracaoProduto(
            int classeLorlanex,
            boolean controlaLote,
            String nomeProduto
    ) {
    }

    /**
     * One active lot row as loaded for allocation, with saldo being the lot's quantity at read
     * time.
     */
    record LoteDisponivel(
            int idLote,
            String lote,
            LocalDate fabricacao,
            LocalDate validade,
            BigDecimal saldo
    ) {
    }

    /**
     * One share of a sale. For lot-controlled products it carries the lot id, trimmed label,
     * expiry, amount taken and the balance before the sale, with controlado true.
     */
    public record AlocacaoLote(
            Integer idLote,
            String lote,
            LocalDate validade,
            BigDecimal quantidade,
            BigDecimal saldoAntes,
            boolean controlado
    ) {
        /**
         * For products without lot control only the quantity is set; controlado false makes
         * validarBaixaEfetivada skip it.
         */
        private static AlocacaoLote produtoComum(BigDecimal quantidade) {
            return new AlocacaoLote(null, null, null, quantidade, null, false);
        }
    }
}
