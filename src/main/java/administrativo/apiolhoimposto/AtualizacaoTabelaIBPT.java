/*
 * Synchronizes tbl_deolhoimposto with the IBPT service for the NCMs used in tbl_produto. When a
 * token is configured, the constructor runs one pass. It collects NCMs with no entry or with an
 * expired entry, fetches each through ApiOlhoImposto, marks the inf_versao status row as updating
 * and replaces the stored rows. When nothing was fetched, it deletes expired entries the service
 * no longer returns and marks the row concluded. Two private routines reuse these steps behind a
 * non-modal progress dialog: one lists rejected NCMs for TabelaNcmsInvalidos, the other reloads
 * NCMs from Excel first.
 */
package administrativo.apiolhoimposto;

import administrativo.AdministrativoContext;

import norvotor.ui.metodos.Datas;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AtualizacaoTabelaIBPT {

    /**
     * All work happens in the constructor; an empty token skips everything, leaving tables and
     * status untouched.
     */
    public AtualizacaoTabelaIBPT(Connection conn) throws Exception {

        if (!AdministrativoContext.tokenDeOlhoImporsto.equals("")) {

            this.atualizarTabelaOlhoImposto(conn);
        }
    }

    /**
     * Records that tables are being updated: sets the status row to ATUALIZADO (1) and stamps obs
     * with the current date and time as formatted by Datas.getDataHoraViewV.
     */
    private void estaAtualizandoIBPT(Connection cx) throws Exception {

        // Both status writers target the same inf_versao row, chosen by this fixed id; if that row
        // is absent the update changes nothing and raises no error.
        PreparedStatement ps = cx.prepareStatement("update inf_versao set versao = ?, obs = ?  where id_versao = 15052023");
        ps.setInt(1, StatusDeOlhoImposto.ATUALIZADO.getStatusInt());
        ps.setString(2, Datas.getDataHoraViewV().format(new Date()));
        ps.execute();
    }

    /**
     * Sets the same row to ATUALIZACAO_CONCLUIDA (2) with a fresh timestamp, after the cleanup
     * step has run.
     */
    private void concluidoAtualizacaoIBPT(Connection cx) throws Exception {

        PreparedStatement ps = cx.prepareStatement("update inf_versao set   versao = ?, obs = ?  where id_versao = 15052023");
        ps.setInt(1, StatusDeOlhoImposto.ATUALIZACAO_CONCLUIDA.getStatusInt());
        ps.setString(2, Datas.getDataHoraViewV().format(new Date()));
        ps.execute();

    }

    /**
     * Each pass handles at most 500 unsynced and 500 expired NCMs, so a large catalogue takes
     * several passes to finish.
     */
    private void atualizarTabelaOlhoImposto(Connection conn) throws Exception {

        // 1. Listar NCM
        HashSet<String> listNcm = listarNcmNaoSincronizadosDesatualizados(conn);

        // 2. Gerar objetos
        HashSet<IBPTObjeto> listIbpt = gerarObjetosIbptPorMeioDoNcm(listNcm);

        // The status switches to updating only after every fetch succeeded; a failed request
        // throws before this point and leaves the previous status in place.
        estaAtualizandoIBPT(conn);
        // 3. Salvar objetos

        this.salvarObjetosIbptAtualizados(listIbpt, conn);
        // Cleanup and the concluded status happen only when this pass fetched nothing. A null API
        // result does not count as fetched, so an unrecognized NCM does not block the cleanup.
        listIbpt.remove(null);
        if (listIbpt.isEmpty()) {
            // Example: a pass finds three NCMs and the service rejects all three, so listIbpt is
            // {null}, empty after remove, and cleanup runs; if it accepts one, the set keeps one
            // object and cleanup waits for a later pass.
            this.deletarObjetosComNcmDefasadosDaTabelaOlhoImposto(conn);

            concluidoAtualizacaoIBPT(conn);

        }
    }

    /**
     * Shows a non-modal "Gerando tabela" message, queries the service for every product NCM
     * without an entry, and hands the rejected ones to TabelaNcmsInvalidos before hiding the
     * message.
     */
    private void gerarTabelaParaEditarNcms(ConexaoBD conn) throws Exception {

        JOptionPane pane = new JOptionPane("Gerando tabela ... ", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
        JDialog dialog = pane.createDialog(null, "");
        dialog.setModal(false);
        dialog.setVisible(true);
        HashSet<String> listaNcm = listarNcmNaoSincronizados(conn);
        HashSet<String> ncmsInvalidos = filtrarNcmInvalidos(listaNcm);
        new TabelaNcmsInvalidos(ncmsInvalidos);
        dialog.setVisible(false);

    }

    /**
     * Imports edited NCMs from Excel into the products, then runs the same fetch-and-save steps as
     * atualizarTabelaOlhoImposto, but always runs the cleanup and never writes the status row,
     * ending with a success message.
     */
    private void atualizarTabelaProdutoComNcmImportadosExcelEAtualizarTabelaOlhoImposto(Connection conn) throws SQLException, Exception {

        new administrativo.apiolhoimposto.TabelaNcmsInvalidos();

        //1. Importar Excel para a Tabela Produtos
        administrativo.apiolhoimposto.TabelaNcmsInvalidos.importarNcmsEditadosDoExcel(conn);

        JOptionPane pane = new JOptionPane("Atualizando, favor aguardar ... ", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
        JDialog dialog = pane.createDialog(null, "");
        dialog.setModal(false);
        dialog.setVisible(true);

        //2. Atualizar a Tabela Olho Imposto
        // 1. Listar NCM
        HashSet<String> listNcm = listarNcmNaoSincronizadosDesatualizados(conn);

        // 2. Gerar objetos
        HashSet<IBPTObjeto> listIbpt = gerarObjetosIbptPorMeioDoNcm(listNcm);

        // 3. Salvar objetos
        this.salvarObjetosIbptAtualizados(listIbpt, conn);

        // 4. Remover NCMs defasados que a API não retorna mais
        this.deletarObjetosComNcmDefasadosDaTabelaOlhoImposto(conn);

        dialog.setVisible(false);
        JOptionPane.showMessageDialog(null, "Atualização concluída com sucesso.");
    }

    /**
     * Unlike listarNcmNaoSincronizadosDesatualizados, this query has no limit and does not exclude
     * null or empty NCMs, and it runs on the conexao_2 connection of ConexaoBD.
     */
    private HashSet<String> listarNcmNaoSincronizados(ConexaoBD conn) throws SQLException {

        HashSet<String> ncmNaoSincronizadosEAtualizados = new HashSet<>();

        // SQL para encontrar códigos sem correspondência
        String ncmNaoSincronizadosSql = "SELECT ncm FROM tbl_produto WHERE NOT EXISTS (SELECT 1 FROM tbl_deolhoimposto WHERE tbl_deolhoimposto.codigo = tbl_produto.ncm)";

        try {

            PreparedStatement stmtNaoSincronizados = conn.conexao_2.prepareStatement(ncmNaoSincronizadosSql);
            ResultSet rsNaoSincronizados = stmtNaoSincronizados.executeQuery();

            while (rsNaoSincronizados.next()) {

                String ncm = rsNaoSincronizados.getString("ncm");
                ncmNaoSincronizadosEAtualizados.add(ncm);

            }

            return ncmNaoSincronizadosEAtualizados;

        } catch (SQLException e) {
            throw new SQLException("Classe:listarNcmNaoSincronizados " + e.getMessage());
        }

    }

    /**
     * For each expired code, asks the service again and queues a delete only when it returns null,
     * so codes it still answers for stay. One batch runs after the scan. Any failure, including a
     * failed request, is rethrown with the method name prefixed to the message.
     */
    private void deletarObjetosComNcmDefasadosDaTabelaOlhoImposto(Connection conn) throws Exception {

        // SQL para encontrar códigos com datas expiradas
        String ncmNaoAtualizadosSql = "SELECT codigo FROM tbl_deolhoimposto WHERE TO_DATE(vigenciafim, 'dd/MM/yyyy') < CURRENT_DATE";
        // SQL para excluir um código
        String excluirNcmNulo = "DELETE FROM tbl_deolhoimposto WHERE codigo = ?";
        ApiOlhoImposto api = new ApiOlhoImposto();
        try {

            PreparedStatement stmt = conn.prepareStatement(ncmNaoAtualizadosSql);
            PreparedStatement deleteStmt = conn.prepareStatement(excluirNcmNulo);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {

                String ncm = rs.getString("codigo");

                IBPTObjeto ibpt = api.gerarObjetoIbpt(ncm);

                if (ibpt == null) {

                    deleteStmt.setString(1, ncm);
                    deleteStmt.addBatch();

                    System.out.println("deletando addBatch");
                }
            }

            deleteStmt.executeBatch();

        } catch (Exception e) {
            throw new Exception("Classe:deletarObjetosComNcmDefasadosDaTabelaOlhoImposto " + e.getMessage());
        }

    }

    /**
     * Returns at most 1000 NCMs: up to 500 product rows with a non-empty NCM and no entry, plus up
     * to 500 expired codes. Product rows repeat NCMs, and the set merges them. Example: 500
     * product rows covering 120 distinct NCMs plus 300 expired codes give 420 NCMs.
     */
    private HashSet<String> listarNcmNaoSincronizadosDesatualizados(Connection conn) throws SQLException {

        HashSet<String> ncmNaoSincronizadosEAtualizados = new HashSet<>();

        // SQL para encontrar códigos sem correspondência
        String ncmNaoSincronizadosSql = "SELECT ncm FROM tbl_produto WHERE NOT EXISTS (SELECT 1 FROM tbl_deolhoimposto WHERE tbl_deolhoimposto.codigo = tbl_produto.ncm) and ncm notnull and ncm <> '' LIMIT 500";
        // SQL para encontrar códigos com datas expiradas
        String ncmNaoAtualizadosSql = "SELECT codigo FROM tbl_deolhoimposto WHERE TO_DATE(vigenciafim, 'dd/MM/yyyy') < CURRENT_DATE LIMIT 500";

        try {

            PreparedStatement stmtNaoSincronizados = conn.prepareStatement(ncmNaoSincronizadosSql);
            ResultSet rsNaoSincronizados = stmtNaoSincronizados.executeQuery();

            while (rsNaoSincronizados.next()) {

                String ncm = rsNaoSincronizados.getString("ncm");
                ncmNaoSincronizadosEAtualizados.add(ncm);

            }

            PreparedStatement stmtNaoAtualizados = conn.prepareStatement(ncmNaoAtualizadosSql);
            ResultSet rsNaoAtualizados = stmtNaoAtualizados.executeQuery();

            while (rsNaoAtualizados.next()) {
                String ncm = rsNaoAtualizados.getString("codigo");
                ncmNaoSincronizadosEAtualizados.add(ncm);

            }

            return ncmNaoSincronizadosEAtualizados;

        } catch (SQLException e) {
            throw new SQLException("Classe:listarNcmNaoSincronizadosDesatualizados " + e.getMessage());
        }

    }

    /**
     * Calls the service once per NCM in turn; a rejected NCM adds null, which the set holds at
     * most once, and the first failed request aborts the whole batch.
     */
    private HashSet<IBPTObjeto> gerarObjetosIbptPorMeioDoNcm(HashSet<String> list) throws Exception {

        ApiOlhoImposto api = new ApiOlhoImposto();

        HashSet<IBPTObjeto> ibptParaSeremAtualizados = new HashSet<>();

        for (String ncm : list) {
            try {

                ibptParaSeremAtualizados.add(api.gerarObjetoIbpt(ncm));

            } catch (Exception e) {
                throw new Exception("Classe:gerarObjetosIbptPorMeioDoNcm " + e.getMessage());
            }
        }

        return ibptParaSeremAtualizados;

    }

    /**
     * Replaces each fetched entry by deleting every row with its NCM and inserting the new one;
     * null elements are skipped.
     */
    private void salvarObjetosIbptAtualizados(HashSet<IBPTObjeto> list, Connection conn) throws SQLException {

        // 1. Instruções SQL DELETE e INSERT
        String sqlDelete = "DELETE from tbl_deolhoimposto where codigo =?;";

        String sqlInsert = "INSERT INTO tbl_deolhoimposto ("
                + "codigo, ex, tipo, descricao, nacionalfederal, importadofederal, "
                + "estadual, municipal, vigenciainicio, vigenciafim, chave, versao, fonte"
                + ")"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try {

            PreparedStatement psDelete = conn.prepareStatement(sqlDelete);
            PreparedStatement psInsert = conn.prepareStatement(sqlInsert);

            for (IBPTObjeto ibpt : list) {
                
                if (ibpt != null) {

                    psDelete.setString(1, ibpt.getNcm());
                    psDelete.addBatch();

                    // 2. Definir os parâmetros da consulta
                    psInsert.setString(1, ibpt.getNcm());
                    psInsert.setInt(2, ibpt.getEx());
                    psInsert.setString(3, ibpt.getTipo());
                    // Descricao cannot be null here because gerarObjetoIbpt builds objects only
                    // when it is present; it is stored upper-cased.
                    psInsert.setString(4, ibpt.getDescricao().toUpperCase());
                    psInsert.setBigDecimal(5, ibpt.getNacinalFederal());
                    psInsert.setBigDecimal(6, ibpt.getImportadoFederal());
                    psInsert.setBigDecimal(7, ibpt.getEstadual());
                    psInsert.setBigDecimal(8, ibpt.getMunicipal());
                    psInsert.setString(9, ibpt.getVigenciaInicio());
                    psInsert.setString(10, ibpt.getVigenciaFim());
                    psInsert.setString(11, ibpt.getChave());
                    psInsert.setString(12, ibpt.getVersao());
                    psInsert.setString(13, ibpt.getFonte());

                    // 3. Adicionar a instrução ao lote
                    psInsert.addBatch();
                }
            }

            // Order matters: running the inserts first would let the deletes remove the rows just
            // written.
            psDelete.executeBatch();
            psInsert.executeBatch();

        } catch (SQLException e) {
            throw new SQLException("Classe:salvarObjetosIbptAtualizados " + e.getMessage());
        }
    }

    /**
     * Returns the NCMs for which the service gives no product, making one request per NCM; the
     * first failure stops the scan.
     */
    private HashSet<String> filtrarNcmInvalidos(HashSet<String> listNcm) throws Exception {

        // 1. Conjunto dos NCMs que a API não reconhece
        HashSet<String> ncmsInvalidos = new HashSet<>();

        ApiOlhoImposto api = new ApiOlhoImposto();

        // 2. Consultar cada NCM na API
        for (String ncm : listNcm) {

            try {

                IBPTObjeto ibpt = api.gerarObjetoIbpt(ncm);

                if (ibpt == null) {

                    ncmsInvalidos.add(ncm);
                }

            } catch (Exception e) {

                throw new Exception("Classe:filtrarNcmInvalidos " + e.getMessage());
            }
        }
        return ncmsInvalidos;

    }

}
