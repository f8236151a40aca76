/*
 * Loads the order report and its lookups from the database. Each public read comes in a pair: one
 * form opens `new ConexaoBD().conexao_2` in try-with-resources and calls the form that takes a
 * `Connection`. On `SQLException` that outer form prints a message and returns an empty or neutral
 * value, so callers never see the exception. `carregarIdFuncionario` builds the SQL fragment that
 * goes in as `filtroFuncionario` to `carregarRelatorioPedido`. `carregarRelatorioPedido` turns
 * each order row into an item and adds up payment and status totals in a single pass.
 * `zerarPedidoCancelado` is the only method that writes, zeroing payment columns of status-4
 * orders.
 */
package relatorio.pedidorell.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.objeto.EmitObjeto;
import relatorio.pedidorell.model.RelatorioPedidoItemObjeto;
import relatorio.pedidorell.model.RelatorioPedidoTotalObjeto;

public class RelatorioPedidoDao {
    /**
     * Returns an empty list both when no employee matches and when the query fails, so callers
     * cannot tell the two cases apart.
     */
    public List<String> carregarNomesFuncionarios() {
        try (final Connection cx = new ConexaoBD().conexao_2){
            return carregarNomesFuncionarios(cx);
        } catch (SQLException ex) {
            System.err.println("Não foi possível consultar o relatório.");
            return new ArrayList<>();
        }
    }
    
    public List<String> carregarNomesFuncionarios(Connection cx) throws SQLException {
        List<String> listaNomes = new ArrayList<>();
        // Only employees with status 1 are listed, in alphabetical order by name.
        final PreparedStatement ps = cx.prepareStatement("SELECT nome FROM tbl_funcionario WHERE status = 1  ORDER BY nome");
        final ResultSet rs = ps.executeQuery();
        while(rs.next()){
            listaNomes.add(rs.getString("nome"));
        }
        
        return listaNomes;
    }
    
    /**
     * On failure this returns a single space, the same value as "name not found", so the report
     * built from it runs without an employee filter.
     */
    public String carregarIdFuncionario(String nome) {
        try (final Connection cx = new ConexaoBD().conexao_2){
            return carregarIdFuncionario(cx, nome);
        } catch (SQLException ex) {
            System.err.println("Não foi possível consultar o relatório.");
            return " ";
        }
    }
    
