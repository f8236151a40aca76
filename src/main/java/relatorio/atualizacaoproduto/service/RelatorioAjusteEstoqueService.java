/*
 * Forwards each call unchanged to a RelatorioAjusteEstoqueDao, so results and failure handling
 * come from the DAO: an empty list or a single-space string.
 */
package relatorio.atualizacaoproduto.service;

import java.util.List;

import relatorio.atualizacaoproduto.dao.RelatorioAjusteEstoqueDao;
import relatorio.atualizacaoproduto.model.RelatorioAjusteEstoqueObjeto;

public class RelatorioAjusteEstoqueService {
	
	private final RelatorioAjusteEstoqueDao dao;
	

	public RelatorioAjusteEstoqueService() {
		this(new RelatorioAjusteEstoqueDao());
	}
	
	/**
	 * Package-private, so code in the same package can supply its own DAO instance; the public
	 * constructor creates a new default one.
	 */
	RelatorioAjusteEstoqueService(RelatorioAjusteEstoqueDao dao) {
		this.dao = dao;
	}
	
	
	public List<String> carregarNomesFuncionarios() {
		return dao.carregarNomesFuncionarios();
	}
	
	public String carregarIdFuncionario(String nome) {
		return dao.carregarIdFuncionario(nome);
	}
	
	public List<RelatorioAjusteEstoqueObjeto> carregarAjusteEstoque(String dataInicial, String dataFinal,
			String filtroFuncionario) {
		return dao.carregarAjusteEstoque(dataInicial, dataFinal, filtroFuncionario);
	}
	
}
