/*
 * Loads the payment setup from the database. Construction fills the terminal list first and then
 * the bank list, and it throws if either query fails. Each active card group other than TEF
 * becomes a Maquininha. setar then runs a second query per group and adds one Tipo per active card
 * row, with credit rows limited by the configured installment maximum. getTipo later finds an
 * option by terminal name and label.
 */
package fiscal.squemas.tipo_pagamento;

import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import conexao.ConexaoBD;

import java.util.ArrayList;
import java.util.List;

public class SquemaPg {

    private final List<Maquininha> maquininhas = new ArrayList<>();
    private final List<Banco> banco = new ArrayList<>();

    public SquemaPg() throws Exception {
        // Both loads happen here, so a SquemaPg that exists always holds the data read at
        // construction; it never re-reads later.
        maquininhas.addAll(consultarMaquininhas());
        carregarBanco();
    }

    public List<Banco> getBanco() {
        return banco;
    }

    public static List<Maquininha> consultarMaquininhas() throws Exception {
        List<Maquininha> maquininhas = new ArrayList<>();
        // The maximum is read once, before any query, and passed to every setar call, so every
        // group uses the same limit.
        int maximoParcelas = new ParcelamentoConfiguracaoService().carregar().maximoCartao();
        try (ConexaoBD cxT = new ConexaoBD()) {
            cxT.codSQLExepion("select grupocartao from tbl_grupocartao where status = 1 and grupocartao <> 'TEF' order by grupocartao");
            while (cxT.rs.next()) {
                Maquininha maq = new Maquininha(cxT.rs.getString("grupocartao"));
                // setar opens a second ConexaoBD for each group while this result set is still
                // being read.
                setar(cxT.rs.getString("grupocartao"), maq, maximoParcelas);
                maquininhas.add(maq);
            }
        } catch (Exception e) {
            // Only the message of the original exception is kept, under a prefix that names the
            // failed load.
            throw new Exception("Erro carregar cartão: \n" + e.getMessage());
        }
        return maquininhas;
    }

    private void carregarBanco() throws Exception {
        banco.addAll(consultarBancos());
    }

    public static List<Banco> consultarBancos() throws Exception {
        List<Banco> bancos = new ArrayList<>();
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select banco from tbl_banco order by banco");
            while (cx.rs.next()) {
                bancos.add(new Banco(cx.rs.getString("banco")));
            }
        } catch (Exception e) {
            throw new Exception("Erro carregar Banco:\n" + e.getMessage());
        }
        return bancos;
    }

    private static void setar(String grupocartao, Maquininha maq, int maximoParcelas) throws Exception {
        // aspas simples duplicadas para o nome entrar como literal SQL
        String grupoEscapado = grupocartao == null ? null : grupocartao.replace("'", "''");
        try (ConexaoBD cx = new ConexaoBD()) {
            // The ORDER BY gives each index a sort key: 0 stays 0, 150 becomes 50, 151 becomes 51,
            // 50 becomes 1000, 51 becomes 1001, and any other index sorts as itself. For indexes
            // 0, 1, 50 and 150 the keys are 0, 1, 1000 and 50, so the rows arrive as 0, 1, 150,
            // 50. Debit comes first, and indexes 50 and 51 come last. The options are added in
            // this order.
            cx.codSQL("select * from tbl_cartaocredito inner join tbl_grupocartao on tbl_grupocartao.id_grupocartao = tbl_cartaocredito.id_grupocartao where tbl_grupocartao.status = 1 and grupocartao = '" + grupoEscapado + "' order by case when index = 0 then 0 when index = 150 then 50 when index = 151 then 51 when index = 50 then 1000 when index = 51 then 1001 else index end");

            while (cx.rs.next()) {
                int index = cx.rs.getInt("index");
                // Rows whose status column is not 1 add nothing, even inside an active group.
                if (cx.rs.getInt("status") != 1) {
                    continue;
                }
                if (index == 0) {
                    maq.addTipo("DÉBITO", cx.rs.getInt("dias"), cx.rs.getInt("parcelaunificar"), cx.rs.getString("id_cartaocredito"), cx.rs.getBigDecimal("taxa"), cx.rs.getString("id_grupocartao"));
                    continue;
                }
                if (index == 50) {
                    maq.addTipo("VREFEIÇÃO", cx.rs.getInt("dias"), cx.rs.getInt("parcelaunificar"), cx.rs.getString("id_cartaocredito"), cx.rs.getBigDecimal("taxa"), cx.rs.getString("id_grupocartao"));
                    continue;
                }
                if (index == 51) {
                    maq.addTipo("VALIMENTAÇÃO", cx.rs.getInt("dias"), cx.rs.getInt("parcelaunificar"), cx.rs.getString("id_cartaocredito"), cx.rs.getBigDecimal("taxa"), cx.rs.getString("id_grupocartao"));
                    continue;
                }
                // Any other index is turned into an installment count by the service. It is kept
                // only if the count is between 1 and maximoParcelas. With a maximum of 12, a count
                // of 18 or a count of 0 is dropped.
                int parcelas = ParcelamentoConfiguracaoService.parcelasDoIndiceCartao(index);
                if (parcelas >= 1 && parcelas <= maximoParcelas) {
                    maq.addTipo("CRÉDITO " + parcelas + "X", cx.rs.getInt("dias"), cx.rs.getInt("parcelaunificar"), cx.rs.getString("id_cartaocredito"), cx.rs.getBigDecimal("taxa"), cx.rs.getString("id_grupocartao"));
                }
            }
        } catch (Exception e) {
            // Rethrows with the message only, and consultarMaquininhas then adds its own prefix.
            throw new Exception(e.getMessage());
        }
    }

    public List<Maquininha> getMaquininhas() {
        return maquininhas;
    }

    public Tipo getTipo(String maquininha, String tipo) throws Exception {
        // The search is linear and uses exact, case-sensitive equals. If a terminal name matches
        // but the label does not, the search moves on to later terminals. When nothing matches,
        // the method throws instead of returning null.
        for (int i = 0; i < maquininhas.size(); i++) {
            if (maquininhas.get(i).getNomeMaquininha().equals(maquininha)) {
                ArrayList<Tipo> todosTipos = maquininhas.get(i).getTipos();
                for(int j =0; j <todosTipos.size(); j++){
                    if(todosTipos.get(j).getTipo().equals(tipo)){
                        return todosTipos.get(j);
                    }
                }
            }
        }
        throw new Exception("Sem retorno, reniciar PDV");
    }

}
