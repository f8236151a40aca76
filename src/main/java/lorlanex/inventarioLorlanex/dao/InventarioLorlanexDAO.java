/*
 * Reads the controlled-product inventory and keeps the audit row for each inventory send in
 * tbl_historicosngpc. carregar runs its queries on one connection: first the stock-versus-lot
 * divergence check, then the company CNPJ, the technical pharmacists and the per-lot item rows.
 * Problems are reported through the result's error message instead of being thrown. A send starts
 * with reservarEnvio, which inserts a PREPARANDO row. salvarHistoricoEnvio then fills that row,
 * cancelarReserva deletes it, or marcarReservaIndeterminada flags it. Each of these finds the row
 * by chave_idempotencia and changes it only while it is still PREPARANDO.
 */
package lorlanex.inventarioLorlanex.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lorlanex.LorlanexContext;
import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexObj;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexResult;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.ResultadoTransmissao;

/**
 * Loads the LORLANEX inventory and records each send in tbl_historicosngpc through a reserve, then
 * finalize or cancel, cycle keyed by "INVENTARIO:" + payloadHash.
 */
public class InventarioLorlanexDAO {
    public InventarioLorlanexResult carregar(){
        InventarioLorlanexResult result = new InventarioLorlanexResult();
        // Only the first row is read; if the table is empty the CNPJ stays unset.
        String sqlCabecalho = "SELECT cnpj FROM tbl_dadosdaempresa LIMIT 1";
        // The lot join and the WHERE clause use the same condition. An active lot appears only if
        // it has a positive balance, unless the product's stock total differs from its active-lot
        // total, in which case every active lot appears. Example: stock 10 with lots of 10 and 0
        // gives one row; stock 10 with lots of 8 and 0 gives two rows. A product with no matching
        // lot keeps one row with null lot columns, and only when it is divergent. Products with
        // classesngpc 0 or below are excluded.
        String sqlItens = """
                   WITH estoque AS (
                       SELECT id_produto, COALESCE(sum(quantidade), 0) AS quantidade
                         FROM tbl_controleestoque
                     GROUP BY id_produto
                   ), lotes AS (
                       SELECT id_produto, COALESCE(sum(quant), 0) AS quantidade
                         FROM tbl_lote
                        WHERE status = 1
                     GROUP BY id_produto
                   )
                   SELECT p.id_produto, p.codanvisa, p.tiposngpc, p.classesngpc,
                          p.codigobarra, p.ucom, p.grupoproduto, p.datahora,
                          COALESCE(p.lote, 0) AS controla_lote,
                          COALESCE(e.quantidade, 0) AS estoque_global,
                          COALESCE(saldo_lotes.quantidade, 0) AS total_lotes_ativos,
                          l.id_lote, l.lote, COALESCE(l.status, 0) AS status_lote,
                          COALESCE(l.quantidade, 0) AS quantidade_inicial,
                          COALESCE(l.quant, 0) AS quantidade, l.fabricacao, l.validade,
                          fornecedor.cnpj AS cnpj_fornecedor
                     FROM tbl_produto p
                LEFT JOIN estoque e ON e.id_produto = p.id_produto
                LEFT JOIN lotes saldo_lotes ON saldo_lotes.id_produto = p.id_produto
                LEFT JOIN tbl_lote l
                       ON l.id_produto = p.id_produto
                      AND l.status = 1
                      AND (COALESCE(l.quant, 0) > 0
                           OR COALESCE(e.quantidade, 0) <> COALESCE(saldo_lotes.quantidade, 0))
                LEFT JOIN tbl_notafiscal nf ON nf.id_notafiscal = l.id_notafiscal
                LEFT JOIN tbl_fornecedorpj fornecedor
                       ON fornecedor.id_fornecedorpj = nf.id_fornecedor
                    WHERE p.classesngpc > 0
                      AND (COALESCE(l.quant, 0) > 0
                           OR COALESCE(e.quantidade, 0) <> COALESCE(saldo_lotes.quantidade, 0))
                 ORDER BY p.tiposngpc, p.grupoproduto, p.codigobarra, l.validade, l.id_lote
                """;
        try(Connection cx = new ConexaoBD().conexao_2){
            // Runs first so that its message can take priority over the registration check further
            // down.
            String divergenciasEstoque = carregarDivergenciasEstoque(cx);

            try (PreparedStatement ps = cx.prepareStatement(sqlCabecalho); ResultSet rs = ps.executeQuery()) {
                if(rs.next()) result.setCnpj(rs.getString("cnpj"));
            }
            result.setResponsaveisTecnicos(carregarResponsaveisTecnicos(cx));

            try(PreparedStatement ps = cx.prepareStatement(sqlItens);
                ResultSet rs = ps.executeQuery()){
                boolean possuiCadastroInvalido = false;
                while(rs.next()){
                    InventarioLorlanexObj obj = new InventarioLorlanexObj();
                    obj.setIdProduto(rs.getInt("id_produto"));
                    // getInt returns 0 for SQL NULL, so the raw object is checked first to keep
                    // "no lot" as null instead of lot id 0.
                    Object idLote = rs.getObject("id_lote");
                    obj.setIdLote(idLote == null ? null : rs.getInt("id_lote"));
                    obj.setQuantidade(rs.getBigDecimal("quantidade"));
                    obj.setQuantidadeInicial(rs.getBigDecimal("quantidade_inicial"));
                    obj.setEstoqueGlobal(rs.getBigDecimal("estoque_global"));
                    obj.setTotalLotesAtivos(rs.getBigDecimal("total_lotes_ativos"));
                    obj.setControlaLote(rs.getInt("controla_lote"));
                    obj.setStatusLote(rs.getInt("status_lote"));
                    obj.setUnidadeComercial(rs.getString("ucom"));
                    obj.setLote(rs.getString("lote"));
                    obj.setCodigoBarras(rs.getString("codigobarra"));
                    // The ANVISA code is trimmed; a NULL stays null.
                    obj.setCodigoProduto(rs.getString("codanvisa") == null ? null : rs.getString("codanvisa").trim());
                    obj.setProduto(rs.getString("grupoproduto"));
                    obj.setCnpjFornecedor(rs.getString("cnpj_fornecedor"));



                    int tipo = rs.getInt("tiposngpc");
                    // Unknown codes do not drop the row. They get a description that carries the
                    // raw value, and the flag below is set.
                    String descricaoTipo = switch (tipo) {
                        case 0 -> "Medicamento";
                        case 1 -> "Insumo";
                        default -> "Tipo LORLANEX inválido (" + tipo + ")";
                    };

                    obj.setTipo(descricaoTipo);
                    int classe = rs.getInt("classesngpc");
                    String descricaoClasse = switch(classe){
                        case 1 -> "Antimicrobiano";
                        case 2 -> "Sujeito a controle Especial";
                        default -> "Classe LORLANEX inválida (" + classe + ")";
                    };
                    obj.setClasseTerapeutica(descricaoClasse);
                    // Each timestamp is checked for null before conversion, because
                    // toLocalDateTime on a missing value would fail. Missing dates leave the
                    // fields unset.
                    if(rs.getTimestamp("datahora") != null){
                        obj.setDataCadastro(rs.getTimestamp("datahora").toLocalDateTime());
                    }
                    if(rs.getTimestamp("fabricacao") != null){
                        obj.setFabricacao(rs.getTimestamp("fabricacao").toLocalDateTime());
                    }
                    if(rs.getTimestamp("validade") != null){
                        obj.setValidade(rs.getTimestamp("validade").toLocalDateTime());
                    }

                    result.getLista().add(obj);
                    // The flags accumulate over all rows, so a single bad type or class is enough
                    // to produce the message below.
                    possuiCadastroInvalido |= tipo != 0 && tipo != 1;
                    possuiCadastroInvalido |= classe != 1 && classe != 2;
                }
                // At most one message is set. Divergence wins over invalid registration, but in
                // both cases the list is still returned in full.
                if(!divergenciasEstoque.isBlank()){
                    result.setErroMensagem(divergenciasEstoque);
                }
                else if(possuiCadastroInvalido){
                    result.setErroMensagem("Existem produtos com tipo ou classe LORLANEX inválidos. " +
                            "Corrija o cadastro antes de gerar o inventário.");
                }
            }
        }catch (Exception e) {
            // A failure partway through leaves the rows already read in the list, together with
            // this message.
            result.setErroMensagem("Erro ao carregar o inventário LORLANEX: " + e.getMessage());
        }
        // Set outside the try, so the count matches the list even after an error.
        result.setQuantidadeLinhas(result.getLista().size());
        return result;
    }