    /**
     * Matches the name exactly; if several employees share it, only the first row the database
     * returns is used.
     */
    public String carregarIdFuncionario(Connection cx, String nome) throws SQLException {
        final PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario FROM tbl_funcionario WHERE nome = ?");
        ps.setString(1, nome);
        final ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // The leading space and AND let the string be appended right after the date conditions
            // of the report query; for example, id 7 gives " AND id_funcionario =7".
            return " AND id_funcionario =" + rs.getString("id_funcionario");
        }
        // A single space appended to the WHERE clause leaves it unchanged, so the report covers
        // every employee.
        return " ";
    }
    
    /**
     * Sets every payment column to zero on status-4 orders in the range, so a report run
     * afterwards adds nothing from them to the payment totals. Errors are printed and swallowed;
     * the caller cannot tell whether the update ran.
     */
    public void zerarPedidoCancelado (String dataInicial, String dataFinal) {
        try (final Connection cx = new ConexaoBD().conexao_2) {
            final PreparedStatement ps = cx.prepareStatement("UPDATE tbl_pedido SET dinheiro1 = 0," +
                    "cartaodebito = 0," +
                    "cartaocredito = 0," +
                    "cartaovr = 0," +
                    "cheque1 = 0," +
                    "fiado = 0," +
                    "cartaova = 0," +
                    "cartaocredito2 = 0," +
                    "cartaocredito3 = 0," +
                    "cartaocredito4 = 0," +
                    "cartaocredito5 = 0," +
                    "cartaocredito6 = 0," +
                    "cartaocredito7 = 0," +
                    "cartaocredito8 = 0," +
                    "cartaocredito9 = 0," +
                    "cartaocredito10 = 0," +
                    "cartaocredito11 = 0," +
                    "cartaocredito12= 0 " +
                    "WHERE status = 4 " +
                    "AND datahora >= CAST(? AS timestamp) " +
                    "AND datahora <= CAST(? AS timestamp) ");
            // Both dates must be text the database can cast to a timestamp once a time is
            // appended. The bounds are inclusive, from 00:00 of dataInicial to 23:59 of dataFinal.
            ps.setString(1, dataInicial + " 00:00");
            ps.setString(2, dataFinal + " 23:59");
            ps.execute();
        } catch (SQLException ex) {
            System.err.print("Erro ao zerar os pedidos cancelados: " + ex.getMessage());
        }
    }
    
    /**
     * On failure returns a new total object, so every total is zero and the item list is empty.
     */
    public RelatorioPedidoTotalObjeto carregarRelatorioPedido(String dataInicial, String dataFinal, String filtroFuncionario, String orderBy) {
        try (final Connection cx = new ConexaoBD().conexao_2){
            return carregarRelatorioPedido(cx, dataInicial, dataFinal, filtroFuncionario,orderBy );
        } catch (SQLException ex) {
            System.err.println("Não foi possível consultar o relatório.");
            return new RelatorioPedidoTotalObjeto();
        }        
    }
    
    /**
     * filtroFuncionario and orderBy are pasted into the SQL text as they are. filtroFuncionario
     * must be blank or start with AND, and orderBy must name columns or expressions valid for this
     * query.
     */
    public RelatorioPedidoTotalObjeto carregarRelatorioPedido(Connection cx, String dataInicial, String dataFinal, String filtroFuncionario, String orderBy) throws SQLException {
        
        final RelatorioPedidoTotalObjeto obj = new RelatorioPedidoTotalObjeto();
        final List<RelatorioPedidoItemObjeto> listaItem = new ArrayList<>();

        // observacao_cancelamento is the newest note in tbl_faturamentodeletado, or an empty
        // string if there is none. cliente and cpf come from tbl_clientepf when id_clientepf > 0,
        // otherwise from tbl_clientepj, otherwise an empty string. va adds up the two voucher
        // columns and cartao the twelve credit columns. The LEFT JOIN keeps orders that have no
        // vehicle; their placa is null.
        final PreparedStatement ps = cx.prepareStatement("SELECT placa, COALESCE((SELECT fd.observacao FROM tbl_faturamentodeletado fd WHERE fd.id_pedido = tbl_pedido.id_pedido ORDER BY fd.datahora DESC LIMIT 1), '') AS observacao_cancelamento, descontor, acrescimor, valorbruto, mesa," +
            "(CASE WHEN id_clientepf> 0 " +
            " THEN (SELECT nome FROM tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf)" +
            " WHEN id_clientepj> 0 " +
            " THEN (SELECT fantasia FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj)" +
            " ELSE ''" +
            " end) AS cliente,"+
            "(CASE WHEN id_clientepf> 0 " +
            " THEN (SELECT cpf FROM tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf)" +
            " WHEN id_clientepj> 0 " +
            " THEN (SELECT cnpj FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj)" +
            " ELSE ''" +
            " end) AS cpf,"+
            "(cartaova + cartaovr) AS va," +
            "(cartaocredito + cartaocredito2 + cartaocredito3 + cartaocredito4 + cartaocredito5 + cartaocredito6 +" +
            " cartaocredito7 + cartaocredito8 + cartaocredito9 + cartaocredito10 + cartaocredito11 + cartaocredito12) AS cartao ," +
            "dinheiro1, fiado, cheque1, cartaodebito, TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') AS datahora," +
            "(SELECT nome FROM tbl_funcionario WHERE tbl_funcionario.id_funcionario = tbl_pedido.id_vendedor) AS vendedor, status, id_pedido, " +
            "(SELECT nome FROM tbl_funcionario WHERE tbl_funcionario.id_funcionario = tbl_pedido.respdelete) AS func1, xml, valorliq, " + 
            "(SELECT nome FROM tbl_funcionario WHERE tbl_funcionario.id_funcionario = tbl_pedido.id_funcionario) AS func2 " +
            ", datahora FROM tbl_pedido LEFT JOIN tbl_veiculo ON tbl_veiculo.id_veiculo = CAST(CAST(tbl_pedido.id_veiculo as text) AS integer) WHERE datahora >= CAST(? AS timestamp) AND datahora <= CAST(? AS timestamp) " +  filtroFuncionario + " ORDER BY " + orderBy);
        // The window runs from 04:00 on dataInicial to 04:00 on dataFinal, both inclusive. For the
        // same date arguments this differs from the 00:00–23:59 window that zerarPedidoCancelado
        // uses.
        ps.setString(1, dataInicial + " 04:00");
        ps.setString(2, dataFinal + " 04:00");
        final ResultSet rs =  ps.executeQuery();
        while (rs.next()) {
            final RelatorioPedidoItemObjeto item = new RelatorioPedidoItemObjeto();
            item.setDinheiro(rs.getBigDecimal("dinheiro1"));
            // Each payment value is stored on the item and then added to the running total. Totals
            // therefore cover every row, whatever its status.
            obj.setDinheiro(obj.getDinheiro().add(item.getDinheiro()));
            item.setPosPago(rs.getBigDecimal("fiado"));
            // fiado adds up into crediario, and on the next step cheque1 adds up into banco.
            obj.setCrediario(obj.getCrediario().add(item.getPosPago()));
            item.setCheque(rs.getBigDecimal("cheque1"));
            obj.setBanco(obj.getBanco().add(item.getCheque()));
            item.setDebito(rs.getBigDecimal("cartaodebito"));
            obj.setDebito(obj.getDebito().add(item.getDebito()));
            item.setCredito(rs.getBigDecimal("cartao"));
            obj.setCredito(obj.getCredito().add(item.getCredito()));
            item.setVaVr(rs.getBigDecimal("va"));
            obj.setVaVr(obj.getVaVr().add(item.getVaVr()));
            item.setDesconto(rs.getBigDecimal("descontor"));
            item.setAcrescimo(rs.getBigDecimal("acrescimor"));
            item.setValorBruto(rs.getBigDecimal("valorbruto"));
            item.setIdPedido(rs.getInt("id_pedido"));
            item.setMesa(rs.getString("mesa"));
            item.setStatus(rs.getString("status"));
            item.setValorLiquido(rs.getBigDecimal("valorliq"));
            // Two result columns are labelled datahora, the formatted text and the raw timestamp.
            // Under JDBC a lookup by label returns the first of them, which here is the
            // 'DD/MM/YYYY HH24:MI' string.
            item.setDataHora(rs.getString("datahora"));
            item.setFunc2(rs.getString("func2"));
            item.setFunc1(rs.getString("func1"));
            item.setXml(rs.getString("xml"));
            item.setVendedor(rs.getString("vendedor"));
            item.setCliente(rs.getString("cliente"));
            item.setCpfCnpj(rs.getString("cpf"));
            item.setPlaca(rs.getString("placa"));
            item.setObservacaoCancelamento(rs.getString("observacao_cancelamento"));
            // Status is read as text. Each known code adds valorliq to one bucket and raises that
            // bucket's counter; any other code only puts the row into the list.
            switch (item.getStatus()) {
                case "1":
                    obj.setbOrcamento(obj.getbOrcamento().add(item.getValorLiquido()));	
                    obj.setQtOrcamento(obj.getQtOrcamento() + 1);	
                    break;
                case "2":
                    obj.setbPedidoAberto(obj.getbPedidoAberto().add(item.getValorLiquido())); 
                    obj.setQtPedidoAberto(obj.getQtPedidoAberto() +1 );
                    break;
                case "3":
                    obj.setbPedidoFaturado(obj.getbPedidoFaturado().add(item.getValorLiquido())); 
                    obj.setQtPedidoFaturado(obj.getQtPedidoFaturado() + 1);
                    break;		
                case "4":
                    obj.setbPedidoFaturadoCanc(obj.getbPedidoFaturadoCanc().add(item.getValorLiquido())); 
                    obj.setQtPedidoFaturadoCanc(obj.getQtPedidoFaturadoCanc() + 1);
                    break;
                case "5":
                    obj.setbOrcamentoCanc(obj.getbOrcamentoCanc().add(item.getValorLiquido())); 
                    obj.setQtOrcamentoCanc(obj.getQtOrcamentoCanc() + 1);
                    break;
                case "6":
                    // Status 6 adds its value to the faturado sum but leaves qtPedidoFaturado
                    // unchanged.
                    obj.setbPedidoFaturado(obj.getbPedidoFaturado().add(item.getValorLiquido())); 
                    break;
                case "7":
                    obj.setbPedidoAbertoCanc(obj.getbPedidoAbertoCanc().add(item.getValorLiquido())); 
                    obj.setQtPedidoAbertoCanc(obj.getQtPedidoAbertoCanc() + 1);
                    break;
                default:
                    break;
            }

            // Every row, including rows with unknown statuses, is kept in the order orderBy gives.
            listaItem.add(item);
        }
            
        obj.setListaItem(listaItem);
        return obj;
    }
    
    
    /**
     * Reads company data from the first row of tbl_dadosdaempresa. The query has no ORDER BY, so
     * if several rows exist, the database decides which one comes first. Returns null when the
     * table is empty or the query fails, so callers must check for null.
     */
    public EmitObjeto carregarEmitente() {
        try (final Connection cx = new ConexaoBD().conexao_2) {
            final PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_dadosdaempresa");
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
		final EmitObjeto obj = new EmitObjeto();
		obj.setRsocial(rs.getString("razaosocial"));
		obj.setFantasia(rs.getString("fantasia"));
		obj.setCnpj(rs.getString("cnpj"));
		obj.setIe(rs.getString("ie"));
		// The endereco column is mapped to setLogadouro.
		obj.setLogadouro(rs.getString("endereco"));
		obj.setNumero(rs.getString("numero"));
		obj.setComplemento(rs.getString("complemento"));
		obj.setCidade(rs.getString("cidade"));
		obj.setBairro(rs.getString("bairro"));
		obj.setTel(rs.getString("tel1"));
		obj.setTel2(rs.getString("tel2"));
		obj.setSite(rs.getString("site"));
		obj.setEmail(rs.getString("email"));
                
                return obj;
            }				    			
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_dadosdaempresa " +e.getMessage());
        }
        
        return null;
    }
}
