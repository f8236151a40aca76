/*
 * Passes vehicle item queries straight to the DAO, with the date strings and barcode unchanged.
 * The details query returns rows, and the other returns the totals object with its row list.
 */
package relatorio.veiculo.service;

import java.util.List;

import relatorio.veiculo.dao.RelatorioVeiculoItensDao;
import relatorio.veiculo.model.RelatorioVeiculoItensDetalhesObjeto;
import relatorio.veiculo.model.RelatorioVeiculoItensObjetoTotalPedido;

public class RelatorioVeiculoItensService {

	private final RelatorioVeiculoItensDao dao;

	public RelatorioVeiculoItensService() {
		this(new RelatorioVeiculoItensDao());
	}

	/**
	 * Lets a different DAO be supplied; the public constructor builds a default one.
	 */
	RelatorioVeiculoItensService(RelatorioVeiculoItensDao dao) {
		this.dao = dao;
	}

	public List<RelatorioVeiculoItensDetalhesObjeto> carregarEstoqueDetalhes(String dataInicial, String dataFinal, String codBarra) {
		return dao.carregarEstoqueDetalhes(dataInicial, dataFinal, codBarra);
	}

	public RelatorioVeiculoItensObjetoTotalPedido carregarEstoque(String dataInicial, String dataFinal) {
		return dao.carregarEstoque(dataInicial, dataFinal);
	}

}
