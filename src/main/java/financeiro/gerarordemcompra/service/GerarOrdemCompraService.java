/*
 * Thin service over GerarOrdemCompraDAO. Every method except calcularDiasEstoque forwards its
 * arguments unchanged. calcularDiasEstoque turns the date from buscarDataMinimaEstoque into a day
 * count held between 1 and 60, and returns 1 when that date is null.
 */
package financeiro.gerarordemcompra.service;

import financeiro.gerarordemcompra.dao.GerarOrdemCompraDAO;
import financeiro.gerarordemcompra.model.OrdemCompra;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class GerarOrdemCompraService {

    GerarOrdemCompraDAO dao = new GerarOrdemCompraDAO();

    public int calcularDiasEstoque() {
        Date dataMinima = dao.buscarDataMinimaEstoque();
        if (dataMinima == null) {
            return 1;
        }

        Date hoje = new Date(); // data atual da máquina local
        // Counts whole days between that date and now, truncated: 10 days and 20 hours gives 10.
        // The divisor of 86,400,000 fits in an int. A future date gives a negative count, which is
        // raised to 1 below; 90 days is cut to 60.
        int dias = (int) ((hoje.getTime() - dataMinima.getTime()) / (1000 * 60 * 60 * 24));

        if (dias > 60) {
            dias = 60;
        }
        if (dias < 1) {
            dias = 1;
        }
        return dias;
    }

    public List<String> obterFornecedores() {
        return dao.listarFornecedores();
    }

    public List<OrdemCompra> carregar(String complemento, Date dataInicial, int dias) {
        return dao.carregar(complemento, dataInicial, dias);
    }

    public OrdemCompra carregarProduto(int idProduto, BigDecimal quantidadeInformada, java.util.Date dataInicial, int dias) {
        return dao.carregarProduto(idProduto, quantidadeInformada, dataInicial, dias);
    }
    public String idfornecedor(String fantasia) {
        return dao.idfornecedor(fantasia);
    }

    public void zerarEstoqueNegativo() throws Exception {
        dao.zerarEstoqueNegativo();
    }

}
