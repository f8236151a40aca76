/*
 * Loads the LORLANEX history screen data and applies later status lookups to single history rows.
 * carregar opens one connection and reads, in order, the company CNPJ with the email of pharmacist
 * 1, the technical leads, and the newest 500 history rows. Each row goes through mapear, which
 * turns the numeric operation code and the stored state into a function and a status label.
 * atualizarConsulta writes a new state under a SQL guard that only lets a row move forward.
 * codigoOperacao turns the function and state back into a code, so a reload of the row shows the
 * same status.
 */
package lorlanex.historicoLorlanex.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.historicoLorlanex.model.HistoricoLorlanexResult;
import lorlanex.historicoLorlanex.model.LorlanexObject;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.ResultadoTransmissao;

/**
 * Reads and updates LORLANEX transmission history rows, and loads the company and pharmacist data
 * shown with them.
 */
public class HistoricoLorlanexDAO {
    /**
     * Never throws: any failure stores its message in erroMensagem and returns the result, keeping
     * whatever was filled before the failure.
     */
    public HistoricoLorlanexResult carregar() {
        HistoricoLorlanexResult result = new HistoricoLorlanexResult();
        // If pharmacist 1 does not exist there is no row, so cnpj and email stay null even when a
        // company row exists.
        final String sqlConfiguracao = """
                SELECT (SELECT cnpj FROM tbl_dadosdaempresa LIMIT 1) AS cnpj,
                       email
                  FROM tbl_farmaceutico
                 WHERE id_farmaceutico = 1
                """;
        // The LEFT JOIN keeps rows that have no employee, with the name set to ''. retorno falls
        // back to resultado when retorno_raw is null.
        final String sqlHistorico = """
                   SELECT h.id_historico_lorlanex, h.resultado,
                          COALESCE(h.retorno_raw, h.resultado) AS retorno,
                          h.hash, h.data, h.inicioref, h.fimref,
                          h.operacao, h.estado, h.transporte, COALESCE(f.nome, '') AS nome
                     FROM tbl_historicosngpc h
                LEFT JOIN tbl_funcionario f ON f.id_funcionario = h.id_funcionario
                 ORDER BY h.data DESC
                    LIMIT 500
                """;
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement(sqlConfiguracao);
                    ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result.setCnpj(rs.getString("cnpj"));
                    result.setEmail(rs.getString("email"));
                }
            }
            result.setResponsaveisTecnicos(carregarResponsaveisTecnicos(cx));
            try (PreparedStatement ps = cx.prepareStatement(sqlHistorico);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.getHistoricos().add(mapear(rs));
                }
            }
        } catch (Exception e) {
            result.setErroMensagem(e.getMessage());
        }
        return result;
    }

    /**
     * Returns zero, one or two entries, ordered by id, depending on which of ids 1 and 2 exist.
     */
    private List<FarmaceuticoLorlanexDados> carregarResponsaveisTecnicos(Connection cx) throws Exception {
        final String sql = """
                SELECT id_farmaceutico, nome, cpf, email
                  FROM tbl_farmaceutico
                 WHERE id_farmaceutico IN (1, 2)
                 ORDER BY id_farmaceutico
                """;
        List<FarmaceuticoLorlanexDados> responsaveis = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                responsaveis.add(new FarmaceuticoLorlanexDados(
                        rs.getInt("id_farmaceutico"),
                        rs.getString("nome"),
                        rs.getString("cpf"),
                        rs.getString("email")));
            }
        }
        return responsaveis;
    }

    private LorlanexObject mapear(ResultSet rs) throws Exception {
        LorlanexObject obj = new LorlanexObject();
        obj.setIdHistoricoLorlanex(rs.getLong("id_historico_lorlanex"));
        // The null checks are needed because calling toLocalDateTime or toLocalDate on a SQL NULL
        // would throw. Such fields stay null.
        if (rs.getTimestamp("data") != null) {
            obj.setDataTranmissao(rs.getTimestamp("data").toLocalDateTime());
        }
        // getInt reads a NULL operacao as 0, which maps to MOVIMENTAÇÃO and, when no state is
        // stored, to INDETERMINADO.
        aplicarOperacao(obj, rs.getInt("operacao"), rs.getString("estado"));
        obj.setTransporte(rs.getString("transporte"));
        obj.setFuncionario(rs.getString("nome"));
        if (rs.getDate("inicioref") != null) {
            obj.setInicioRef(rs.getDate("inicioref").toLocalDate());
        }
        if (rs.getDate("fimref") != null) {
            obj.setFimRef(rs.getDate("fimref").toLocalDate());
        }
        obj.setRetorno(rs.getString("retorno"));
        obj.setHash(rs.getString("hash"));
        return obj;
    }

    /**
     * Codes 1–3 are inventory and any other code is movement. A stored state takes priority over
     * the code's status.
     */
    private void aplicarOperacao(LorlanexObject obj, int operacao, String estadoPersistido) {
        boolean inventario = operacao >= 1 && operacao <= 3;
        obj.setFuncao(inventario ? "INVENTÁRIO" : "MOVIMENTAÇÃO");
        // Matching ignores case, so "aceito" gives ACEITO. Any other value, such as PREPARANDO,
        // gives INDETERMINADO.
        if (estadoPersistido != null && !estadoPersistido.isBlank()) {
            obj.setStatus(switch (estadoPersistido.toUpperCase()) {
                case "ACEITO" -> "ACEITO";
                case "RECUSADO" -> "RECUSADO";
                case "RECEBIDO" -> "RECEBIDO";
                case "PROCESSANDO" -> "PROCESSANDO";
                default -> "INDETERMINADO";
            });
            return;
        }
        // Rows with no stored state fall back to the code. For example, 5 gives MOVIMENTAÇÃO with
        // RECUSADO, and 1 gives INVENTÁRIO with AGUARDANDO VALIDAÇÃO.
        switch (operacao) {
            case 1, 4 -> obj.setStatus("AGUARDANDO VALIDAÇÃO");
            case 2, 5 -> obj.setStatus("RECUSADO");
            case 3, 6 -> obj.setStatus("ACEITO");
            default -> obj.setStatus("INDETERMINADO");
        }
    }

    public void atualizarConsulta(LorlanexObject item, ResultadoOperacaoLorlanex operacao) throws Exception {
        ResultadoTransmissao resultado = operacao.resultado();
        // The CTE binds the new state once as text, so both the recebido_em CASE and the WHERE
        // guard can compare it. When the old resultado starts with 'RT[id=', its part before the
        // first ' | ' is kept. For example, 'RT[id=7] | old' plus message 'ok' becomes 'RT[id=7] |
        // ok'. Null period dates keep the stored ones. recebido_em is set only the first time. The
        // guard lets a row move only from an empty, PREPARANDO or INDETERMINADO state, stay in the
        // same state, or go RECEBIDO→PROCESSANDO→ACEITO/RECUSADO.
        final String sql = """
                WITH novo(estado) AS (VALUES (?::text))
                UPDATE tbl_historicosngpc h
                   SET resultado = (CASE
                           WHEN h.resultado LIKE 'RT[id=%'
                           THEN split_part(h.resultado, ' | ', 1) || ' | '
                           ELSE ''
                       END) || ?,
                       retorno_raw = ?, transporte = ?, estado = ?,
                       inicioref = COALESCE(?, h.inicioref),
                       fimref = COALESCE(?, h.fimref),
                       recebido_em = CASE
                           WHEN novo.estado IN ('RECEBIDO', 'PROCESSANDO', 'ACEITO', 'RECUSADO')
                           THEN COALESCE(h.recebido_em, now())
                           ELSE h.recebido_em
                       END,
                       operacao = ?, atualizado_em = now()
                  FROM novo
                 WHERE h.id_historico_lorlanex = ?
                   AND (
                       h.estado IS NULL
                       OR h.estado IN ('PREPARANDO', 'INDETERMINADO')
                       OR h.estado = novo.estado
                       OR (h.estado = 'RECEBIDO'
                           AND novo.estado IN ('PROCESSANDO', 'ACEITO', 'RECUSADO'))
                       OR (h.estado = 'PROCESSANDO'
                           AND novo.estado IN ('ACEITO', 'RECUSADO'))
                   )
                """;
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            // Parameters 1 and 5 both hold the new state: one feeds the CTE and the other the
            // estado column.
            ps.setString(1, resultado.estado().name());
            ps.setString(2, resultado.mensagem());
            ps.setString(3, resultado.respostaBruta());
            ps.setString(4, operacao.transporte().name());
            ps.setString(5, resultado.estado().name());
            if (resultado.possuiPeriodoReferencia()) {
                ps.setDate(6, Date.valueOf(resultado.inicioReferencia()));
                ps.setDate(7, Date.valueOf(resultado.fimReferencia()));
            } else {
                ps.setNull(6, Types.DATE);
                ps.setNull(7, Types.DATE);
            }
            // The code is recomputed from the row's function and the new state, so INVENTÁRIO with
            // ACEITO stores 3.
            ps.setString(8, String.valueOf(codigoOperacao(item.getFuncao(), resultado.estado())));
            ps.setLong(9, item.getIdHistoricoLorlanex());
            int atualizadas = ps.executeUpdate();
            // Zero rows means either no such id or a blocked transition. The follow-up check tells
            // these apart.
            if (atualizadas == 0) {
                verificarAtualizacaoIgnorada(cx, item.getIdHistoricoLorlanex(), resultado.estado().name());
            }
        }
    }

    /**
     * Returns normally when the row is already ACEITO or RECUSADO, so a late lookup leaves a final
     * state untouched. Otherwise it throws. For example, a stored PROCESSANDO receiving RECEBIDO
     * fails with "PROCESSANDO -> RECEBIDO".
     */
    private void verificarAtualizacaoIgnorada(Connection cx, long idHistorico, String estadoRecebido)
            throws SQLException {
        final String sql = "SELECT estado FROM tbl_historicosngpc WHERE id_historico_lorlanex = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, idHistorico);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Histórico LORLANEX não encontrado: " + idHistorico);
                }
                String atual = rs.getString("estado");
                if (!("ACEITO".equals(atual) || "RECUSADO".equals(atual))) {
                    throw new SQLException("Transição LORLANEX rejeitada: " + atual + " -> " + estadoRecebido);
                }
            }
        }
    }

    /**
     * This is the inverse of the code mapping in aplicarOperacao. Any function other than the
     * exact "INVENTÁRIO" gets movement codes. For example, RECUSADO gives 2 for inventory and 5
     * otherwise. RECEBIDO, PROCESSANDO and INDETERMINADO all collapse to the pending code 1 or 4.
     */
    private int codigoOperacao(String funcao, EstadoTransmissao estado) {
        boolean inventario = "INVENTÁRIO".equals(funcao);
        return switch (estado) {
            case ACEITO -> inventario ? 3 : 6;
            case RECUSADO -> inventario ? 2 : 5;
            case RECEBIDO, PROCESSANDO, INDETERMINADO -> inventario ? 1 : 4;
        };
    }
}
