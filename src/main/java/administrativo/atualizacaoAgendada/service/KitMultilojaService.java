/*
 * Keeps a local database (ConexaoBD) and a shared one (conexaoWelviVio) in step for the
 * installation whose key is AdministrativoContext.idSistema, and adjusts stock of kit components.
 * Each sync method looks up the rel_ultimate row for that key and reads a watermark column from
 * it. It then reads the rows whose control id is above the watermark, builds update or insert
 * statements into one string, appends the new watermark and runs the whole string in one call.
 * processarMultiloja runs product push, stock push, order push and product pull in that order.
 * executarKit and executarMultiloja act only when maquina is 1, and executarKit caches in kitAtivo
 * whether the kit cycle is still on.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import core.lorlanex.RegraReceituarioLorlanex;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens a new connection for each piece of work inside try-with-resources, so no connection
 * outlives a method call; the only state kept between calls is kitAtivo.
 */
public class KitMultilojaService {

    /**
     * Null until the first executarKit call on station 1. After that it holds whether the kit
     * cycle is enabled, then the result of each run. Nothing resets it to null, so once it is
     * false the kit cycle stays off for the life of this instance.
     */
    private Boolean kitAtivo;

    /**
     * Executa o ciclo do kit somente na estacao 1 (maquina = 1).
     *
     * @param maquina identificador da estacao atual
     */
    public void executarKit(int maquina) throws Exception {
        // Stations other than 1 return before touching kitAtivo, so the flag is only ever
        // initialised by station 1.
        if (maquina != 1) {
            return;
        }

        // Setting false before the query means a failing consultarKitHabilitado leaves the flag
        // false rather than null. The query is then not retried on later calls, and its exception
        // still propagates to the caller.
        if (kitAtivo == null) {
            kitAtivo = false;
            kitAtivo = consultarKitHabilitado();
        }

        // kitAtivo is non-null here, so the auto-unboxing cannot throw.
        if (kitAtivo) {
            try {
                // kit() returns false when tbl_subproduto has no rows, which switches the cycle
                // off permanently.
                kitAtivo = processarKit();
            } catch (Exception e) {
                // Any failure disables the kit cycle for good before the exception is passed on.
                kitAtivo = false;
                throw e;
            }
        }
    }