    /**
     * Reads only pharmacists 1 and 2, ordered by id. The list can hold zero, one or two entries.
     */
    private List<FarmaceuticoLorlanexDados> carregarResponsaveisTecnicos(Connection cx) throws Exception {
        String sql = "SELECT id_farmaceutico, nome, cpf, email FROM tbl_farmaceutico WHERE id_farmaceutico IN (1, 2) ORDER BY id_farmaceutico";
        List<FarmaceuticoLorlanexDados> responsaveis = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                responsaveis.add(new FarmaceuticoLorlanexDados(
                        rs.getInt("id_farmaceutico"),
                        rs.getString("nome"),
                        rs.getString("cpf"),
                        rs.getString("email")
                ));
            }
        }
        return responsaveis;
    }

    private String carregarDivergenciasEstoque(Connection cx) throws Exception {
        // Uses the same stock and active-lot totals as the item query. A product with neither
        // stock nor lots compares 0 with 0 and is not reported.
        String sql = """
                   WITH estoque AS (
                       SELECT id_produto, COALESCE(sum(quantidade), 0) AS quantidade
                         FROM tbl_controleestoque
                     GROUP BY id_produto
                   ), lotes AS (
                       SELECT id_produto, COALESCE(sum(quant), 0) AS quantidade
                         FROM tbl_lote
                        WHERE status = 1
                     GROUP BY id_produto
                   )
                   SELECT p.grupoproduto,
                          COALESCE(e.quantidade, 0) AS quantidade_estoque,
                          COALESCE(l.quantidade, 0) AS quantidade_lotes
                     FROM tbl_produto p
                LEFT JOIN estoque e ON e.id_produto = p.id_produto
                LEFT JOIN lotes l ON l.id_produto = p.id_produto
                    WHERE p.classesngpc > 0
                      AND COALESCE(e.quantidade, 0) <> COALESCE(l.quantidade, 0)
                 ORDER BY p.grupoproduto, p.id_produto
                """;
        StringBuilder exemplos = new StringBuilder();
        int quantidade = 0;
        try (PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Every divergent product is counted, but only the first five are described.
                // Example: 7 divergent products give a count of 7, five examples and a trailing ";
                // ...".
                quantidade++;
                if (quantidade <= 5) {
                    if (!exemplos.isEmpty()) exemplos.append("; ");
                    exemplos.append(rs.getString("grupoproduto"))
                            .append(" (estoque=").append(rs.getBigDecimal("quantidade_estoque"))
                            .append(", lotes=").append(rs.getBigDecimal("quantidade_lotes"))
                            .append(')');
                }
            }
        }
        // The empty string is the "no divergence" signal that carregar tests with isBlank.
        if (quantidade == 0) return "";
        return "Inventário bloqueado: " + quantidade
                + " produto(s) controlado(s) possuem divergência entre estoque e lotes. "
                + exemplos + (quantidade > 5 ? "; ..." : "")
                + ". Reconcilie o estoque antes de gerar ou enviar.";
    }

    public void salvarHistoricoEnvio(ResultadoOperacaoLorlanex operacao, LocalDate dataReferencia,
                                     FarmaceuticoLorlanexDados transmissor) throws Exception {
        // Finalizes a row that reservarEnvio created. Both reference dates are the same day. A
        // blank hash keeps the hash stored at reservation, which is the payload hash. recebido_em
        // keeps its first value once it is set.
        String sql = """
                UPDATE tbl_historicosngpc
                   SET operacao = ?,
                       inicioref = ?,
                       fimref = ?,
                       hash = COALESCE(?, hash),
                       resultado = ?,
                       transporte = ?,
                       estado = ?,
                       recebido_em = COALESCE(recebido_em, ?),
                       atualizado_em = now(),
                       retorno_raw = ?,
                       payload_hash = ?,
                       chave_escopo = ?
                 WHERE chave_idempotencia = ?
                   AND estado = 'PREPARANDO'
                """;
        ResultadoTransmissao resultado = operacao.resultado();
        try(Connection cx = new ConexaoBD().conexao_2;
            PreparedStatement ps = cx.prepareStatement(sql)){
            // ACEITO maps to 3, RECUSADO to 2, and the in-flight or unknown states to 1, the same
            // code the reservation stores.
            ps.setInt(1, codigoOperacao(resultado.estado()));
            ps.setDate(2, java.sql.Date.valueOf(dataReferencia));
            ps.setDate(3, java.sql.Date.valueOf(dataReferencia));
            if (resultado.hash().isBlank()) ps.setNull(4, java.sql.Types.VARCHAR);
            else ps.setString(4, resultado.hash());
            // The result column starts with the pharmacist's audit description, followed by the
            // transmission message.
            ps.setString(5, registrarTransmissor(resultado.mensagem(), transmissor));
            ps.setString(6, operacao.transporte().name());
            ps.setString(7, resultado.estado().name());
            // The local clock is used only when the state reports receipt; a NULL here leaves any
            // earlier receipt time in place through the COALESCE.
            if (resultado.recebidoPelaAnvisa()) ps.setTimestamp(8, new java.sql.Timestamp(System.currentTimeMillis()));
            else ps.setNull(8, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
            ps.setString(9, resultado.respostaBruta());
            ps.setString(10, operacao.payloadHash());
            ps.setString(11, chaveEscopo(dataReferencia));
            // Must match the key that reservarEnvio wrote for the same payload hash.
            ps.setString(12, "INVENTARIO:" + operacao.payloadHash());
            // Zero rows means the reservation is missing or no longer PREPARANDO. An exception is
            // thrown so the outcome is not silently lost.
            if (ps.executeUpdate() != 1) {
                throw new java.sql.SQLException("A reserva do inventário não está mais disponível para registrar o retorno.");
            }
        }
    }

    public boolean reservarEnvio(String payloadHash, LocalDate dataReferencia,
                                 FarmaceuticoLorlanexDados transmissor,
                                 String justificativaReinicio) throws Exception {
        // Operation code 1, transport PENDENTE and state PREPARANDO mark an unconfirmed send. ON
        // CONFLICT DO NOTHING makes a conflicting insert affect zero rows instead of failing.
        String sql = """
                INSERT INTO tbl_historicosngpc
                        (id_funcionario, data, operacao, inicioref, fimref, hash, resultado,
                         transporte, estado, atualizado_em, payload_hash,
                         chave_idempotencia, chave_escopo, justificativa_reinicio)
                VALUES (?, now(), ?, ?, ?, ?, ?, 'PENDENTE', 'PREPARANDO', now(), ?, ?, ?, ?)
                ON CONFLICT DO NOTHING
                """;
        try(Connection cx = new ConexaoBD().conexao_2){
            // The advisory lock below is a transaction-level PostgreSQL lock. It needs a manual
            // transaction so that it is held until commit or rollback.
            cx.setAutoCommit(false);
            try {
                // hashtext turns the per-date key into a lock number, so reservations for the same
                // reference date run one after another.
                try (PreparedStatement lock = cx.prepareStatement("SELECT pg_advisory_xact_lock(hashtext(?))")) {
                    lock.setString(1, chaveLockInventario(dataReferencia));
                    lock.executeQuery();
                }
                boolean reservou;
                try (PreparedStatement ps = cx.prepareStatement(sql)) {
                    definirFuncionario(ps, 1);
                    // Matches what codigoOperacao returns for in-flight states.
                    ps.setInt(2, 1);
                    ps.setDate(3, java.sql.Date.valueOf(dataReferencia));
                    ps.setDate(4, java.sql.Date.valueOf(dataReferencia));
                    ps.setString(5, payloadHash);
                    ps.setString(6, registrarTransmissor(
                            "Envio reservado localmente; transmissão ainda não confirmada.", transmissor));
                    ps.setString(7, payloadHash);
                    ps.setString(8, "INVENTARIO:" + payloadHash);
                    ps.setString(9, chaveEscopo(dataReferencia));
                    // A blank justification is stored as NULL; otherwise it is trimmed.
                    if (justificativaReinicio == null || justificativaReinicio.isBlank()) {
                        ps.setNull(10, Types.VARCHAR);
                    } else {
                        ps.setString(10, justificativaReinicio.trim());
                    }
                    // One row means the reservation was created. Zero means an insert conflict,
                    // and the caller gets false.
                    reservou = ps.executeUpdate() == 1;
                }
                // Committing or rolling back also releases the advisory lock.
                if (reservou) cx.commit();
                else cx.rollback();
                return reservou;
            } catch (Exception e) {
                // A rollback failure is attached to the original exception instead of replacing
                // it.
                try { cx.rollback(); } catch (Exception rollback) { e.addSuppressed(rollback); }
                throw e;
            }
        }
    }

    public boolean exigeJustificativaReinicio() throws Exception {
        // True if any history row has operation code 3 or 6 and a state of ACEITO or NULL. NULL
        // counts as accepted through the COALESCE. operacao is cast to text before the comparison.
        String sql = """
                SELECT EXISTS (
                    SELECT 1
                      FROM tbl_historicosngpc
                     WHERE operacao::text IN ('3', '6')
                       AND COALESCE(estado, 'ACEITO') = 'ACEITO'
                )
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // An empty result is treated as false.
            return rs.next() && rs.getBoolean(1);
        }
    }

    public void cancelarReserva(String payloadHash) throws Exception {
        alterarReserva(payloadHash, false, null);
    }

    public void marcarReservaIndeterminada(String payloadHash, String mensagem) throws Exception {
        alterarReserva(payloadHash, true, mensagem);
    }

    /**
     * Both branches only touch a row still in PREPARANDO. A finalized or missing reservation is
     * left alone, and the affected-row count is not checked.
     */
    private void alterarReserva(String payloadHash, boolean indeterminada, String mensagem) throws Exception {
        String chave = "INVENTARIO:" + payloadHash;
        // The indeterminate branch appends the message to the existing result with " | ". When the
        // result is NULL, the COALESCE leaves just the message. The same text also goes into
        // retorno_raw.
        String sql = indeterminada
                ? """
                UPDATE tbl_historicosngpc
                   SET estado = 'INDETERMINADO',
                       resultado = COALESCE(resultado || ' | ', '') || ?,
                       retorno_raw = ?, atualizado_em = now()
                 WHERE chave_idempotencia = ? AND estado = 'PREPARANDO'
                """
                : """
                DELETE FROM tbl_historicosngpc
                 WHERE chave_idempotencia = ? AND estado = 'PREPARANDO'
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            if (indeterminada) {
                // A null or blank message is replaced by a fixed warning not to resend
                // automatically.
                String segura = mensagem == null || mensagem.isBlank()
                        ? "Falha ambígua após o início da transmissão. Não reenviar automaticamente."
                        : mensagem;
                ps.setString(1, segura);
                ps.setString(2, segura);
                ps.setString(3, chave);
            } else {
                ps.setString(1, chave);
            }
            ps.executeUpdate();
        }
    }

    /**
     * A missing or non-numeric LorlanexContext.idFuncionario stores NULL instead of failing the
     * reservation.
     */
    private static void definirFuncionario(PreparedStatement ps, int indice) throws Exception {
        try {
            ps.setInt(indice, Integer.parseInt(LorlanexContext.idFuncionario));
        } catch (Exception e) {
            ps.setNull(indice, Types.INTEGER);
        }
    }

    /**
     * The pharmacist's audit description is joined to the message by " | ". A null message leaves
     * the text ending in " | ".
     */
    private static String registrarTransmissor(String mensagem, FarmaceuticoLorlanexDados transmissor) {
        return transmissor.validarParaTransmissao().descricaoAuditoria()
                + " | " + (mensagem == null ? "" : mensagem);
    }

    private int codigoOperacao(EstadoTransmissao estado) {
        // No default branch, so every EstadoTransmissao constant must have a case here.
        return switch (estado) {
            case ACEITO -> 3;
            case RECUSADO -> 2;
            case RECEBIDO, PROCESSANDO, INDETERMINADO -> 1;
        };
    }

    private static String chaveEscopo(LocalDate dataReferencia) {
        // LocalDate's ISO text form keeps one scope key per reference day.
        return "INVENTARIO:" + dataReferencia;
    }

    private static String chaveLockInventario(LocalDate dataReferencia) {
        // The "LORLANEX_" prefix keeps the lock key apart from the plain scope key stored in the
        // table.
        return "LORLANEX_" + chaveEscopo(dataReferencia);
    }

}