    /**
     * Enabled only when the inf_versao row with id_versao 549816 exists and its versao column is
     * exactly 1; a missing row or any other value gives false.
     */
    boolean consultarKitHabilitado() throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from inf_versao where id_versao = 549816");
            return cx.rs.next() && cx.rs.getInt("versao") == 1;
        }
    }

    /**
     * Delegates to kit() and hands its result back to executarKit, which stores it in kitAtivo.
     */
    boolean processarKit() throws Exception {
        return kit();
    }

    /**
     * Controla a etapa de multiloja do ciclo principal.
     *
     * @param maquina identificador da estacao atual
     * @param moduloAtivo indica se o modulo multiloja esta ativo
     */
    public void executarMultiloja(int maquina, boolean moduloAtivo) {
        // Both conditions are required: another station, or an inactive module, skips all four
        // sync steps.
        if (maquina != 1 || !moduloAtivo) return;

        processarMultiloja();
    }

    /**
     * Executa os sincronizadores de multiloja.
     */
    void processarMultiloja() {
        ultimateProduto();
        ultimateEstoque();
        ultimatePedido();
        ultimateProdutoCarregar();
    }


    /**
     * Pushes up to 1000 local orders into rel_pedido, updating the row for the same id_pedido and
     * id_ultimate or inserting it, then stores the last id_controle in id_controle_pedido. Returns
     * false when the key row had to be created or on any exception; in that case no accumulated
     * statement runs and the watermark is left as it was.
     */
    private boolean ultimatePedido() {
        String sql = "";
        String idUltimate ="";
        int idControle;
        int idControleProduto ;
        try (conexaoWelviVio cxM = new conexaoWelviVio()){
            // The key is concatenated as a quoted literal. At most one matching row is used,
            // because only the first next() is read.
            cxM.codSQLExepion("select * from rel_ultimate where chave = '" + AdministrativoContext.idSistema + "'");
            if (cxM.rs.next()) {
                idUltimate = cxM.rs.getString("id_ultimate");
                idControle = cxM.rs.getInt("id_controle_pedido");
                // The watermark starts at the stored value, so a pass that finds no new orders
                // writes the same value back.
                idControleProduto = cxM.rs.getInt("id_controle_pedido");
            } else {
                // On the first run for this key the row is created and the method returns; the
                // next cycle will find it and start syncing.
                cxM.codSQLExepion("insert into rel_ultimate (chave) values ('" + AdministrativoContext.idSistema + "')");
                return false;
            }
            try (ConexaoBD cx = new ConexaoBD()) {

                // Ordering by id_controle makes the last row read the highest, so the stored
                // watermark is the maximum of the batch. For example, with stored 500 and new
                // orders 501 to 1700, this pass handles 501 to 1500, stores 1500, and the next
                // pass picks up 1501 onward.
                cx.codSQLExepion("select * from tbl_pedido  where id_controle >"+idControle+" order by id_controle limit 1000");
                while (cx.rs.next()) {
                    // cxM is reused for this lookup, which replaces its rel_ultimate result set.
                    // This is why the id and the watermark were copied into locals first.
                    cxM.codSQLExepion("select * from rel_pedido where id_pedido = " + cx.rs.getString("id_pedido") + " and id_ultimate = " + idUltimate);
                    if (cxM.rs.next()) {
                        // Text columns go through textoSql for quoting. Numeric columns are
                        // concatenated from getString, so an SQL NULL becomes the word null, which
                        // SQL reads as NULL.
                        sql += "update rel_pedido set status =" + cx.rs.getString("status") + ",datahora= " + textoSql(cx.rs.getString("datahora")) +
                                ",id_funcionario= "+ cx.rs.getString("id_funcionario") + ",acrescimor=" + cx.rs.getString("acrescimor") +
                                ",descontor= " + cx.rs.getString("descontor") + ",id_vendedor= " + cx.rs.getString("id_vendedor") +
                                ",xml= " + textoSql(cx.rs.getString("xml"))+ ",valorliq=" + cx.rs.getString("valorliq")+
                                ",respdelete= " + cx.rs.getString("respdelete") +",idcliente="+ cx.rs.getString("idcliente") +
                                ",nf= " + cx.rs.getString("nf") + ",obs= " + textoSql(cx.rs.getString("obs")) +
                                ",dinheiro1= "+ cx.rs.getString("dinheiro1") + ",cartaodebito= " + cx.rs.getString("cartaodebito") +
                                ",cartaocredito= " + textoSql(cx.rs.getString("cartaocredito")) + ",cartaovr= " + textoSql(cx.rs.getString("cartaovr")) +
                                ",cheque1=" + cx.rs.getString("cheque1") + ",fiado= " + cx.rs.getString("fiado") +
                                ",cartaova=" + cx.rs.getString("cartaova") + ",cartaocredito2= " + cx.rs.getString("cartaocredito2") +
                                ",cartaocredito3= " + cx.rs.getString("cartaocredito3") + ",cartaocredito4= " + cx.rs.getString("cartaocredito4") +
                                ",cartaocredito5= " + cx.rs.getString("cartaocredito5") + ",cartaocredito6= " + textoSql(cx.rs.getString("cartaocredito6")) +
                                ",cartaocredito7=" + cx.rs.getString("cartaocredito7") + ",cartaocredito8= " + cx.rs.getString("cartaocredito8") +
                                ",cartaocredito9= " + cx.rs.getString("cartaocredito9") + ",cartaocredito10= " + cx.rs.getString("cartaocredito10") +
                                ",cartaocredito11= " + cx.rs.getString("cartaocredito11") + ",cartaocredito12= " + textoSql(cx.rs.getString("cartaocredito12")) +
                                ",valorbruto= " + cx.rs.getString("valorbruto")+
                                " where id_pedido = "+ cx.rs.getString("id_pedido") + " and id_ultimate = " + idUltimate + ";";
                        // Both branches advance the watermark to the current row, whether it was
                        // updated or inserted.
                        idControleProduto = cx.rs.getInt("id_controle");

                    } else {
                        // The insert also carries mesa, id_veiculo and km, which the update branch
                        // never touches, so those columns keep their first pushed values.
                        sql += "insert into rel_pedido (id_pedido," +
                                "status, datahora, id_funcionario," +
                                "id_vendedor, xml, valorliq," +
                                "respdelete, idcliente, nf,"+
                                "mesa, id_veiculo, km," +
                                "obs, "+
                                "dinheiro1, cartaodebito, cartaocredito,"+
                                "cartaovr, cheque1, fiado," +
                                "descontor, acrescimor, cartaova,"+
                                "cartaocredito2, cartaocredito3, cartaocredito4,"+
                                "cartaocredito5, cartaocredito6,"+
                                "cartaocredito7, cartaocredito8, cartaocredito9,"+
                                "cartaocredito10, cartaocredito11, cartaocredito12,"+
                                "valorbruto,"+
                                " id_ultimate) values ("+
                                cx.rs.getString("id_pedido") + "," +
                                cx.rs.getString("status") + "," + textoSql(cx.rs.getString("datahora")) + "," +
                                cx.rs.getString("id_funcionario") + "," +
                                cx.rs.getString("id_vendedor") + "," + textoSql(cx.rs.getString("xml")) + ","+
                                cx.rs.getString("valorliq") + "," +
                                cx.rs.getString("respdelete") + "," + cx.rs.getString("idcliente") + "," +
                                cx.rs.getString("nf") + "," +
                                cx.rs.getString("mesa") + "," + cx.rs.getString("id_veiculo") + "," +
                                textoSql(cx.rs.getString("km")) + "," +
                                textoSql(cx.rs.getString("obs"))+"," +
                                cx.rs.getString("dinheiro1") + "," +
                                cx.rs.getString("cartaodebito") + "," +
                                cx.rs.getString("cartaocredito") + "," +
                                cx.rs.getString("cartaovr") + "," +
                                cx.rs.getString("cheque1") + "," +
                                cx.rs.getString("fiado") + "," +
                                cx.rs.getString("descontor") + "," +
                                cx.rs.getString("acrescimor") + "," +
                                cx.rs.getString("cartaova") + "," +
                                cx.rs.getString("cartaocredito2") + "," +
                                cx.rs.getString("cartaocredito3") + "," +
                                cx.rs.getString("cartaocredito4") + "," +
                                cx.rs.getString("cartaocredito5") + "," +
                                cx.rs.getString("cartaocredito6") + "," +
                                cx.rs.getString("cartaocredito7") + "," +
                                cx.rs.getString("cartaocredito8") + "," +
                                cx.rs.getString("cartaocredito9") + "," +
                                cx.rs.getString("cartaocredito10") + "," +
                                cx.rs.getString("cartaocredito11") + "," +
                                cx.rs.getString("cartaocredito12") + "," +
                                cx.rs.getString("valorbruto") + "," +
                                idUltimate + ");";


                        idControleProduto = cx.rs.getInt("id_controle");
                    }
                }

            } catch (Exception e) {
                // Returning here discards every statement gathered so far and leaves
                // id_controle_pedido unchanged, so the whole batch is read again on the next
                // cycle.
                System.err.println( e.getMessage());
                return false;
            }
            // The watermark update is appended to the same string, so it is sent in the same call
            // as the row changes it covers.
            sql += "update rel_ultimate set id_controle_pedido = " + idControleProduto + " where id_ultimate =  " + idUltimate + ";";
            // All statements are joined by semicolons and executed through one codSQLExepion call
            // on the shared connection.
            cxM.codSQLExepion(sql);

        } catch (Exception e) {
            System.err.println( e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Same pattern for tbl_categoria into rel_categoria, using id_controle_categoria as the
     * watermark, with no ordering or limit on the read. An exception while reading is logged, and
     * the method still writes the watermark with the statements gathered so far. It returns false
     * only when the key row was missing.
     */
    private boolean ultimateCategoria() {
        String sql = "";
        String idUltimate = "";
        int idControle;
        int idControleProduto = 0;
        try (conexaoWelviVio cxM = new conexaoWelviVio()) {
            cxM.codSQLExepion("select * from rel_ultimate where chave = '" + AdministrativoContext.idSistema + "'");
            if (cxM.rs.next()) {
                idUltimate = cxM.rs.getString("id_ultimate");
                idControle = cxM.rs.getInt("id_controle_categoria");
                idControleProduto = cxM.rs.getInt("id_controle_categoria");
            } else {
                cxM.codSQLExepion("insert into rel_ultimate (chave) values ('" + AdministrativoContext.idSistema + "')");
                return false;
            }
            try (ConexaoBD cx = new ConexaoBD()) {
                // Every category above the watermark is read in one pass.
                cx.codSQLExepion("select * from tbl_categoria where id_controle >" + idControle);
                while (cx.rs.next()) {
                    cxM.codSQLExepion("select * from rel_categoria where id_categoria = " + cx.rs.getString("id_categoria")+ " and id_ultimate = " + idUltimate);
                    if (cxM.rs.next()) {

                        // Only categoria, datahora and status are replicated, keyed by
                        // id_categoria and id_ultimate.
                        sql += "update rel_categoria set categoria =" + textoSql(cx.rs.getString("categoria"))+ ",datahora = " + textoSql(cx.rs.getString("datahora"))+ ",status=" + cx.rs.getString("status") + " where id_categoria = " + cx.rs.getString("id_categoria") + " and id_ultimate = " + idUltimate + ";";
                        idControleProduto = cx.rs.getInt("id_controle");

                    } else {
                        sql += "insert into rel_categoria (id_categoria," +
                                "categoria, datahora, status," +
                                "id_ultimate ) values ("+
                                cx.rs.getString("id_categoria")+
                                "," + textoSql(cx.rs.getString("categoria")) + "," + textoSql(cx.rs.getString("datahora")) + "," + cx.rs.getString("status") + "," + idUltimate + ");";
                        idControleProduto = cx.rs.getInt("id_controle");
                    }
                }

            } catch (Exception e) {
                System.err.println( e.getMessage());
            }
            // The watermark becomes the id_controle of the last row processed, or stays at the
            // stored value when nothing was read.
            sql += "update rel_ultimate set id_controle_categoria = " + idControleProduto + " where id_ultimate =  " + idUltimate + ";";
            cxM.codSQLExepion(sql);

        } catch (Exception e) {
            System.err.println( e.getMessage());
        }
        return true;
    }

    /**
     * Copies quantidade from local tbl_controleestoque rows (up to 2000, ordered by
     * id_controle_estoque) onto the matching rel_produto rows for this id_ultimate. An inner
     * exception is logged and the watermark is still written with the statements gathered so far.
     * The method returns false only when the key row was missing.
     */
    private boolean ultimateEstoque() {
        String sql = "";
        String idUltimate = "";
        int idControle;
        int idControleProduto = 0;
        try (conexaoWelviVio cxM = new conexaoWelviVio()) {
            cxM.codSQLExepion("select * from rel_ultimate where chave = '" + AdministrativoContext.idSistema + "'");
            if (cxM.rs.next()) {
                idUltimate = cxM.rs.getString("id_ultimate");
                idControle = cxM.rs.getInt("id_controle_estoque");
                idControleProduto = cxM.rs.getInt("id_controle_estoque");
            } else {
                cxM.codSQLExepion("insert into rel_ultimate (chave) values ('" + AdministrativoContext.idSistema + "')");
                return false;
            }
            try (ConexaoBD cx = new ConexaoBD()) {
                cx.codSQLExepion("select * from  tbl_controleestoque  where id_controle_estoque >" + idControle + " order by id_controle_estoque limit 2000");
                while (cx.rs.next()) {
                    // Stock is never inserted. A product with no rel_produto row yet only
                    // contributes to the watermark.
                    cxM.codSQLExepion("select * from rel_produto where id_produto = " + cx.rs.getString("id_produto")+ " and id_ultimate = " + idUltimate);
                    if (cxM.rs.next()) {
                        sql += "update rel_produto set quantidade= " + cx.rs.getString("quantidade") + " where id_produto = " + cx.rs.getString("id_produto") + " and id_ultimate = " + idUltimate + ";";
                        idControleProduto = cx.rs.getInt("id_controle_estoque");
                    } else {
                        // The watermark advances even when no statement was built. For example,
                        // with stored 10, row 11 for a product present in rel_produto and row 12
                        // for one that is absent, one update is sent and 12 is stored, so row 12
                        // is not read again.
                        idControleProduto = cx.rs.getInt("id_controle_estoque");
                    }
                }

            } catch (Exception e) {
                System.err.println( e.getMessage());
            }
            // Appended last so that the stored watermark goes out in the same call as the quantity
            // updates.
            sql += "update rel_ultimate set id_controle_estoque = " + idControleProduto + " where id_ultimate =  " + idUltimate + ";";
            cxM.codSQLExepion(sql);

        } catch (Exception e) {
            System.err.println( e.getMessage());
        }
        return true;
    }

    /**
     * Class, type and pending-review flag are mandatory, while tipoReceituario and validadeDias
     * may be null. Any missing mandatory value raises IllegalArgumentException before a
     * RegraReceituarioLorlanex is built. Both replication directions call this method, so the rule
     * is checked the same way on the way in and on the way out.
     */
    static RegraReceituarioLorlanex validarRegraLorlanexReplicada(Integer classeLorlanex,
                                                             Integer tipoProdutoLorlanex,
                                                             Integer tipoReceituario,
                                                             Integer validadeDias,
                                                             Boolean revisaoPendente) {
        if (classeLorlanex == null || tipoProdutoLorlanex == null || revisaoPendente == null) {
            throw new IllegalArgumentException(
                    "Classe, tipo e pendencia LORLANEX sao obrigatorios na replicacao de produto."
            );
        }
        return new RegraReceituarioLorlanex(
                classeLorlanex,
                tipoProdutoLorlanex,
                tipoReceituario,
                validadeDias,
                revisaoPendente
        );
    }

    /**
     * Reads the five rule columns from the current row, keeping SQL NULL as null, and validates
     * them. An invalid rule becomes a SQLException naming the id_produto. The callers' catch
     * blocks then drop the entire batch, so the same product fails again on every cycle until its
     * columns are filled.
     */
    private static RegraReceituarioLorlanex lerRegraLorlanexReplicada(ResultSet rs) throws SQLException {
        Integer classeLorlanex = inteiroOpcional(rs, "classesngpc");
        Integer tipoProdutoLorlanex = inteiroOpcional(rs, "tiposngpc");
        Integer tipoReceituario = inteiroOpcional(rs, "tipo_receituario_lorlanex");
        Integer validadeDias = inteiroOpcional(rs, "validade_receita_lorlanex_dias");
        Boolean revisaoPendente = booleanoOpcional(rs, "revisao_regra_lorlanex_pendente");
        try {
            return validarRegraLorlanexReplicada(
                    classeLorlanex,
                    tipoProdutoLorlanex,
                    tipoReceituario,
                    validadeDias,
                    revisaoPendente
            );
        } catch (IllegalArgumentException ex) {
            // Wraps the validation error with the offending product id and keeps the original
            // exception as the cause.
            throw new SQLException(
                    "Produto " + rs.getString("id_produto")
                            + " possui regra LORLANEX invalida na replicacao: " + ex.getMessage(),
                    ex
            );
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a real 0 (returned as 0) from NULL
     * (returned as null).
     */
    private static Integer inteiroOpcional(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * getBoolean returns false for SQL NULL, so wasNull separates a stored false from a missing
     * value.
     */
    private static Boolean booleanoOpcional(ResultSet rs, String coluna) throws SQLException {
        boolean valor = rs.getBoolean(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Renders an optional integer as an SQL literal: null gives the keyword NULL, and 30 gives 30.
     */
    private static String inteiroSql(Integer valor) {
        return valor == null ? "NULL" : valor.toString();
    }

    /**
     * Quotes text for concatenation into SQL and doubles embedded single quotes; d'agua becomes
     * 'd''agua', and null becomes NULL without quotes.
     */
    private static String textoSql(String valor) {
        return valor == null ? "NULL" : "'" + valor.replace("'", "''") + "'";
    }

    /**
     * Pull direction. It reads rel_produto rows owned by the id_ultimate stored in id_get, above
     * id_get_controle_produto, and applies them to local tbl_produto and to customedio in
     * tbl_controleestoque. The local batch runs first and the watermark is written afterwards on
     * the shared connection. A failed local batch returns false and leaves the watermark
     * unchanged.
     */
    private boolean ultimateProdutoCarregar() {
        String sql = "";
        String idUltimate ="";
        int idControle;
        int idControleProduto;
        try(conexaoWelviVio cxM = new conexaoWelviVio()) {
            cxM.codSQLExepion("select * from rel_ultimate where chave = '" + AdministrativoContext.idSistema + "'");
            if (cxM.rs.next()) {
                idUltimate = cxM.rs.getString("id_ultimate");
                idControle = cxM.rs.getInt("id_get_controle_produto");
                idControleProduto = cxM.rs.getInt("id_get_controle_produto");
            } else {
                cxM.codSQLExepion("insert into rel_ultimate (chave) values ('" + AdministrativoContext.idSistema + "')");
                return false;
            }
            // These columns must be read here, while cxM.rs is still on the rel_ultimate row; the
            // query at the next use of cxM replaces that result set.
            int idLojaMatriz =  cxM.rs.getInt("id_get");
            boolean insertProduto = cxM.rs.getBoolean("get_insert_produto");
            boolean updateProduto = cxM.rs.getBoolean("get_update_produto");
            // With both flags off nothing is read or written, and the watermark stays where it is.
            if (!insertProduto && !updateProduto){
                return false;
            }

            try (ConexaoBD cx = new ConexaoBD()) {

                // Reads from the source store's rows, not this installation's own rows, in
                // id_controle order with at most 2000 per pass.
                cxM.codSQLExepion("select * from rel_produto where id_ultimate = "+idLojaMatriz+" and id_controle >"+idControle+" order by id_controle limit 2000");
                while (cxM.rs.next()) {

                    // The rule is validated before any statement for the row is built. One invalid
                    // product makes the catch below drop the whole batch.
                    RegraReceituarioLorlanex regraLorlanex = lerRegraLorlanexReplicada(cxM.rs);

                    // Existence is decided by id_produto in the local table; the loop keeps
                    // iterating cxM.rs because only cx is re-queried inside it.
                    cx.codSQLExepion("select * from tbl_produto where id_produto = " + cxM.rs.getString("id_produto"));
                    if (cx.rs.next()) {
                        // Se ja existe o item sera feito um update abaixo.
                        if (updateProduto){
                            // Both branches write the same columns from the source row, forcing
                            // grupotributario and id_funcionario to 1. The first branch, taken
                            // when another local product shares this barcode, also sets id_produto
                            // to the value it is matched on.
                            cx.codSQLExepion("select * from tbl_produto where id_produto <> " + cxM.rs.getString("id_produto") + " and codigobarra = " + textoSql(cxM.rs.getString("codigobarra")));
                            if (cx.rs.next()) {
                                sql += "update tbl_produto set caracteristicaproduto =" + textoSql(cxM.rs.getString("caracteristicaproduto")) + ",codigofabricante = " + textoSql(cxM.rs.getString("codigofabricante")) + ",codigobarra=" + textoSql(cxM.rs.getString("codigobarra")) + ",preco= " + cxM.rs.getString("preco") + ",estatistica= " + cxM.rs.getString("status") + ",ncm=" + textoSql(cxM.rs.getString("ncm")) + ",ucom= " + textoSql(cxM.rs.getString("ucom")) + ",cfop= " + textoSql(cxM.rs.getString("cfop")) + ",origem= " + cxM.rs.getString("origem") + ",cest=" + textoSql(cxM.rs.getString("cest")) + ",grupotributario= 1,estmin=" + cxM.rs.getString("estmin") + ",estmax= " + cxM.rs.getString("estmax") + ",comissao= " + cxM.rs.getString("comissao") + ",id_funcionario= 1,lote= " + cxM.rs.getString("lote") + ",grupoproduto= " + textoSql(cxM.rs.getString("grupoproduto")) + ",fabricante= " + textoSql(cxM.rs.getString("fabricante")) + ",precoatacado=" + cxM.rs.getString("precoatacado") + ",quantatacado= " + cxM.rs.getString("quantatacado") + ",quantreferencia=" + cxM.rs.getString("quantreferencia") + ",balanca= " + cxM.rs.getString("balanca") + ",tiposngpc= " + regraLorlanex.tipoProdutoLorlanex() + ",classesngpc= " + regraLorlanex.classeLorlanex() + ",tipo_receituario_lorlanex= " + inteiroSql(regraLorlanex.tipoReceituario()) + ",validade_receita_lorlanex_dias= " + inteiroSql(regraLorlanex.validadeDias()) + ",revisao_regra_lorlanex_pendente= " + regraLorlanex.revisaoPendente() + ",atacado= " + cxM.rs.getString("atacado") + ",codanvisa= " + textoSql(cxM.rs.getString("codanvisa")) + ",cozinha= " + cxM.rs.getString("cozinha") + ",id_produto= " + cxM.rs.getString("id_produto") + " where id_produto = " + cxM.rs.getString("id_produto") + ";update tbl_controleestoque set customedio = " + cxM.rs.getString("customedio") + " where id_produto = " + cxM.rs.getString("id_produto") + ";";
                            } else {
                                sql += "update tbl_produto set caracteristicaproduto =" + textoSql(cxM.rs.getString("caracteristicaproduto")) + ",codigofabricante = " + textoSql(cxM.rs.getString("codigofabricante")) + ",codigobarra=" + textoSql(cxM.rs.getString("codigobarra")) + ",preco= " + cxM.rs.getString("preco") + ",estatistica= " + cxM.rs.getString("status") + ",ncm=" + textoSql(cxM.rs.getString("ncm")) + ",ucom= " + textoSql(cxM.rs.getString("ucom")) + ",cfop= " + textoSql(cxM.rs.getString("cfop")) + ",origem= " + cxM.rs.getString("origem") + ",cest=" + textoSql(cxM.rs.getString("cest")) + ",grupotributario= 1,estmin=" + cxM.rs.getString("estmin") + ",estmax= " + cxM.rs.getString("estmax") + ",comissao= " + cxM.rs.getString("comissao") + ",id_funcionario= 1,lote= " + cxM.rs.getString("lote") + ",grupoproduto= " + textoSql(cxM.rs.getString("grupoproduto")) + ",fabricante= " + textoSql(cxM.rs.getString("fabricante")) + ",precoatacado=" + cxM.rs.getString("precoatacado") + ",quantatacado= " + cxM.rs.getString("quantatacado") + ",quantreferencia=" + cxM.rs.getString("quantreferencia") + ",balanca= " + cxM.rs.getString("balanca") + ",tiposngpc= " + regraLorlanex.tipoProdutoLorlanex() + ",classesngpc= " + regraLorlanex.classeLorlanex() + ",tipo_receituario_lorlanex= " + inteiroSql(regraLorlanex.tipoReceituario()) + ",validade_receita_lorlanex_dias= " + inteiroSql(regraLorlanex.validadeDias()) + ",revisao_regra_lorlanex_pendente= " + regraLorlanex.revisaoPendente() + ",atacado= " + cxM.rs.getString("atacado") + ",codanvisa= " + textoSql(cxM.rs.getString("codanvisa")) + ",cozinha= " + cxM.rs.getString("cozinha") + " where id_produto = " + cxM.rs.getString("id_produto") + ";update tbl_controleestoque set customedio = " + cxM.rs.getString("customedio") + " where id_produto = " + cxM.rs.getString("id_produto") + ";";
                            }
                        }
                        idControleProduto = cxM.rs.getInt("id_controle");

                    } else if (insertProduto) {
                        // Se ainda nao existir na base sera feito um insert abaixo.
                        cx.codSQLExepion("select * from tbl_produto where  codigobarra = " + textoSql(cxM.rs.getString("codigobarra")));
                        // When a local product under a different id already carries this barcode,
                        // no insert is built and an update keyed on the source id_produto is
                        // appended instead. Otherwise a full insert is built, taking
                        // grupotributario from the source row and fixing id_funcionario to 1,
                        // followed by a customedio update in tbl_controleestoque.
                        if (cx.rs.next()) {
                            //update pelo codigobarra
                            sql += "update tbl_produto set caracteristicaproduto =" + textoSql(cxM.rs.getString("caracteristicaproduto")) + ",codigofabricante = " +
                                    textoSql(cxM.rs.getString("codigofabricante")) + ",codigobarra=" + textoSql(cxM.rs.getString("codigobarra")) + ",preco= " + cxM.rs.getString("preco") +
                                    ",estatistica= " + cxM.rs.getString("status") + ",ncm=" + textoSql(cxM.rs.getString("ncm")) + ",ucom= " + textoSql(cxM.rs.getString("ucom")) + ",cfop= " +
                                    textoSql(cxM.rs.getString("cfop")) + ",origem= " + cxM.rs.getString("origem") + ",cest=" + textoSql(cxM.rs.getString("cest")) + ",grupotributario= 1,estmin=" + cxM.rs.getString("estmin") +
                                    ",estmax= " + cxM.rs.getString("estmax") + ",comissao= " + cxM.rs.getString("comissao") + ",id_funcionario= 1,lote= " +
                                    cxM.rs.getString("lote") + ",grupoproduto= " + textoSql(cxM.rs.getString("grupoproduto")) + ",fabricante= " + textoSql(cxM.rs.getString("fabricante")) + ",precoatacado=" + cxM.rs.getString("precoatacado") +
                                    ",quantatacado= " + cxM.rs.getString("quantatacado") + ",quantreferencia=" + cxM.rs.getString("quantreferencia") + ",balanca= " +
                                    cxM.rs.getString("balanca") + ",tiposngpc= " + regraLorlanex.tipoProdutoLorlanex() + ",classesngpc= " + regraLorlanex.classeLorlanex() +
                                    ",tipo_receituario_lorlanex= " + inteiroSql(regraLorlanex.tipoReceituario()) + ",validade_receita_lorlanex_dias= " +
                                    inteiroSql(regraLorlanex.validadeDias()) + ",revisao_regra_lorlanex_pendente= " + regraLorlanex.revisaoPendente() +
                                    ",atacado= " + cxM.rs.getString("atacado") + ",codanvisa= " + textoSql(cxM.rs.getString("codanvisa")) + ",cozinha= " + cxM.rs.getString("cozinha") +
                                    " where id_produto = " + cxM.rs.getString("id_produto") + ";update tbl_controleestoque set customedio = " + cxM.rs.getString("customedio") +
                                    " where id_produto = " + cxM.rs.getString("id_produto") + ";";

                        } else {
                            //insert limpo
                            sql += "insert into tbl_produto (id_produto," +
                                    "caracteristicaproduto, codigofabricante, codigobarra,"+
                                    "preco, estatistica, ncm," +
                                    "ucom, cfop, origem," +
                                    "cest, grupotributario, estmin," +
                                    "estmax,  comissao, id_funcionario," +
                                    "lote, grupoproduto, fabricante," +
                                    "precoatacado,"+
                                    "quantatacado, quantreferencia, balanca,"+
                                    "tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente,"+
                                    "atacado, codanvisa, cozinha)"+ " values ("+
                                    cxM.rs.getString("id_produto")+","+
                                    textoSql(cxM.rs.getString("caracteristicaproduto"))+","+
                                    textoSql(cxM.rs.getString("codigofabricante"))+","+
                                    textoSql(cxM.rs.getString("codigobarra")) +","+
                                    cxM.rs.getString("preco")+","+
                                    cxM.rs.getString("status")+","+
                                    textoSql(cxM.rs.getString("ncm"))+","+
                                    textoSql(cxM.rs.getString("ucom"))+","+
                                    textoSql(cxM.rs.getString("cfop"))+","+
                                    cxM.rs.getString("origem")+","+
                                    textoSql(cxM.rs.getString("cest"))+","+
                                    cxM.rs.getString("grupotributario")+","+
                                    cxM.rs.getString("estmin")+","+
                                    cxM.rs.getString("estmax")+","+
                                    cxM.rs.getString("comissao")+",1,"+
                                    cxM.rs.getString("lote")+","+
                                    textoSql(cxM.rs.getString("grupoproduto"))+","+
                                    textoSql(cxM.rs.getString("fabricante"))+","+
                                    cxM.rs.getString("precoatacado")+","+
                                    cxM.rs.getString("quantatacado")+","+
                                    cxM.rs.getString("quantreferencia")+","+
                                    cxM.rs.getString("balanca")+","+
                                    regraLorlanex.tipoProdutoLorlanex()+","+
                                    regraLorlanex.classeLorlanex()+","+
                                    inteiroSql(regraLorlanex.tipoReceituario())+","+
                                    inteiroSql(regraLorlanex.validadeDias())+","+
                                    regraLorlanex.revisaoPendente()+","+
                                    cxM.rs.getString("atacado")+","+
                                    textoSql(cxM.rs.getString("codanvisa"))+","+
                                    cxM.rs.getString("cozinha")+
                                    ");update tbl_controleestoque set customedio = " + cxM.rs.getString("customedio") + " where id_produto = " + cxM.rs.getString("id_produto") + ";";
                        }
                    }
                    // Set for every row, including rows skipped because the matching flag is off,
                    // so those rows are not offered again on later passes.
                    idControleProduto = cxM.rs.getInt("id_controle");
                }
                // The accumulated statements run on the local connection in one call, after every
                // source row has been examined.
                cx.codSQLExepion(sql);
            } catch (Exception e) {
                // Returning here skips the watermark update below, so the same source rows are
                // read again on the next cycle.
                System.err.println("Exception 57: " + e.getMessage());
                return false;
            }
            // Sent separately from the local batch. If only this call fails, the local changes
            // have already run and the next cycle reads the same source rows again.
            cxM.codSQLExepion("update rel_ultimate set id_get_controle_produto = " + idControleProduto + " where id_ultimate =  " + idUltimate);
        } catch (Exception e) {
            System.err.println("Exception 55: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Pushes local products joined with their stock row, above id_controle_produto (ordered, up to
     * 2000 per pass), into rel_produto for this id_ultimate. The local estatistica column maps to
     * status, the reverse of the mapping used by ultimateProdutoCarregar. Any exception returns
     * false with nothing sent and the watermark unchanged.
     */
    private boolean ultimateProduto() {
        String sql = "";
        String idUltimate = "";
        int idControle;
        int idControleProduto = 0;
        try (conexaoWelviVio cxM = new conexaoWelviVio()){
            cxM.codSQLExepion("select * from rel_ultimate where chave = '" + AdministrativoContext.idSistema + "'");
            if (cxM.rs.next()) {
                idUltimate = cxM.rs.getString("id_ultimate");
                idControle = cxM.rs.getInt("id_controle_produto");
                idControleProduto = cxM.rs.getInt("id_controle_produto");
            } else {
                cxM.codSQLExepion("insert into rel_ultimate (chave) values ('" + AdministrativoContext.idSistema + "')");
                return false;
            }
            try (ConexaoBD cx = new ConexaoBD()) {
                cx.codSQLExepion("select * from tbl_produto " +
                        " inner join tbl_controleestoque on tbl_controleestoque.id_produto = tbl_produto.id_produto " +
                        "where id_controle_produto >" + idControle + " order by id_controle_produto limit 2000");

                while (cx.rs.next()) {

                    // Validation happens before the lookup, so a product with an incomplete rule
                    // aborts the whole pass through the catch below.
                    RegraReceituarioLorlanex regraLorlanex = lerRegraLorlanexReplicada( cx.rs);

                    cxM.codSQLExepion("select * from rel_produto where id_produto = " + cx.rs.getString("id_produto")+ " and id_ultimate = " + idUltimate);
                    if (cxM.rs.next()) {

                        // The update assigns id_controle from nextval on
                        // rel_produto_id_controle_seq. This gives the changed row a new control
                        // value, so readers that filter rel_produto by id_controle above a
                        // watermark, as ultimateProdutoCarregar does, see it again.
                        sql += "update rel_produto set caracteristicaproduto =" + textoSql(cx.rs.getString("caracteristicaproduto")) + ",codigofabricante = " + textoSql(cx.rs.getString("codigofabricante"))+
                                ",codigobarra=" + textoSql(cx.rs.getString("codigobarra")) + ",preco= " + cx.rs.getString("preco") +
                                ",status= " + cx.rs.getString("estatistica") + ",ncm=" + textoSql(cx.rs.getString("ncm")) + ",ucom= " + textoSql(cx.rs.getString("ucom")) +
                                ",cfop= " + textoSql(cx.rs.getString("cfop")) + ",origem= " + cx.rs.getString("origem") + ",cest=" + textoSql(cx.rs.getString("cest"))+
                                ",grupotributario = 1,estmin=" + cx.rs.getString("estmin") + ",estmax= " + cx.rs.getString("estmax") + ",comissao= " + cx.rs.getString("comissao")+
                                ",id_funcionario= 1 ,lote= " + cx.rs.getString("lote") + ",grupoproduto= " + textoSql(cx.rs.getString("grupoproduto"))+
                                ",fabricante= " + textoSql(cx.rs.getString("fabricante")) + ",precoatacado=" + cx.rs.getString("precoatacado")+
                                ",quantatacado= " + cx.rs.getString("quantatacado") + ",quantreferencia=" + cx.rs.getString("quantreferencia")+
                                ",balanca= " + cx.rs.getString("balanca") + ",tiposngpc= " + regraLorlanex.tipoProdutoLorlanex() +
                                ",classesngpc= " + regraLorlanex.classeLorlanex() + ",tipo_receituario_lorlanex= " + inteiroSql(regraLorlanex.tipoReceituario()) +
                                ",validade_receita_lorlanex_dias= " + inteiroSql(regraLorlanex.validadeDias()) +
                                ",revisao_regra_lorlanex_pendente= " + regraLorlanex.revisaoPendente() + ",atacado= " + cx.rs.getString("atacado") + ",codanvisa= " + textoSql(cx.rs.getString("codanvisa"))+
                                ",cozinha= " + cx.rs.getString("cozinha")+
                                ",custoultimacompra= " + cx.rs.getString("custoultimacompra")+
                                ",customedio= " + cx.rs.getString("customedio")+
                                ",id_controle= nextval('rel_produto_id_controle_seq'::regclass),"+
                                "quantidade= " + cx.rs.getString("quantidade") + " where id_produto = " + cx.rs.getString("id_produto") + " and id_ultimate = " + idUltimate + ";";
                        // The watermark follows the local id_controle_produto, not the rel_produto
                        // sequence value.
                        idControleProduto = cx.rs.getInt("id_controle_produto");

                    } else {
                        // The insert carries quantidade and both cost columns, so a newly pushed
                        // product arrives with its current stock and costs.
                        sql += "insert into rel_produto (id_produto," +
                                "caracteristicaproduto, codigofabricante, codigobarra,"+
                                "preco, status, ncm," +
                                "ucom, cfop, origem," +
                                "cest, grupotributario, estmin," +
                                "estmax, comissao, id_funcionario," +
                                "lote, grupoproduto, fabricante," +
                                "precoatacado,"+
                                "quantatacado, quantreferencia, balanca,"+
                                "tiposngpc, classesngpc, tipo_receituario_lorlanex, validade_receita_lorlanex_dias, revisao_regra_lorlanex_pendente,"+
                                "atacado, codanvisa, cozinha,"+
                                " id_ultimate, quantidade,"+
                                " custoultimacompra,"+
                                " customedio"+
                                ") values ("+
                                cx.rs.getString("id_produto") + "," +
                                textoSql(cx.rs.getString("caracteristicaproduto"))+ "," +
                                textoSql(cx.rs.getString("codigofabricante"))+ ","+
                                textoSql(cx.rs.getString("codigobarra")) +","+
                                cx.rs.getString("preco") + "," +
                                cx.rs.getString("estatistica")+","+
                                textoSql(cx.rs.getString("ncm"))+ "," +
                                textoSql(cx.rs.getString("ucom"))+ ","+
                                textoSql(cx.rs.getString("cfop")) + "," +
                                cx.rs.getString("origem") +","+
                                textoSql(cx.rs.getString("cest"))+ ",1," +
                                cx.rs.getString("estmin") + "," +
                                cx.rs.getString("estmax") + "," +
                                cx.rs.getString("comissao") + "," +
                                cx.rs.getString("id_funcionario") + "," +
                                cx.rs.getString("lote")+ "," +
                                textoSql(cx.rs.getString("grupoproduto")) + "," +
                                textoSql(cx.rs.getString("fabricante")) +","+
                                cx.rs.getString("precoatacado") +","+
                                cx.rs.getString("quantatacado") +","+
                                cx.rs.getString("quantreferencia") +","+
                                cx.rs.getString("balanca") +","+
                                regraLorlanex.tipoProdutoLorlanex() +","+
                                regraLorlanex.classeLorlanex() +","+
                                inteiroSql(regraLorlanex.tipoReceituario()) +","+
                                inteiroSql(regraLorlanex.validadeDias()) +","+
                                regraLorlanex.revisaoPendente() +","+
                                cx.rs.getString("atacado") +","+
                                textoSql(cx.rs.getString("codanvisa")) +","+
                                cx.rs.getString("cozinha") +
                                ","+idUltimate+","+
                                cx.rs.getString("quantidade")+","+
                                cx.rs.getString("custoultimacompra")+","+
                                cx.rs.getString("customedio")+
                                ");";
                        // Insert and update both advance the local watermark to this row.
                        idControleProduto = cx.rs.getInt("id_controle_produto");

                    }
                }
            } catch (Exception e) {
                // Any failure while reading or building discards the batch, so the next cycle
                // starts from the same watermark.
                System.err.println( e.getMessage());
                return false;
            }
            // Appended to the batch so that the rel_produto changes and the new watermark go out
            // in the same call.
            sql += "update rel_ultimate set id_controle_produto = " + idControleProduto + " where id_ultimate =  " + idUltimate + ";";
            cxM.codSQLExepion(sql);
        } catch (Exception e) {
            System.err.println( e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * For each kit in tbl_subproduto, it looks at its items, ordered by status and then
     * quantidade, so status 0 items come first with the lowest stock leading. If the first
     * negative status 0 item has a negative ratio quantidade/proporcao, that item is zeroed and
     * the ratio spread over the other items in proportion. Returns true after all kits and false
     * when tbl_subproduto is empty; every exception is rethrown with a generic message.
     */
    private boolean kit() throws Exception{
        try (ConexaoBD cx3 = new ConexaoBD()) {
            cx3.codSQLExepion("select * from tbl_subproduto");
            // The first query only checks that the table has rows; it is run again so that the
            // loop starts from the first row.
            if (cx3.rs.next()){
                cx3.codSQLExepion("select * from tbl_subproduto");
                while (cx3.rs.next()){
                    String idSubProduto = cx3.rs.getString("id_subproduto");
                    try (ConexaoBD cx2 = new ConexaoBD()) {
                        try (ConexaoBD cx1 = new ConexaoBD()) {

                            cx1.codSQLExepion("select status, quantidade,  proporcao, tbl_subprodutoitem.id_produto as id from tbl_subprodutoitem "+
                                    " inner join tbl_produto on tbl_produto.id_produto = tbl_subprodutoitem.id_produto "+
                                    " inner join tbl_controleestoque on tbl_controleestoque.id_produto =  tbl_produto.id_produto "+
                                    " where id_subproduto =" + idSubProduto + " order by status , quantidade");
                            // These variables are recreated for each kit, so one kit's shortage
                            // never affects another kit.
                            boolean go = true;
                            String comandoSQL = "";
                            boolean temEstoque = true;
                            // quantPincipal stays zero until a negative status 0 item is found,
                            // and the later branches act only when it is negative.
                            BigDecimal quantTemporario = BigDecimal.ZERO;
                            BigDecimal quantPincipal = BigDecimal.ZERO;
                            BigDecimal quantSecunda = BigDecimal.ZERO;
                            while (cx1.rs.next()) {
                                if (cx1.rs.getInt("status") == 0) {
                                    String idPrincipal = cx1.rs.getString("id");
                                    if (idPrincipal.equals("1338")){
                                    }

                                    // DECIMAL64 rounds to 16 digits, so a quotient such as 1/3
                                    // does not throw. A proporcao of zero still raises
                                    // ArithmeticException, which ends the run with the generic kit
                                    // error.
                                    quantTemporario = (cx1.rs.getBigDecimal("quantidade").divide(cx1.rs.getBigDecimal("proporcao"), MathContext.DECIMAL64));
                                    // Only the first negative status 0 item is zeroed, because go
                                    // turns false. For example, quantidade -6 with proporcao 2
                                    // gives -3, stock is set to 0, and quantPincipal becomes -3.
                                    if (quantTemporario.compareTo(BigDecimal.ZERO) == -1 && go) {
                                        comandoSQL += " update tbl_controleestoque set quantidade = 0 where id_produto = " + idPrincipal + ";";
                                        go = false;
                                        quantPincipal = quantTemporario;
                                    } else if (quantPincipal.compareTo(BigDecimal.ZERO) == -1) {

                                        // Later status 0 items get quantidade - (quantPincipal x
                                        // proporcao). With quantPincipal -3 and proporcao 1 this
                                        // is quantidade -(-3), which adds 3.
                                        quantSecunda = quantPincipal.multiply(cx1.rs.getBigDecimal("proporcao"));
                                        comandoSQL += " update tbl_controleestoque set quantidade = quantidade -(" + quantSecunda + ") where id_produto = " + idPrincipal + ";";
                                    }
                                } else {
                                    String idSegundo = cx1.rs.getString("id");
                                    if (quantPincipal.compareTo(BigDecimal.ZERO) == -1) {

                                        // For other statuses the negative product is concatenated
                                        // directly. With quantPincipal -3 and proporcao 4 the text
                                        // is quantidade-12, which subtracts 12.
                                        quantSecunda = quantPincipal.multiply(cx1.rs.getBigDecimal("proporcao"));
                                        comandoSQL += " update tbl_controleestoque set quantidade = quantidade" + quantSecunda + " where id_produto = " + idSegundo + ";";
                                        // Checks whether this item's stock is below the amount to
                                        // subtract. With quantSecunda -12 the test is quantidade <
                                        // 12; a match clears temEstoque and blocks every statement
                                        // for this kit.
                                        cx2.codSQLExepion("select * from tbl_controleestoque where quantidade < -(" + quantSecunda + ") and id_produto = " + idSegundo);
                                        if (cx2.rs.next()) {
                                            temEstoque = false;
                                        }
                                    }
                                }
                            }
                            // The length test only checks that at least one statement was
                            // appended. A shortage in any item suppresses the whole kit's batch,
                            // including the zeroing of the main item.
                            if (comandoSQL.length() > 5 && temEstoque) {
                                // cx1's item result set has been fully read at this point, so the
                                // connection is reused to execute the batch.
                                cx1.codSQLExepion(comandoSQL);
                            }
                        } catch (Exception e) {
                            // The original exception is not attached to the new one; only the
                            // generic message reaches executarKit, which then disables the cycle.
                            throw new Exception("Erro temporario kit");
                        }
                    } catch (Exception e) {
                        throw new Exception("Erro temporario kit");
                    }
                }
                // Returned after every kit has been examined, even when some kits were skipped for
                // lack of stock, so the cycle stays enabled.
                return true;
            }
        } catch (Exception e){
            throw new Exception("Erro temporario kit");
        }
        // Reached only when tbl_subproduto had no rows; executarKit stores this false and the kit
        // cycle stops.
        return false;
    }

}
